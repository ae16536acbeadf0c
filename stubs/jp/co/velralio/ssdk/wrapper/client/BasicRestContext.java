// Stand-in of the printer SDK: the device's web API on the local host.
package jp.co.velralio.ssdk.wrapper.client;

import jp.co.velralio.ssdk.function.scan.ScanService;

public class BasicRestContext implements RestContext {
    @Override
    public String getScheme() {
        return "http";
    }

    @Override
    public String getHost() {
        return "127.0.0.1";
    }

    @Override
    public int getPort() {
        return ScanService.getService().getWebApiPort();
    }

    @Override
    public int getConnectionTimeout() {
        return 10000;
    }

    @Override
    public int getSoTimeout() {
        return 10000;
    }
}
