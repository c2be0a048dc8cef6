/*
 * Reads one AID's EMV parameters from the download response. It drops the leading flag byte,
 * unpacks the rest into a tag map, and each getter returns one tag's value as bytes, or null if
 * the tag is absent.
 */
package com.zalraria.device.field;

import com.zalraria.core.util.ISOUtils;
import com.zalraria.core.util.TLVUtils;

import java.util.Arrays;
import java.util.Map;

/**
 * AID参数下载(0800)响应的62域：第1字节为标志，其后为该AID参数的TLV
 */
public class Field_63_AID {
	/**
	 * The getters look tags up with uppercase hex strings such as "9F06", so the map keys must use
	 * that form.
	 */
	private final Map<String, TLVUtils.TLV> tlvs;

	public Field_63_AID(byte[] data) {
		// Starts at index 1 to skip the flag byte. An empty array makes copyOfRange throw, because
		// its from index 1 is past the end.
		tlvs = TLVUtils.unpack2Map(Arrays.copyOfRange(data, 1, data.length));
	}

	private byte[] value(String tag) {
		TLVUtils.TLV tlv = tlvs.get(tag);
		// Values are kept as hex text in the map and converted on every call, so each call returns
		// a new array.
		return tlv == null ? null : ISOUtils.hex2byte(tlv.getValue());
	}

	/** 9F06 AID */
	public byte[] getApplicationIdentifier() {
		return value("9F06");
	}

	/** DF01 应用选择指示符，00为部分匹配 */
	public byte[] getAidMatch() {
		return value("DF01");
	}

	/** 9F09 应用版本号 */
	public byte[] getVersionNum() {
		return value("9F09");
	}

	/** DF11 TAC-缺省 */
	public byte[] getTacDefault() {
		return value("DF11");
	}

	/** DF12 TAC-联机 */
	public byte[] getTacOnline() {
		return value("DF12");
	}

	/** DF13 TAC-拒绝 */
	public byte[] getTacReject() {
		return value("DF13");
	}

	/** 9F1B 终端最低限额 */
	public byte[] getFloorLimit() {
		return value("9F1B");
	}

	/** DF15 偏置随机选择的阈值 */
	public byte[] getOffsetRdmSlect() {
		return value("DF15");
	}

	/** DF16 偏置随机选择的最大目标百分数 */
	public byte[] getOffsetRdmMax() {
		return value("DF16");
	}

	/** DF17 随机选择的目标百分数 */
	public byte[] getRdmSelectTarget() {
		return value("DF17");
	}

	/** DF14 缺省DDOL */
	public byte[] getDdol() {
		return value("DF14");
	}

	/** DF18 终端联机PIN支持能力 */
	public byte[] getPinSupport() {
		return value("DF18");
	}

	/** DF10 随机交易选择指示符 */
	public byte[] getRdmSelectIndicator() {
		return value("DF10");
	}
}
