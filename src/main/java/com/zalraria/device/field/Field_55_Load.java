/*
 * Unpacks response field 55 into a map keyed by tag when the object is built. Each getter then
 * converts the stored hex value of tag 91 or 72 back to bytes.
 */
package com.zalraria.device.field;

import com.zalraria.core.util.ISOUtils;
import com.zalraria.core.util.TLVUtils;

import java.util.Map;

/**
 * 响应报文55域：取发卡行认证数据(91)和发卡行脚本(72)用于二次发卡
 */
public class Field_55_Load {
	private final Map<String, TLVUtils.TLV> tlvs;

	public Field_55_Load(byte[] field55data) {
		tlvs = TLVUtils.unpack2Map(field55data);
	}

	private byte[] value(String tag) {
		TLVUtils.TLV tlv = tlvs.get(tag);
		// Returns null when the tag is missing, so callers must handle a response without issuer
		// data or scripts.
		return tlv == null ? null : ISOUtils.hex2byte(tlv.getValue());
	}

	public byte[] getIssuerAuthenticationData() {
		return value("91");
	}

	public byte[] getIssuerScriptTemplate2() {
		return value("72");
	}
}
