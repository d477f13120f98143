/*
 * Tells whether a byte array is null or has no elements.
 */
package com.wellebex.jresplus.security.gm.util;

public class GmBaseUtil {
	public static boolean isArrayEmpty(byte[] data) {
		return data == null || data.length == 0;
	}
}
