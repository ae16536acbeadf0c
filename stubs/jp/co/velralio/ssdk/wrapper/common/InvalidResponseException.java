// Stand-in of the printer SDK: a non-2xx answer of the device's web API.
package jp.co.velralio.ssdk.wrapper.common;

public class InvalidResponseException extends Exception {
    private final int statusCode;

    public InvalidResponseException(int statusCode) {
        super("HTTP " + statusCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
