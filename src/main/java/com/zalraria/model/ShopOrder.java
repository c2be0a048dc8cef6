/*
 * Holds one shop order entirely as strings with read-only getters and no setters, so values only
 * arrive through the reflective filling described in the class comment. Callers must parse numeric
 * fields themselves, such as goodsNumber, price and totalPrice, before doing arithmetic or display
 * formatting.
 */
package com.zalraria.model;

/**
 * 商城订单，金额为分，由JsonUtil按字段名从JSON填充
 */
public class ShopOrder {
	private String goodsId;
	private String goodsName;
	private String goodsImageUrl;
	/**
	 * Quantity is kept as text like every other field, so it must be parsed before being
	 * multiplied or compared.
	 */
	private String goodsNumber;
	private String orderId;
	/**
	 * Unit price as text in fen; a yuan display divides the parsed value by 100.
	 */
	private String price;
	private String totalPrice;
	private String payType;
	private String payStatus;
	private String orderStatus;
	private String sendStatus;
	private String linkman;
	private String tel;
	private String address;
	private String postCode;
	private String createDate;
	private String payDate;

	public String getGoodsId() {
		return goodsId;
	}
	public String getGoodsName() {
		return goodsName;
	}
	public String getGoodsImageUrl() {
		return goodsImageUrl;
	}
	public String getGoodsNumber() {
		return goodsNumber;
	}
	public String getOrderId() {
		return orderId;
	}
	public String getPrice() {
		return price;
	}
	public String getTotalPrice() {
		return totalPrice;
	}
	public String getPayType() {
		return payType;
	}
	public String getPayStatus() {
		return payStatus;
	}
	public String getOrderStatus() {
		return orderStatus;
	}
	public String getSendStatus() {
		return sendStatus;
	}
	public String getLinkman() {
		return linkman;
	}
	public String getTel() {
		return tel;
	}
	public String getAddress() {
		return address;
	}
	public String getPostCode() {
		return postCode;
	}
	public String getCreateDate() {
		return createDate;
	}
	public String getPayDate() {
		return payDate;
	}
}
