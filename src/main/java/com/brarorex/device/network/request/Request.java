package com.brarorex.device.network.request;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Response is a type parameter naming the result type of dispatch.
 */
public interface Request<Response> {
    /**
     * Dispatch the HttpUrlConnection.
     *
     * @param urlConnection to dispatch request
     * @return Response of parameterised type
     * @throws IOException during connection
     */
    Response dispatch(final HttpURLConnection urlConnection) throws IOException;

    String getPath();

    /**
     * Whether the value returned by dispatch may be written to logs.
     */
    boolean isResponseLoggable();
}
