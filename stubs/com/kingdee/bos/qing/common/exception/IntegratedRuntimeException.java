// Stand-in for the analysis framework's wrapper of a host exception: gives it an error code.
package com.kingdee.bos.qing.common.exception;

public class IntegratedRuntimeException extends AbstractQingException {
	private static final long serialVersionUID = 1L;

	public static final int ERROR_CODE = 1000;

	public IntegratedRuntimeException(Throwable cause) {
		super(cause.getMessage(), ERROR_CODE);
		initCause(cause);
	}
}
