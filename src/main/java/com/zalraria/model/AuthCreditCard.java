/*
 * Data holder for a fast-payment credit card, filled from JSON by field name. It has only getters.
 */
package com.zalraria.model;

/**
 * 极速收款信用卡，status 0已认证 1未认证 2审核中 3审核失败，由JsonUtil按字段名从JSON填充
 */
public class AuthCreditCard {
	private String id;
	/**
	 * A string, so compare it with "0" through "3" instead of numbers. It is null when the JSON
	 * lacks it.
	 */
	private String status;
	private String acctName;
	private String identityId;
	private String tel;
	/**
	 * Account number as given in the JSON, kept as text.
	 */
	private String acctNo;
	private String bankName;
	private String cardType;

	public String getId() {
		return id;
	}
	public String getStatus() {
		return status;
	}
	public String getAcctName() {
		return acctName;
	}
	public String getIdentityId() {
		return identityId;
	}
	public String getTel() {
		return tel;
	}
	public String getAcctNo() {
		return acctNo;
	}
	public String getBankName() {
		return bankName;
	}
	public String getCardType() {
		return cardType;
	}
}
