/*
 * Mutable holder for the last trade's slip data, shared through public fields rather than getters.
 */
package com.zalraria.model;

/**
 * 最近一笔交易的签购单信息，字段公开，由交易流程填写，电子签名页读取
 */
public class TradeInfo {
	public String merchantName;
	public String amount;
	public String cardNo;
	public String dateTime;
	public String refNo;
	public String statusText;
	public String appFlowNo;
	public String chType;
	// 是否已签名
	public boolean isSign;
	// 签名后是否可提现
	public boolean canWithdraw;
}
