/* Stand-in for the Newland mtype SDK (a card-reader device): the modules of a reader. */
package com.newland.mtype;

public enum ModuleType {
	COMMON_LCD, COMMON_PININPUT, COMMON_CARDREADER, COMMON_KEYBOARD, COMMON_EMV, COMMON_PRINTER, COMMON_SWIPER, COMMON_ICCARD
}
