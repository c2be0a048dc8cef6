/*
 * Splits the IC parameter list response into one raw byte block per AID, and keeps the first byte
 * as the continuation flag. split walks the TLV data once and starts a new block at each 9F06 tag.
 * Field_63_ICRIDParam reuses it for the public-key list.
 */
package com.zalraria.device.field;

import com.zalraria.core.util.ISOUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * IC卡终端参数（AID）列表，POS状态上送(0820)响应的62域：
 * 第1字节为标志（'2'=0x32 还有后续，需再次上送），其后为TLV，每个9F06(AID)开始一条，每条原样用于AID参数下载请求
 */
public class Field_63_ICCardParam {
	private final byte flag;
	private final List<byte[]> aids;

	public Field_63_ICCardParam(byte[] data) {
		// An empty array throws ArrayIndexOutOfBoundsException here.
		flag = data[0];
		aids = split(data);
	}

	/** 第2字节起的TLV按9F06分组 */
	static List<byte[]> split(byte[] data) {
		List<byte[]> list = new ArrayList<byte[]>();
		// start marks where the current block begins and pos is the read cursor. Both skip the
		// flag byte at index 0.
		int start = 1;
		int pos = 1;
		while (pos < data.length) {
			int tag = pos;
			// A first tag byte whose low five bits are all set begins a multi-byte tag. Following
			// bytes continue while bit 0x80 is set, so 9F 06 ends after 06.
			if ((data[pos++] & 0x1F) == 0x1F) {
				while ((data[pos++] & 0x80) != 0) {
				}
			}
			// A 9F06 tag closes the previous block only when it is not the block's first tag. For
			// flag, 9F06…, 9F22…, 9F06…, the first block runs from offset 1 up to the second 9F06,
			// and the second block runs to the end.
			if (pos - tag == 2 && data[tag] == (byte) 0x9F && data[tag + 1] == 0x06 && tag > start) {
				list.add(ISOUtils.subarray(data, start, tag - start));
				start = tag;
			}
			int len = data[pos++] & 0xFF;
			// Lengths above 0x80 use the long form. For example, 82 01 00 reads two length bytes
			// and gives 256.
			if (len > 0x80) {
				int n = len & 0x7F;
				len = 0;
				for (int i = 0; i < n; i++) {
					len = (len << 8) | (data[pos++] & 0xFF);
				}
			}
			pos += len;
		}
		// The final block is added after the loop. Data holding only the flag byte produces an
		// empty list.
		if (pos > start) {
			list.add(ISOUtils.subarray(data, start, pos - start));
		}
		return list;
	}

	public byte getFlag() {
		return flag;
	}

	public List<byte[]> getAids() {
		return aids;
	}
}
