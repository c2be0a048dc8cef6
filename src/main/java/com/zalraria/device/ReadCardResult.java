/*
 * Mutable record of a single card read. The reader fills in the card number, tracks, expiry date,
 * sequence number and field 55 data; the amount, PIN block and read mode are added before the
 * transaction is sent. Extra values go into the params map.
 */
package com.zalraria.device;

import java.util.HashMap;
import java.util.Map;

/**
 * 一次读卡的结果：卡号、磁道、有效期、卡序号、55域，以及交易时补上的金额、PIN密文和读卡方式
 */
public class ReadCardResult {
	private String cardNo;
	/**
	 * Write-only here: the first and third tracks have setters but no getters.
	 */
	private byte[] firstTrackData;
	/**
	 * A String, as TransactionMessage field 35 expects; its BCD encoding writes '=' as nibble D.
	 */
	private String secondTrackData;
	private byte[] thirdTrackData;
	private String effectiveDate;
	private String cardSequenceNumber;
	/**
	 * Raw bytes, matching TransactionMessage field 55, a binary field with a two-byte length
	 * prefix.
	 */
	private byte[] field55Data;
	/**
	 * TransactionMessage field 4 left-pads this with zeros to 12 digits.
	 */
	private String amount;
	/**
	 * TransactionMessage field 52 writes this as given, so it must be exactly 8 bytes.
	 */
	private byte[] pin;
	private CardType cardType;
	private CheckCardType checkCardType;
	/** 交易附加参数，如 sceneType、rate */
	private Map<String, Object> params = new HashMap<String, Object>();

	public String getCardNo() {
		return cardNo;
	}

	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}

	public void setFirstTrackData(byte[] firstTrackData) {
		this.firstTrackData = firstTrackData;
	}

	public String getSecondTrackData() {
		return secondTrackData;
	}

	public void setSecondTrackData(String secondTrackData) {
		this.secondTrackData = secondTrackData;
	}

	public void setThirdTrackData(byte[] thirdTrackData) {
		this.thirdTrackData = thirdTrackData;
	}

	public String getEffectiveDate() {
		return effectiveDate;
	}

	public void setEffectiveDate(String effectiveDate) {
		this.effectiveDate = effectiveDate;
	}

	public String getCardSequenceNumber() {
		return cardSequenceNumber;
	}

	public void setCardSequenceNumber(String cardSequenceNumber) {
		this.cardSequenceNumber = cardSequenceNumber;
	}

	public byte[] getField55Data() {
		return field55Data;
	}

	public void setField55Data(byte[] field55Data) {
		this.field55Data = field55Data;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public byte[] getPin() {
		return pin;
	}

	public void setPin(byte[] pin) {
		this.pin = pin;
	}

	public CardType getCardType() {
		return cardType;
	}

	public void setCardType(CardType cardType) {
		this.cardType = cardType;
	}

	public CheckCardType getCheckCardType() {
		return checkCardType;
	}

	public void setCheckCardType(CheckCardType checkCardType) {
		this.checkCardType = checkCardType;
	}

	/**
	 * Returns the live map, which is created with the object and so is never null; callers add
	 * entries directly and cast values on read.
	 */
	public Map<String, Object> getParams() {
		return params;
	}
}
