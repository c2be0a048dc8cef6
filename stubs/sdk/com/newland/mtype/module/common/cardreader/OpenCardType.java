/* Stand-in for the Newland mtype SDK (a card-reader device): a kind of card reading. */
package com.newland.mtype.module.common.cardreader;

public enum OpenCardType {
	ICCARD, SWIPER
}
