/*
 * Hashes a byte array with SM3 in one update and returns the 32-byte digest, sized by
 * getDigestSize.
 */
package com.wellebex.jresplus.security.gm.sm3;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * @Description SM3 摘要
 */
public class SM3Utils {
	public static byte[] hash(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] result = new byte[digest.getDigestSize()];
		digest.doFinal(result, 0);
		return result;
	}
}
