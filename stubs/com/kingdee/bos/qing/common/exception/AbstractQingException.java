// Stand-in for the analysis framework's base exception: a message and an error code.
package com.kingdee.bos.qing.common.exception;

public class AbstractQingException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public AbstractQingException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
