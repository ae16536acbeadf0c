// Stand-in of the printer SDK: the device's network settings.
package jp.co.velralio.ssdk.wrapper.rws.property;

import jp.co.velralio.isdk.sdkservice.common.SdkService;

public class GetNetworkResponseBody {
    public static class Ipv4 {
        private final String address;

        Ipv4(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }

    public static class Ipv6 {
        private final String dhcpv6Address;

        Ipv6(String dhcpv6Address) {
            this.dhcpv6Address = dhcpv6Address;
        }

        public String getDhcpv6Address() {
            return dhcpv6Address;
        }
    }

    private final String hostName;
    private final Ipv4 ipv4;
    private final Ipv6 ipv6;
    private final String macAddress;

    GetNetworkResponseBody(SdkService.Device device) {
        hostName = device.hostName;
        ipv4 = new Ipv4(device.ipv4Address);
        ipv6 = new Ipv6(device.ipv6Address);
        macAddress = device.macAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public Ipv4 getIpv4() {
        return ipv4;
    }

    public Ipv6 getIpv6() {
        return ipv6;
    }

    public String getMacAddress() {
        return macAddress;
    }
}
