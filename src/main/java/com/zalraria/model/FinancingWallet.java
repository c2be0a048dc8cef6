/*
 * Wallet totals for financing, filled from JSON. Every amount is a cent string such as "2599",
 * which is 25.99.
 */
package com.zalraria.model;

/**
 * 理财钱包，金额为分，由JsonUtil按字段名从JSON填充
 */
public class FinancingWallet {
	private String balance;
	private String totalPurchaseAmount;
	private String totalAmount;
	private String profit;
	/**
	 * frozenAmount and withdrawAmount are reported separately from balance; this class does not
	 * add them up.
	 */
	private String frozenAmount;
	private String withdrawAmount;

	public String getBalance() {
		return balance;
	}
	public String getTotalPurchaseAmount() {
		return totalPurchaseAmount;
	}
	public String getTotalAmount() {
		return totalAmount;
	}
	public String getProfit() {
		return profit;
	}
	public String getFrozenAmount() {
		return frozenAmount;
	}
	public String getWithdrawAmount() {
		return withdrawAmount;
	}
}
