// Stand-in for the analysis framework's JSON helper, handed on to fastjson.
package com.kingdee.bos.qing.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {
	public static <T> T decodeFromString(String text, Class<T> clazz) {
		return JSON.parseObject(text, clazz);
	}
}
