// Stand-in for the analysis framework's settings: read from the system properties.
package com.kingdee.bos.qing.util;

public class SystemPropertyUtil {
	public static String getString(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
