// Stand-in for the analysis framework's reader of the encrypted share parameter "li". No key for
// it exists here, so every value is refused.
package com.kingdee.bos.qing.util;

import org.bouncycastle.crypto.InvalidCipherTextException;

public class SphixUtil {
	public static String aa(String text) throws InvalidCipherTextException {
		throw new InvalidCipherTextException("No key for the share parameter");
	}
}
