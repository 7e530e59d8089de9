/*
 * Encodes a byte array as hex text in one pass, with the builder sized to twice the array length
 * so it never has to grow; an empty array gives an empty string.
 */
package com.quanolor.event.utils;

public final class HexUtils {

	private HexUtils() {
	}

	/**
	 * Two lowercase hex digits per byte, high nibble first: {0x0a, 0xff} gives "0aff".
	 */
	public static String toHexString(byte[] bytes) {
		final StringBuilder sb = new StringBuilder(bytes.length << 1);
		for (byte b : bytes) {
			// Masking with 0xf0 before the shift drops the sign that byte-to-int conversion adds,
			// so the byte 0xff gives 15 here and not a negative digit.
			sb.append(Character.forDigit((b & 0xf0) >> 4, 16));
			sb.append(Character.forDigit(b & 0x0f, 16));
		}
		return sb.toString();
	}
}
