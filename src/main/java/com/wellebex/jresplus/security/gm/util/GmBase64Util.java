/*
 * Encodes bytes as standard Base64 text and decodes such text back, through the Bouncy Castle
 * encoder.
 */
package com.wellebex.jresplus.security.gm.util;

import org.bouncycastle.util.encoders.Base64;

/**
 * @Description Base64 编解码
 */
public class GmBase64Util {
	public static String encode(byte[] data) {
		return Base64.toBase64String(data);
	}

	public static byte[] decode(String data) {
		return Base64.decode(data);
	}
}
