/*
 * A serializable transaction record whose fields are bound by @JsonColumn to JSON keys of the same
 * names. Besides plain accessors, three getters shape values for display: the amount through
 * PayUtils with a 元 suffix, a masked card number, and a date with T replaced by a space.
 */
package com.zalraria.model;

import com.zalraria.utils.PayUtils;
import com.zalraria.utils.json.JsonColumn;

import java.io.Serializable;

public class TransDetail implements Serializable {
	private static final long serialVersionUID = 7246018473210759874L;
	
	@JsonColumn(name = "appFlowNo")
	private String appFlowNo;	
	@JsonColumn(name = "batchNo")
	private String batchNo;
	@JsonColumn(name = "cardNo")
	private String cardNo;
	@JsonColumn(name = "chType")
	private String chType;	
	@JsonColumn(name = "id")
	private String id;	
	@JsonColumn(name = "merchantId")
	private String merchantId;	
	@JsonColumn(name = "merchantName")
	private String merchantName;
	@JsonColumn(name = "refNo")
	private String refNo;	
	@JsonColumn(name = "status")
	private String status;
	@JsonColumn(name = "terminalId")
	private String terminalId;
	@JsonColumn(name = "traceNo")
	private String traceNo;
	@JsonColumn(name = "transDate")
	private String transDate;
	@JsonColumn(name = "txAmt")
	private String txAmt;
	
	public String getAppFlowNo() {
		return appFlowNo;
	}
	public String getBatchNo() {
		return batchNo;
	}
	public String getCardNo() {
		return cardNo;
	}
	public String getChType() {
		return chType;
	}
	/**
	 * Formats txAmt with PayUtils.formatAmountFTY and appends 元; the raw string stays in txAmt.
	 */
	public String getFormatTxAmt() {
		return PayUtils.formatAmountFTY(txAmt) + "元";
	}
	public String getId() {
		return id;
	}
	/**
	 * Card numbers longer than 20 characters keep their first 12 and last 4, so 22 characters
	 * become 16, before PayUtils masks them; the shortened value is written back to cardNo, so
	 * getCardNo returns it afterwards. cardNo must not be null here.
	 */
	public String getMaskCardNo() {
		if(cardNo.length() > 20) {
			cardNo = cardNo.substring(0, 12) + cardNo.substring(cardNo.length()-4);
		}
		
		return PayUtils.formatMaskCardNo(cardNo);
	}
	public String getMerchantId() {
		return merchantId;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public String getRefNo() {
		return refNo;
	}
	public String getStatus() {
		return status;
	}
	public String getTerminalId() {
		return terminalId;
	}
	public String getTraceNo() {
		return traceNo;
	}
	public String getTransDate() {
		// Turns a value shaped like yyyy-MM-ddTHH:mm:ss into yyyy-MM-dd HH:mm:ss; every T is
		// replaced, and null stays null.
		return transDate != null ? transDate.replace("T", " ") : null;
	}
	public String getTxAmt() {
		return txAmt;
	}
	public void setAppFlowNo(String appFlowNo) {
		this.appFlowNo = appFlowNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}
	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}
	public void setChType(String chType) {
		this.chType = chType;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}
	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}
	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}
	public void setTxAmt(String txAmt) {
		this.txAmt = txAmt;
	}	
}
