/*
 * Maps the config XML onto plain objects: the class alias binds the root element "config" to this
 * class, and XStream's default mapping fills each field from the child element of the same name,
 * nested classes included. The classes have getters only, so values arrive by reflection. A field
 * stays null when its element is absent. Every value, amounts included, is a String, and callers
 * convert it themselves. Renaming a field changes the element name the XML must use.
 */
package com.zalraria;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * 应用配置（XStream读写的config.xml）
 */
@XStreamAlias("config")
public class ConfigData {
	/**
	 * Read back as text only; nothing here compares versions.
	 */
	private String configVersion;
	/**
	 * Null when the config has no server element, so callers must check before reading hosts.
	 */
	private Server server;
	private App app;

	public String getConfigVersion() {
		return configVersion;
	}

	public Server getServer() {
		return server;
	}

	public App getApp() {
		return app;
	}

	/**
	 * 服务器地址（主机:端口）
	 */
	public static class Server {
		/**
		 * Both hosts are plain strings; nothing here splits host from port.
		 */
		private String host;// 业务服务器
		private String isoHost;// 交易（ISO8583）服务器

		public String getHost() {
			return host;
		}

		public String getIsoHost() {
			return isoHost;
		}
	}

	/**
	 * Groups the per-feature settings: a service hot line, file descriptors for the data file and
	 * the icon font, limits for each payment channel, and feature messages.
	 */
	public static class App {
		private String hotLine;
		private FileInfo dataFile;
		private FileInfo iconFontFile;
		/**
		 * The online, POS, WeChat and Alipay channels share the Pay shape, so each carries its own
		 * limits and withdrawal message.
		 */
		private Pay online;
		private Pay pos;
		private Pay weixin;
		private Pay alipay;
		private Quick quick;
		private Financing financing;
		private Shop shop;
		private Wallet wallet;
		private EWallet eWallet;

		public String getHotLine() {
			return hotLine;
		}

		public FileInfo getDataFile() {
			return dataFile;
		}

		public FileInfo getIconFontFile() {
			return iconFontFile;
		}

		public Pay getOnline() {
			return online;
		}

		public Pay getPos() {
			return pos;
		}

		public Pay getWeixin() {
			return weixin;
		}

		public Pay getAlipay() {
			return alipay;
		}

		public Quick getQuick() {
			return quick;
		}

		public Financing getFinancing() {
			return financing;
		}

		public Shop getShop() {
			return shop;
		}

		public Wallet getWallet() {
			return wallet;
		}

		/**
		 * The getter name keeps the lower-case e of the field eWallet as it stands.
		 */
		public EWallet geteWallet() {
			return eWallet;
		}
	}

	/**
	 * 数据文件、图标字体文件的版本与下载地址
	 */
	public static class FileInfo {
		private String version;
		private String url;

		public String getVersion() {
			return version;
		}

		public String getUrl() {
			return url;
		}
	}

	/**
	 * 收款限额（元）与提现提示
	 */
	public static class Pay {
		/**
		 * Amounts are kept as text exactly as written in the XML; callers parse them before
		 * comparing.
		 */
		private String minAmount;
		private String maxAmount;
		private String withdrawMinAmount;
		private String withdrawMaxAmount;
		private String withdrawMessage;

		public String getMinAmount() {
			return minAmount;
		}

		public String getMaxAmount() {
			return maxAmount;
		}

		public String getWithdrawMinAmount() {
			return withdrawMinAmount;
		}

		public String getWithdrawMaxAmount() {
			return withdrawMaxAmount;
		}

		public String getWithdrawMessage() {
			return withdrawMessage;
		}
	}

	/**
	 * Quick pay has its own minimum and maximum, a separate cap for cards not in the user's name,
	 * and a message.
	 */
	public static class Quick {
		private String minAmount;
		private String maxAmount;
		private String otherPeopleCardMaxAmount;
		private String message;

		public String getMinAmount() {
			return minAmount;
		}

		public String getMaxAmount() {
			return maxAmount;
		}

		public String getOtherPeopleCardMaxAmount() {
			return otherPeopleCardMaxAmount;
		}

		public String getMessage() {
			return message;
		}
	}

	public static class Financing {
		/**
		 * Underscored field names such as recharge_msg and wc_min_amt must appear the same way in
		 * the XML; renaming them to camel case would leave them null.
		 */
		private String recharge_msg;
		private String rechargeMinAmount;
		private String rechargeMaxAmount;
		private String wc_msg;
		private String wc_min_amt;
		private String wc_max_amt;

		public String getRecharge_msg() {
			return recharge_msg;
		}

		public String getRechargeMinAmount() {
			return rechargeMinAmount;
		}

		public String getRechargeMaxAmount() {
			return rechargeMaxAmount;
		}

		public String getWc_msg() {
			return wc_msg;
		}

		public String getWc_min_amt() {
			return wc_min_amt;
		}

		public String getWc_max_amt() {
			return wc_max_amt;
		}
	}

	public static class Shop {
		private String msg;

		public String getMsg() {
			return msg;
		}
	}

	public static class Wallet {
		private String message;

		public String getMessage() {
			return message;
		}
	}

	public static class EWallet {
		/**
		 * These all-lower-case names are also literal element names.
		 */
		private String rechargeminamt;
		private String rechargemaxamt;
		private String wcminamt;
		private String wcmaxamt;
		private String wcmsg;

		public String getRechargeminamt() {
			return rechargeminamt;
		}

		public String getRechargemaxamt() {
			return rechargemaxamt;
		}

		public String getWcminamt() {
			return wcminamt;
		}

		public String getWcmaxamt() {
			return wcmaxamt;
		}

		public String getWcmsg() {
			return wcmsg;
		}
	}
}
