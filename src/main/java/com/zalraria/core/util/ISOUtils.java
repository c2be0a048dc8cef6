/*
 * Static helpers shared by message, key and amount code: hex conversion, byte slicing and XOR,
 * string padding, integer-to-bytes, conversions of fen amounts to yuan or ten-thousand-yuan text,
 * and a hex dump.
 */
package com.zalraria.core.util;

import java.math.BigDecimal;

/**
 * 报文、密钥和金额用到的字节与字符串转换
 */
public class ISOUtils {

	/** 字节转大写十六进制串 */
	public static String hexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			// Masking with 0xFF keeps negative bytes two digits long: -1 gives "FF".
			sb.append(String.format("%02X", x & 0xFF));
		}
		return sb.toString();
	}

	/** 十六进制串转字节 */
	public static byte[] hex2byte(String s) {
		// An odd-length string silently drops its last character; a non-hex pair throws
		// NumberFormatException.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** 从offset起取length个字节 */
	public static byte[] subarray(byte[] b, int offset, int length) {
		byte[] r = new byte[length];
		System.arraycopy(b, offset, r, 0, length);
		return r;
	}

	public static byte[] xor(byte[] a, byte[] b) {
		// The result has a's length, so b must be at least as long as a.
		byte[] r = new byte[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	/** 左补c到len位 */
	public static String padLeft(String s, int len, char c) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.insert(0, c);
		}
		return sb.toString();
	}

	/** 右补F到len位 */
	public static String strpadf(String s, int len) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append('F');
		}
		return sb.toString();
	}

	/** 整数转len字节，bigEndian为true时高位在前 */
	public static byte[] intToBytes(int value, int len, boolean bigEndian) {
		byte[] b = new byte[len];
		for (int i = 0; i < len; i++) {
			// Byte i takes bits 8i and up; for example 0x0102 with len 2 gives {0x01, 0x02}
			// big-endian and {0x02, 0x01} otherwise.
			b[bigEndian ? len - 1 - i : i] = (byte) (value >>> (8 * i));
		}
		return b;
	}

	public static int parseInt(String s) {
		return Integer.parseInt(s);
	}

	/** 分转元，保留两位小数 */
	public static String formatAmountFTY(String amount) {
		// Shifts two places: "12345" gives "123.45" and "5" gives "0.05"; an input with a
		// fraction, such as "1.5", leaves three decimals and setScale(2) without a rounding mode
		// throws ArithmeticException.
		return new BigDecimal(amount).movePointLeft(2).setScale(2).toPlainString();
	}

	/** 分转万元 */
	public static String formatAmountFTW(String amount) {
		// Shifts six places and trims zeros: "1230000" gives "1.23" and "100000000" gives "100",
		// since toPlainString avoids "1E+2".
		return new BigDecimal(amount).movePointLeft(6).stripTrailingZeros().toPlainString();
	}

	public static class Dump {
		/** 每行16字节：偏移、十六进制 */
		public static String getHexDump(byte[] b) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				if (i % 16 == 0) {
					// A header appears before every 16th byte, so 20 bytes give lines "0000:" and
					// "0010:"; an empty array gives "".
					sb.append(String.format(i == 0 ? "%04X:" : "\n%04X:", i));
				}
				sb.append(String.format(" %02X", b[i] & 0xFF));
			}
			return sb.toString();
		}
	}
}
