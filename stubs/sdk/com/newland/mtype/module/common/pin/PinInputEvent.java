/* Stand-in for the Newland mtype SDK (a card-reader device): an entered PIN: its length and PIN block (and the KSN of a DUKPT key; none with MK/SK). */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.AbstractProcessDeviceEvent;

public class PinInputEvent extends AbstractProcessDeviceEvent {
	private final int inputLen;
	private final byte[] encrypPin;

	public PinInputEvent(int inputLen, byte[] encrypPin, boolean userCanceled) {
		super(userCanceled, null);
		this.inputLen = inputLen;
		this.encrypPin = encrypPin;
	}

	/** 输入失败，如超时 */
	public PinInputEvent(Throwable exception) {
		super(false, exception);
		this.inputLen = 0;
		this.encrypPin = null;
	}

	public int getInputLen() {
		return inputLen;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}

	public byte[] getKSN() {
		return null;
	}
}
