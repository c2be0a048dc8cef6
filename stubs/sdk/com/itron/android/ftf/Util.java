/* Stand-in for the itron reader SDK (I21B card reader): hex, BCD and date helpers. */
package com.itron.android.ftf;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import standin.TestReader;

public class Util {
	public static String BinToHex(byte[] b) {
		return TestReader.hexString(b);
	}

	public static String BinToHex(byte[] b, int offset, int length) {
		return TestReader.hexString(Arrays.copyOfRange(b, offset, offset + length));
	}

	public static String BcdToString(byte[] b) {
		return TestReader.hexString(b);
	}

	public static byte[] HexToBin(String hex) {
		return TestReader.hex(hex);
	}

	public static String toHex(int value) {
		return Integer.toHexString(value).toUpperCase(Locale.US);
	}

	/** 如 "10011010" 得 0x9A */
	public static byte binaryStr2Byte(String bits) {
		return (byte) Integer.parseInt(bits, 2);
	}

	/** yyMMdd */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
	}

	/** HHmmss */
	public static String getCurrentTime() {
		return new SimpleDateFormat("HHmmss", Locale.US).format(new Date());
	}
}
