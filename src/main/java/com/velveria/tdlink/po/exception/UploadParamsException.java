/*
 * Unchecked exception for a bad upload parameter. Every instance has the same message, so callers
 * tell cases apart only by the TDLinkEnum.UploadParamErrorCode stored in it.
 */
package com.velveria.tdlink.po.exception;

import com.velveria.tdlink.po.constant.TDLinkEnum;

public class UploadParamsException extends RuntimeException{

	private static final long serialVersionUID = -6154959608717839835L;

	private TDLinkEnum.UploadParamErrorCode mErrorCode;
	
	public TDLinkEnum.UploadParamErrorCode getErrorCode() {
		return mErrorCode;
	}
	
	public UploadParamsException(TDLinkEnum.UploadParamErrorCode errorCode) {
		super("Upload Params Error Exception");
		mErrorCode = errorCode;
	}
}
