// Stand-in for the analysis framework's URL helper: query parameters, URL-encoded as UTF-8.
package com.kingdee.bos.qing.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class URLUtil {
	public static String appendParamToUrl(String url, String name, String value) {
		try {
			String encoded = value == null ? "" : URLEncoder.encode(value, "UTF-8");
			return url + (url.contains("?") ? "&" : "?") + URLEncoder.encode(name, "UTF-8") + "=" + encoded;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getUrlParam(String url, String name) {
		int start = url.indexOf('?');
		if (start < 0) {
			return null;
		}
		try {
			for (String pair : url.substring(start + 1).split("&")) {
				int eq = pair.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				if (key.equals(name)) {
					return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}
}
