/* Stand-in for the DC (zaldalia) P27 reader SDK: byte/char/hex conversions. */
package com.zaldalia.p26.mzf.lib.util;

import standin.TestReader;

public class DCCharUtils {
	/** 每个字符取一个字节（如应答码 "00"） */
	public static byte[] StringToByteArray(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}

	public static byte[] hexString2ByteArray(String hex) {
		return TestReader.hex(hex);
	}

	public static char[] ByteToCharArray(byte[] b) {
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++) {
			c[i] = (char) (b[i] & 0xFF);
		}
		return c;
	}
}
