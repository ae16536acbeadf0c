// Stand-in of the printer SDK: the device's printer web API.
package jp.co.velralio.ssdk.wrapper.rws.service.printer;

import java.io.IOException;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

public class Printer {
    public Response<GetJobListResponseBody> getJobList(Request request) throws IOException, InvalidResponseException {
        return new Response<>(200, new GetJobListResponseBody(SdkService.getDevice().printJobs));
    }
}
