/*
 * Exception for a refused upload; it carries the fixed code 1003 with the caller's message.
 */
package kd.bos.web.qing.exception;

import com.kingdee.bos.qing.common.exception.AbstractQingException;

/**
 * 文件上传失败
 */
public class FileUploadFailException extends AbstractQingException {
	private static final long serialVersionUID = 1L;

	public static final int ERROR_CODE = 1003;

	public FileUploadFailException(String message) {
		super(message, ERROR_CODE);
	}
}
