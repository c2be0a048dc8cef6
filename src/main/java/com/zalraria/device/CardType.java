/*
 * Stored in ReadCardResult.cardType to record how the card was read.
 */
package com.zalraria.device;

/**
 * 读卡方式：刷磁条卡或IC卡
 */
public enum CardType {
	SWIPER, ICCARD
}
