/*
 * Groups the PIN, MAC and track working keys with their check values. It has only getters and no
 * constructor, so nothing in the class assigns the fields.
 */
package com.zalraria.device.resources;

/**
 * 一组待装载的工作密钥（PIN、MAC、磁道）及其校验值
 */
public class UpdateWorkingKeyContext {
	/**
	 * Each key is paired with its check value. All six fields stay null unless something outside
	 * this class fills them.
	 */
	private byte[] pinWk;
	private byte[] pinCheckValue;
	private byte[] macWk;
	private byte[] macCheckValue;
	private byte[] trackWk;
	private byte[] trackCheckValue;

	public byte[] getPinWk() {
		return pinWk;
	}

	public byte[] getPinCheckValue() {
		return pinCheckValue;
	}

	public byte[] getMacWk() {
		return macWk;
	}

	public byte[] getMacCheckValue() {
		return macCheckValue;
	}

	public byte[] getTrackWk() {
		return trackWk;
	}

	public byte[] getTrackCheckValue() {
		return trackCheckValue;
	}
}
