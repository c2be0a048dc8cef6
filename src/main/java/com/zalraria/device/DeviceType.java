/*
 * Lists the reader models, each with the integer stored for it, its connection type and whether it
 * has a PIN pad and a screen. parse turns a stored integer back into a model and falls back to
 * NONE.
 */
package com.zalraria.device;

/**
 * 刷卡器型号：保存用的整数值、连接方式、是否带密码键盘和屏幕
 */
public enum DeviceType {
	/**
	 * NONE's connect type is null, so code that branches on getConnectType must handle null.
	 */
	NONE(0, null, false, false),
	ME11(1, DeviceConnectType.AUDIO, false, false),
	ME30(2, DeviceConnectType.BLUETOOTH, true, true),
	M60A1(3, DeviceConnectType.AUDIO, false, false),
	M60A2(4, DeviceConnectType.BLUETOOTH, false, false),
	M60B1(5, DeviceConnectType.BLUETOOTH, false, false),
	P27(6, DeviceConnectType.BLUETOOTH, false, false),
	P8(7, DeviceConnectType.BLUETOOTH, true, true),
	BBPOS(8, DeviceConnectType.BLUETOOTH, false, false),
	I21B(9, DeviceConnectType.BLUETOOTH, false, false),
	ANFPOS(10, DeviceConnectType.BLUETOOTH, true, true),
	ANFPOSSHOUSHUA(11, DeviceConnectType.BLUETOOTH, false, false);

	/**
	 * Each value must stay unique, because parse returns the first match.
	 */
	private final int intValue;
	private final DeviceConnectType connectType;
	private final boolean havKeyboard;
	private final boolean havScreen;

	DeviceType(int intValue, DeviceConnectType connectType, boolean havKeyboard, boolean havScreen) {
		this.intValue = intValue;
		this.connectType = connectType;
		this.havKeyboard = havKeyboard;
		this.havScreen = havScreen;
	}

	/**
	 * 未知的值返回 NONE
	 */
	public static DeviceType parse(int value) {
		// For example, parse(7) gives P8 and parse(42) gives NONE.
		for (DeviceType type : values()) {
			if (type.intValue == value) {
				return type;
			}
		}
		return NONE;
	}

	public int getIntValue() {
		return intValue;
	}

	public DeviceConnectType getConnectType() {
		return connectType;
	}

	public boolean isHavKeyboard() {
		return havKeyboard;
	}

	public boolean isHavScreen() {
		return havScreen;
	}
}
