/*
 * unpack2Map walks a byte array tag by tag into a LinkedHashMap, so iteration follows the input
 * order. pack writes the entries back out as hex in map order. With a duplicate tag, the later
 * value replaces the earlier one but keeps the first position. Input cut off mid-element throws an
 * index exception.
 */
package com.zalraria.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * BER-TLV（EMV数据元）的拆包与打包，标签和值以大写十六进制表示
 */
public class TLVUtils {

	public static class TLV {
		private final String tag;
		private final int length;
		private final String value;

		private TLV(String tag, int length, String value) {
			this.tag = tag;
			this.length = length;
			this.value = value;
		}

		public String getTag() {
			return tag;
		}

		/** 值的字节数 */
		public int getLength() {
			return length;
		}

		public String getValue() {
			return value;
		}
	}

	/** 按出现顺序拆成 标签->TLV */
	public static Map<String, TLV> unpack2Map(byte[] data) {
		Map<String, TLV> map = new LinkedHashMap<String, TLV>();
		int pos = 0;
		while (pos < data.length) {
			int start = pos;
			// 标签首字节低5位全1时后续字节最高位为1的继续属于标签
			if ((data[pos++] & 0x1F) == 0x1F) {
				// Consumes continuation bytes up to and including the first one whose high bit is
				// clear; for example 0x9F 0x26 gives tag "9F26".
				while ((data[pos++] & 0x80) != 0) {
				}
			}
			String tag = ISOUtils.hexString(ISOUtils.subarray(data, start, pos - start));
			int len = data[pos++] & 0xFF;
			// Long form: 0x81 0x90 gives 144. A length byte of exactly 0x80 is taken as a length
			// of 128.
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (data[pos++] & 0xFF);
				}
			}
			map.put(tag, new TLV(tag, len, ISOUtils.hexString(ISOUtils.subarray(data, pos, len))));
			pos += len;
		}
		return map;
	}

	/** 按Map顺序打包成十六进制串 */
	public static String pack(Map<String, TLV> map) {
		StringBuilder sb = new StringBuilder();
		for (TLV tlv : map.values()) {
			int len = tlv.getLength();
			// Mirrors the decoding: up to 0x7F takes one byte, up to 0xFF gets the prefix 81 (200
			// gives "81C8"), and larger lengths get 82 plus four hex digits.
			String l = String.format("%02X", len);
			if (len > 0xFF) {
				l = String.format("82%04X", len);
			} else if (len > 0x7F) {
				l = "81" + l;
			}
			sb.append(tlv.getTag()).append(l).append(tlv.getValue());
		}
		return sb.toString();
	}
}
