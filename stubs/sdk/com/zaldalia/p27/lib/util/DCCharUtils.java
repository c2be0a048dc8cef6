/* Stand-in for the DC (zaldalia) P8 reader SDK: byte and hex conversions. */
package com.zaldalia.p27.lib.util;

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

	/** 字节的十六进制串 */
	public static String showResult16Str(byte[] b) {
		return TestReader.hexString(b);
	}
}
