// Stand-in of the printer SDK: the device's fax web API; a device without a fax unit answers 404.
package jp.co.velralio.ssdk.wrapper.rws.service.fax;

import java.io.IOException;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

public class Fax {
    public Response<GetFaxStatusResponseBody> getFaxStatus(Request request) throws IOException, InvalidResponseException {
        SdkService.Device device = SdkService.getDevice();
        if (!device.hasFax) {
            throw new InvalidResponseException(404);
        }
        return new Response<>(200, new GetFaxStatusResponseBody(device.faxStatus, device.faxStatusReasons));
    }
}
