/* Stand-in for the DC (zaldalia) P27 reader SDK: builds reader command data. */
package com.zaldalia.p26.mzf.lib.util;

public class DCPackageOrder {
	/** 不含卡号的 PIN 明文块：两位长度 + 密码，F 补足 16 位十六进制；读卡器再与卡号异或并加密 */
	public static String getPinBlockNoPan(String pin) {
		String field = (pin.length() < 10 ? "0" : "") + pin.length() + pin + "FFFFFFFFFFFFFF";
		return field.substring(0, 16);
	}
}
