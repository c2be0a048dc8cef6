/*
 * TransactionRequest implements this: setMsgAuthCode fills field 64 and pack serialises the
 * message.
 */
package com.zalraria.core.protocol.message;

/**
 * 需要计算MAC（64域）的报文
 */
public interface Authentic {

	public void setMsgAuthCode(byte[] mac);

	public byte[] pack();
}
