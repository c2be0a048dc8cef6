/*
 * Maps a bank name to its code using the bank list from the app's database helper.
 */
package com.zalraria.utils;

import com.zalraria.App;
import com.zalraria.db.model.Bank;

/**
 * 银行资源工具类
 */
public class BankResUtils {

	/**
	 * @return 银行图标名称（银行编码），未知的银行为空串
	 */
	public static String getBankImgName(String bankName) {
		if (bankName != null) {
			for (Bank bank : App.instance.getDbHelper().getBankList()) {
				// Matches by substring, and the first listed bank found wins.
				if (bankName.contains(bank.getName())) {
					return bank.getCode();
				}
			}
		}
		return "";
	}
}
