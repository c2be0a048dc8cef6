/*
 * Holds the IC public-key list response: the first byte is the continuation flag, and the TLV data
 * is split with Field_63_ICCardParam.split into blocks that each begin at a 9F06 tag.
 */
package com.zalraria.device.field;

import java.util.List;

/**
 * IC卡公钥（RID）列表，POS状态上送(0820)响应的62域：
 * 第1字节为标志（'2'=0x32 还有后续），其后为TLV，每个9F06(RID)开始一条（含其后的9F22索引等），每条原样用于公钥下载请求
 */
public class Field_63_ICRIDParam {
	private final byte flag;
	private final List<byte[]> rids;

	public Field_63_ICRIDParam(byte[] data) {
		flag = data[0];
		rids = Field_63_ICCardParam.split(data);
	}

	public byte getFlag() {
		return flag;
	}

	public List<byte[]> getRids() {
		return rids;
	}
}
