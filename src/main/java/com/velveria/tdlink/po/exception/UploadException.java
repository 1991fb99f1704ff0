/*
 * Unchecked exception for a failed upload that carries the HTTP status code and a result-code
 * string from the response alongside the message. Both values are set once in the constructor and
 * are read back through getters.
 */
package com.velveria.tdlink.po.exception;

public class UploadException extends RuntimeException {
    private int mHttpResponseStatusCode;

    public int getHttpResponseStatusCode() {
        return mHttpResponseStatusCode;
    }

    public String getResponseResultCode() {
        return mResponseResultCode;
    }

    private String mResponseResultCode;
	private static final long serialVersionUID = 9161189939238995313L;
	
	/**
	 * Takes the status code as a plain int, so a failure that has no HTTP response still has to
	 * supply some number here.
	 */
	public UploadException(String errorMessage, int httpResponseStatusCode, String responseResultCode) {
        super(errorMessage);
        mHttpResponseStatusCode = httpResponseStatusCode;
        mResponseResultCode = responseResultCode;
    }
}
