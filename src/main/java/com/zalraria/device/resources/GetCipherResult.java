/*
 * Mutable holder for a PIN pad result: how many digits were entered, and the encrypted PIN block.
 */
package com.zalraria.device.resources;

/**
 * 密码键盘输入结果：输入长度和PIN密文
 */
public class GetCipherResult {
	/**
	 * An int that defaults to 0 until set, so 0 cannot be told apart from "not set".
	 */
	private int cipherLen;
	/**
	 * Stores the caller's array itself, not a copy.
	 */
	private byte[] encrypPin;

	public int getCipherLen() {
		return cipherLen;
	}

	public void setCipherLen(int cipherLen) {
		this.cipherLen = cipherLen;
	}

	public byte[] getEncrypPin() {
		return encrypPin;
	}

	public void setEncrypPin(byte[] encrypPin) {
		this.encrypPin = encrypPin;
	}
}
