/*
 * Holds one receiving address as text fields with read-only getters, filled by field name from
 * JSON.
 */
package com.zalraria.model;

/**
 * 商城收货地址，由JsonUtil按字段名从JSON填充
 */
public class ShopReceivingAddress {
	private String id;
	private String linkman;
	private String tel;
	private String postCode;
	private String address;
	/**
	 * Default flag as text; its encoding comes straight from the JSON and is not interpreted here.
	 */
	private String isDefault;

	public String getId() {
		return id;
	}
	public String getLinkman() {
		return linkman;
	}
	public String getTel() {
		return tel;
	}
	public String getPostCode() {
		return postCode;
	}
	public String getAddress() {
		return address;
	}
	public String getIsDefault() {
		return isDefault;
	}
}
