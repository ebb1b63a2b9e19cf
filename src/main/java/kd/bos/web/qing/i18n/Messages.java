package kd.bos.web.qing.i18n;

/**
 * 多语言文本
 */
public class Messages {
	public enum ProjectName {
		QING_WEBACTIONS, QING_SHARED_WEBACTIONS
	}

	// No translations ship with the web actions, so the given text is the text shown.
	public static String getMLS(String id, String text, ProjectName project) {
		return text;
	}
}
