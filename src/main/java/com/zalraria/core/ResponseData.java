/*
 * With no setters or constructor, the fields can only be filled by reflection, so each field name
 * must equal its JSON key.
 */
package com.zalraria.core;

/**
 * 交易服务器返回的JSON：{"respCode":"00","respMsg":"...","packageData":"Base64的ISO8583响应报文"}
 */
public class ResponseData {
	private String respCode;
	private String respMsg;
	private String packageData;

	public String getRespCode() {
		return respCode;
	}

	public String getRespMsg() {
		return respMsg;
	}

	public String getPackageData() {
		return packageData;
	}
}
