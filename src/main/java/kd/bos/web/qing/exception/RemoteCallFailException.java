/*
 * Wraps a failed remote call with code 1002, reusing the cause's message and keeping the cause for
 * its stack.
 */
package kd.bos.web.qing.exception;

import com.kingdee.bos.qing.common.exception.AbstractQingException;

/**
 * 远程调用失败
 */
public class RemoteCallFailException extends AbstractQingException {
	private static final long serialVersionUID = 1L;

	public static final int ERROR_CODE = 1002;

	public RemoteCallFailException(Throwable cause) {
		super(cause.getMessage(), ERROR_CODE);
		initCause(cause);
	}
}
