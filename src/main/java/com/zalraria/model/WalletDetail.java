/*
 * One wallet entry as text fields; WalletDetailAdapter parses createDate and amount, and treats
 * every detailType other than "2" as income.
 */
package com.zalraria.model;

/**
 * 钱包收支明细，detailType 1收入 2支出，金额为分，由JsonUtil按字段名从JSON填充
 */
public class WalletDetail {
	private String remarks;
	private String createDate;
	private String amount;
	private String detailType;

	public String getRemarks() {
		return remarks;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getAmount() {
		return amount;
	}
	public String getDetailType() {
		return detailType;
	}
}
