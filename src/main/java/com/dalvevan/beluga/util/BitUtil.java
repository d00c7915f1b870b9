/*
 * Reads a little-endian byte array as an int, bytes unsigned.
 */
package com.dalvevan.beluga.util;

public final class BitUtil {

	private final static int byteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * 小字节序转换, 低位在前，高位在后
	 */
	public final static int byteToInt(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return Integer.MIN_VALUE;
		}

		int result = 0;
		for (int i = 0; i < bytes.length; i++) {
			// Byte i weighs 256^i: {0x01, 0x02} gives 1 + 2*256 = 513.
			result += byteToInt(bytes[i]) * (int) Math.pow(2, i * 8);
		}

		return result;
	}

}
