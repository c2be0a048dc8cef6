/*
 * Mutable holder for the current reader's terminal settings and setup state. It has getters and
 * setters for the identifiers, and setters only for the three status flags.
 */
package com.zalraria.model;

/**
 * 当前刷卡器的终端参数：SN、商户号/终端号（平台和渠道）、批次号、流水号、操作员号，
 * 以及签到、主密钥、IC参数的装载状态
 */
public class DeviceParams {
	/**
	 * Uppercase field name; the setter's parameter is sN.
	 */
	private String SN;
	private String merchantNo;
	private String terminalNo;
	/**
	 * The ch fields hold the channel's merchant and terminal numbers, separate from the platform
	 * pair above.
	 */
	private String chMerchantNo;
	private String chTerminalNo;
	/**
	 * Batch, trace and operator numbers are strings, so any zero padding is kept exactly as set.
	 */
	private String batchNo;
	private String traceNo;
	private String operatorNo;
	/**
	 * The three flags start false and have no getters in this class.
	 */
	private boolean signIn;
	private boolean mainKeyLoaded;
	private boolean icParamLoaded;

	public String getSN() {
		return SN;
	}

	public void setSN(String sN) {
		SN = sN;
	}

	public String getMerchantNo() {
		return merchantNo;
	}

	public void setMerchantNo(String merchantNo) {
		this.merchantNo = merchantNo;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getChMerchantNo() {
		return chMerchantNo;
	}

	public void setChMerchantNo(String chMerchantNo) {
		this.chMerchantNo = chMerchantNo;
	}

	public String getChTerminalNo() {
		return chTerminalNo;
	}

	public void setChTerminalNo(String chTerminalNo) {
		this.chTerminalNo = chTerminalNo;
	}

	public String getBatchNo() {
		return batchNo;
	}

	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public String getOperatorNo() {
		return operatorNo;
	}

	public void setOperatorNo(String operatorNo) {
		this.operatorNo = operatorNo;
	}

	public void setSignIn(boolean signIn) {
		this.signIn = signIn;
	}

	public void setMainKeyLoaded(boolean mainKeyLoaded) {
		this.mainKeyLoaded = mainKeyLoaded;
	}

	public void setIcParamLoaded(boolean icParamLoaded) {
		this.icParamLoaded = icParamLoaded;
	}
}
