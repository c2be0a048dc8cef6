/* Stand-in for the Newland mtype SDK (a card-reader device): which cards the reader accepts. */
package com.newland.mtype.module.common.cardreader;

public enum CardRule {
	UN_ALLOW_LOWER
}
