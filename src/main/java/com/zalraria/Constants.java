/*
 * Holds app-wide constants: the folder for downloaded install packages, a builder for voucher
 * image URLs, the character positions used to read a user's feature switches, and a check against
 * a list of low-rate organisation IDs.
 */
package com.zalraria;

import android.os.Environment;

/**
 * 常量
 */
public class Constants {
	// 下载的安装包保存目录
	public static final String APK_SAVE_PATH = Environment.getExternalStorageDirectory().getPath() + "/zalraria";

	/**
	 * @return 交易凭证（签购单图片）地址
	 */
	public static String getVoucherUrl(String id, String chType) {
		// Built by plain concatenation with no encoding, so id and chType must already be safe in
		// a query string; for example id 123 and chType 1 give base + "/voucher?id=123&chType=1".
		return App.instance.getRequestUrl().WebUrlNoPosp() + "/voucher?id=" + id + "&chType=" + chType;
	}

	/**
	 * 用户功能开关（UserInfo.controlBitmap中的位置，'1'为开通）
	 */
	public static class ControlBitmap {
		/**
		 * Each value is an index into the controlBitmap string; for example "1010…" means POS pay
		 * on, online pay off and WeChat pay on.
		 */
		public static final int POS_PAY = 0;// 刷卡收款
		public static final int ONLINE_PAY = 1;// 在线收款
		public static final int WEIXIN_PAY = 2;// 微信收款
		public static final int QUICK_PAY = 3;// 快捷收款
		public static final int QUERY_BALANCE = 4;// 余额查询
		public static final int OFFLINE_WITHDRAW = 5;// 刷卡提现
		public static final int FUND_POOL_WARNING = 6;// 资金池提示
		public static final int SHOP = 7;// 商城
		public static final int LOAN = 8;// 贷款
		public static final int RECOMMEND = 9;// 推荐
		public static final int CONVENIENT_LIFE = 10;// 便民生活
	}

	/**
	 * OEM机构号
	 */
	public static class OemOrganId {
		// 低费率OEM机构号（本版本没有）
		private static final String[] LOW_RATE_ORGAN_IDS = {};

		/**
		 * Since the list is empty, this always returns false; a null organId also gives false,
		 * because the call is id.equals(organId).
		 */
		public static boolean isLowRateOrganId(String organId) {
			for (String id : LOW_RATE_ORGAN_IDS) {
				if (id.equals(organId)) {
					return true;
				}
			}
			return false;
		}
	}
}
