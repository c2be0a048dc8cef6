/*
 * DeviceType refers to these; NONE uses null instead.
 */
package com.zalraria.device;

/**
 * 刷卡器的连接方式
 */
public enum DeviceConnectType {
	BLUETOOTH, INTERNAL, AUDIO
}
