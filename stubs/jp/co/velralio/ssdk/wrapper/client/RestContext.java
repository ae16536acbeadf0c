// Stand-in of the printer SDK: the address of the device's web API.
package jp.co.velralio.ssdk.wrapper.client;

public interface RestContext {
    String getScheme();

    String getHost();

    int getPort();

    int getConnectionTimeout();

    int getSoTimeout();
}
