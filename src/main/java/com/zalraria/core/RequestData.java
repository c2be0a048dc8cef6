/*
 * Mutable holder for a single request to the trading server: the caller sets the envelope fields
 * and the packed message bytes, and the sender reads them back. platform can be set but has no
 * getter here.
 */
package com.zalraria.core;

/**
 * 发往交易服务器（pospUrl）的请求信封，RequestHandler.sendResponseData 把它转成表单字段。
 */
public class RequestData {
	private String appTag;
	private String transType;
	/**
	 * Write-only in this class; no getter reads it back.
	 */
	private String platform;
	private String serialNo;
	private String reqDate;
	private String reqTime;
	private String packageType;
	/**
	 * The setter stores the caller's array itself, so changing that array afterwards changes what
	 * is sent.
	 */
	private byte[] packageData;
	/**
	 * Matches TransactionRequest's appFlowNo, so a caller can copy it across.
	 */
	private String appFlowNo;

	public String getAppTag() {
		return appTag;
	}

	public void setAppTag(String appTag) {
		this.appTag = appTag;
	}

	public String getTransType() {
		return transType;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public String getReqDate() {
		return reqDate;
	}

	public void setReqDate(String reqDate) {
		this.reqDate = reqDate;
	}

	public String getReqTime() {
		return reqTime;
	}

	public void setReqTime(String reqTime) {
		this.reqTime = reqTime;
	}

	public String getPackageType() {
		return packageType;
	}

	public void setPackageType(String packageType) {
		this.packageType = packageType;
	}

	/**
	 * 打包后的ISO8583报文
	 */
	public byte[] getPackageData() {
		return packageData;
	}

	public void setPackageData(byte[] packageData) {
		this.packageData = packageData;
	}

	public String getAppFlowNo() {
		return appFlowNo;
	}

	public void setAppFlowNo(String appFlowNo) {
		this.appFlowNo = appFlowNo;
	}
}
