/*
 * Single constant, stored in ReadCardResult.checkCardType.
 */
package com.zalraria.device;

/**
 * IC卡的读卡方式：非接（闪付）
 */
public enum CheckCardType {
	RFCard
}
