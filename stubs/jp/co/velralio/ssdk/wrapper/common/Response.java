// Stand-in of the printer SDK: an answer of the device's web API.
package jp.co.velralio.ssdk.wrapper.common;

public class Response<T> {
    private final int statusCode;
    private final T body;

    public Response(int statusCode, T body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public T getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
