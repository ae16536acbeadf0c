/*
 * Connection failure for an HTTP status response, keeping the status code for the 404, 403 and 401
 * checks.
 */
package com.brarorex.device.network;

import org.apache.commons.lang3.StringUtils;

public class HttpResponseException extends ConnectionException {
	private final int statusCode;

	public HttpResponseException(int statusCode, String msg) {
		super(msg);
		this.statusCode = statusCode;
	}

	public boolean isResourceNotFound() {
		return statusCode == 404;
	}

	/**
	 * @return Returns exception message or HTTP status code message if message is empty
	 */
	@Override
	public String getMessage() {
		final String msg = super.getMessage();
		// A null, empty or whitespace-only message falls back to the code, for example
		// "statusCode=503".
		if (StringUtils.isNotBlank(msg)) {
			return msg;
		}
		return "statusCode=" + statusCode;
	}

	public boolean isForbidden(){
		return statusCode == 403;
	}

	public boolean isUnauthorized() {
		return (statusCode == 401);
	}
}
