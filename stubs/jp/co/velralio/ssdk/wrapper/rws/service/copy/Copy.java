// Stand-in of the printer SDK: the device's copier web API.
package jp.co.velralio.ssdk.wrapper.rws.service.copy;

import java.io.IOException;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

public class Copy {
    public Response<GetCopyStatusResponseBody> getCopyStatus(Request request) throws IOException, InvalidResponseException {
        SdkService.Device device = SdkService.getDevice();
        return new Response<>(200, new GetCopyStatusResponseBody(device.copyStatus, device.copyStatusReasons));
    }
}
