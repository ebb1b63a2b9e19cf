// Stand-in for the analysis framework's licence refusal.
package com.kingdee.bos.qing.common.exception;

public class QingLicenseException extends AbstractQingException {
	private static final long serialVersionUID = 1L;

	public QingLicenseException(String message, int errorCode) {
		super(message, errorCode);
	}
}
