// Stand-in of the printer SDK: the SDK version of the device.
package jp.co.velralio.ssdk.wrapper.rws.property;

public class GetSmartSdkInfoResponseBody {
    private final String version;

    GetSmartSdkInfoResponseBody(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
