// Stand-in for the analysis framework's string helper.
package com.kingdee.bos.qing.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StringUtils {
	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotEmpty(String text) {
		return !isEmpty(text);
	}

	public static boolean isBlank(String text) {
		return text == null || text.trim().isEmpty();
	}

	public static boolean isNotBlank(String text) {
		return !isBlank(text);
	}

	public static String encodeToBase64String(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
