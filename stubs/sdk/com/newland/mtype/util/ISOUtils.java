/* Stand-in for the Newland mtype SDK (a card-reader device): hex, BCD, padding and TLV helpers. */
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;

import standin.TestReader;

public class ISOUtils {
	public static byte[] hex2byte(String s) {
		return TestReader.hex(s);
	}

	/** upper-case hex */
	public static String hexString(byte[] b) {
		return TestReader.hexString(b);
	}

	/** len BCD digits of b from byte offset; an odd len with padLeft skips the first nibble */
	public static String bcd2str(byte[] b, int offset, int len, boolean padLeft) {
		String s = hexString(b).substring(offset * 2);
		int start = padLeft && len % 2 == 1 ? 1 : 0;
		return s.substring(start, start + len);
	}

	/** value as len BCD digits; an odd len gets a 0 nibble on the left when padLeft, else on the right */
	public static byte[] intToBCD(int value, int len, boolean padLeft) {
		String s = padleft(String.valueOf(value), len, '0');
		return hex2byte(len % 2 == 0 ? s : padLeft ? "0" + s : s + "0");
	}

	/** big-endian bytes of value; trim drops the leading zero bytes (at least one byte stays) */
	public static byte[] intToBytes(int value, boolean trim) {
		byte[] b = { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
		int i = 0;
		while (trim && i < 3 && b[i] == 0) {
			i++;
		}
		return java.util.Arrays.copyOfRange(b, i, 4);
	}

	public static String padleft(String s, int len, char c) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < len; i++) {
			sb.append(c);
		}
		return sb.append(s).toString();
	}

	public static String padright(String s, int len, char c) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append(c);
		}
		return sb.toString();
	}

	/** pads s on the right with F to len */
	public static String strpadf(String s, int len) {
		return padright(s, len, 'F');
	}

	public static String unPadRight(String s, char c) {
		int end = s.length();
		while (end > 0 && s.charAt(end - 1) == c) {
			end--;
		}
		return s.substring(0, end);
	}

	public static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[Math.min(a.length, b.length)];
		for (int i = 0; i < r.length; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	public static TLVPackage newTlvPackage() {
		return new TLVPackage();
	}
}
