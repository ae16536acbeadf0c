// Stand-in of the printer SDK: a card-reader device.
package jp.co.velralio.ssdk.framework.type;

import java.util.List;

public class DeviceInfo {
    private final List<String> supportTypes;

    public DeviceInfo(List<String> supportTypes) {
        this.supportTypes = supportTypes;
    }

    public List<String> getSupportTypes() {
        return supportTypes;
    }
}
