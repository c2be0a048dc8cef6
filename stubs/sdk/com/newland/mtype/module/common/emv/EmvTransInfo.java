/* Stand-in for the Newland mtype SDK (a card-reader device): the card and terminal data of an EMV trade, by tag. */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.util.ISOUtils;

import java.util.Map;

public class EmvTransInfo {
	private final Map<String, byte[]> data;

	public EmvTransInfo(Map<String, byte[]> data) {
		this.data = data;
	}

	public byte[] getValue(int tag) {
		return data.get(Integer.toHexString(tag).toUpperCase());
	}

	public String getCardNo() {
		return ISOUtils.unPadRight(ISOUtils.hexString(getValue(0x5A)), 'F');
	}

	/** YYMM */
	public String getCardExpirationDate() {
		return ISOUtils.hexString(getValue(0x5F24)).substring(0, 4);
	}

	public String getCardSequenceNumber() {
		return "0" + ISOUtils.hexString(getValue(0x5F34));
	}

	public String getAmountAuthorisedNumeric() {
		return ISOUtils.hexString(getValue(0x9F02));
	}

	public byte[] getTrack_2_eqv_data() {
		return getValue(0x57);
	}
}
