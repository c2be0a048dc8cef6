/*
 * Card kinds a detection can report, with ALL_CARD beside the three specific kinds.
 */
package com.zenrebex.anf01.lib.card;

public enum CardType2 {
	ALL_CARD,
	MAGNETIC_CARD,
	IC_CARD,
	RF_CARD;
}
