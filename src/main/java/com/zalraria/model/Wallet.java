/*
 * Holds the wallet's points and e-coin balances as text, exposed only through read-only getters.
 */
package com.zalraria.model;

/**
 * 钱包：积分与e币，金额为分，由JsonUtil按字段名从JSON填充
 */
public class Wallet {
	private String integral;
	private String bonus;

	public String getIntegral() {
		return integral;
	}
	public String getBonus() {
		return bonus;
	}
}
