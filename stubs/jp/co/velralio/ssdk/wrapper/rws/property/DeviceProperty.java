// Stand-in of the printer SDK: the device's property web API, answered from the device state.
package jp.co.velralio.ssdk.wrapper.rws.property;

import java.io.IOException;

import jp.co.velralio.isdk.sdkservice.common.SdkService;
import jp.co.velralio.ssdk.wrapper.common.InvalidResponseException;
import jp.co.velralio.ssdk.wrapper.common.Request;
import jp.co.velralio.ssdk.wrapper.common.Response;

public class DeviceProperty {
    public Response<GetDeviceInfoResponseBody> getDeviceInfo(Request request) throws IOException, InvalidResponseException {
        return new Response<>(200, new GetDeviceInfoResponseBody(SdkService.getDevice()));
    }

    public Response<GetNetworkResponseBody> getNetwork(Request request) throws IOException, InvalidResponseException {
        return new Response<>(200, new GetNetworkResponseBody(SdkService.getDevice()));
    }

    public Response<GetSmartSdkInfoResponseBody> getSmartSdkInfo(Request request) throws IOException, InvalidResponseException {
        return new Response<>(200, new GetSmartSdkInfoResponseBody(SdkService.getDevice().smartSdkVersion));
    }
}
