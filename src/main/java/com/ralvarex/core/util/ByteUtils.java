package com.ralvarex.core.util;

public class ByteUtils {
	/**
	 * The lowest length bytes of value, most significant first.
	 */
	public static byte[] toBytes(int value, int length) {
		byte[] bytes = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			bytes[i] = (byte) value;
			value >>= 8;
		}
		return bytes;
	}
}
