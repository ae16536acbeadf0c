// Stand-in of the printer SDK: the device identity and its units.
package jp.co.velralio.ssdk.wrapper.rws.property;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

public class GetDeviceInfoResponseBody {
    public static class DeviceDescription {
        private final String vendorName;
        private final String modelName;
        private final String serialNumber;

        DeviceDescription(String vendorName, String modelName, String serialNumber) {
            this.vendorName = vendorName;
            this.modelName = modelName;
            this.serialNumber = serialNumber;
        }

        public String getVendorName() {
            return vendorName;
        }

        public String getModelName() {
            return modelName;
        }

        public String getSerialNumber() {
            return serialNumber;
        }
    }

    /** Present only when the device has a scanner unit. */
    public static class Scanner {
    }

    private final DeviceDescription deviceDescription;
    private final Scanner scanner;

    GetDeviceInfoResponseBody(SdkService.Device device) {
        deviceDescription = new DeviceDescription(device.vendorName, device.modelName, device.serialNumber);
        scanner = device.hasScanner ? new Scanner() : null;
    }

    public DeviceDescription getDeviceDescription() {
        return deviceDescription;
    }

    public Scanner getScanner() {
        return scanner;
    }
}
