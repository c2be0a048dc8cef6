/*
 * Builds request field 55. It walks TAGS in its fixed order and appends tag, length and value for
 * each tag that the EMV transaction info has a value for.
 */
package com.zalraria.device.field;

import com.newland.mtype.module.common.emv.EmvTransInfo;

import java.io.ByteArrayOutputStream;

/**
 * 请求报文55域：把EMV交易数据中联机所需的标签按TLV依次打包，卡片或终端没有的标签不打
 */
public class Field_55 {
	private static final int[] TAGS = { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95, 0x9A, 0x9C, 0x9F02,
			0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33, 0x9F34, 0x84 };
	private final EmvTransInfo info;

	public Field_55(EmvTransInfo info) {
		this.info = info;
	}

	public byte[] pack() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int tag : TAGS) {
			// A null value skips the tag. An empty array is still written, as the tag followed by
			// length 00.
			byte[] v = info.getValue(tag);
			if (v == null) {
				continue;
			}
			// Two-byte tags such as 0x9F26 write 9F and then 26. write(int) keeps only the low 8
			// bits of its argument.
			if (tag > 0xFF) {
				out.write(tag >> 8);
			}
			out.write(tag);
			// Lengths above 127 get the 0x81 prefix. For example, a 200-byte value is encoded as
			// 81 C8.
			if (v.length > 0x7F) {
				out.write(0x81);
			}
			out.write(v.length);
			out.write(v, 0, v.length);
		}
		return out.toByteArray();
	}
}
