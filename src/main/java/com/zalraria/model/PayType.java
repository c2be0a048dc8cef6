/*
 * Payment types with integer codes that getIntValue returns and parse maps back.
 */
package com.zalraria.model;

public enum PayType {
	POS(0), ONLINE(1), WEIXIN(2), QUICKPAY(3), POS078(4), POS125(5), ALIPAY(6);

	private int value;

	private PayType(int value) {
		this.value = value;
	}

	public int getIntValue() {
		return this.value;
	}

	public static PayType parse(int value) {
		PayType payType;
		
		// Only 1, 2, 3 and 6 are matched; 4 (POS078), 5 (POS125), 0 and any other code all yield
		// POS.
		switch(value) {
		case 1: payType = PayType.ONLINE; break;
		case 2: payType = PayType.WEIXIN; break;
		case 3: payType = PayType.QUICKPAY; break;
		case 6: payType = PayType.ALIPAY; break;
		default: payType = PayType.POS; break;
		}
		
		return payType;
	}
}
