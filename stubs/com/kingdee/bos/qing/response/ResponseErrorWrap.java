// Stand-in for the analysis framework's error answer: {"errorCode", "errorMessage"}.
package com.kingdee.bos.qing.response;

public class ResponseErrorWrap {
	private int errorCode;
	private String errorMessage;

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
