/*
 * Parses the balance field text into a signed cent amount by scanning its fixed 20-character
 * groups.
 */
package com.zalraria.device.field;

/**
 * 54域（余额）：每组20位 = 账户类型2 + 金额类型2 + 货币代码3 + 余额符号1(C正/D负) + 金额12（分）
 */
public class Field_54 {
	private final String data;

	public Field_54(byte[] data) {
		this.data = new String(data);
	}

	/** 可用余额（金额类型02）的分值，无此组时取第一组 */
	public String getAvailableBalance() {
		// Defaults to the first group. Data shorter than 20 characters throws
		// StringIndexOutOfBoundsException.
		String group = data.substring(0, 20);
		for (int i = 0; i + 20 <= data.length(); i += 20) {
			// The amount type occupies characters 2–3 of each group. When several groups have type
			// 02, the last one is used.
			if (data.startsWith("02", i + 2)) {
				group = data.substring(i, i + 20);
			}
		}
		// For example, "1002156C000000012345" returns "000000012345", and the same group with D at
		// index 7 returns "-000000012345".
		return (group.charAt(7) == 'D' ? "-" : "") + group.substring(8);
	}
}
