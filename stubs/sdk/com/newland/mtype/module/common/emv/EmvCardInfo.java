/* Stand-in for the Newland mtype SDK (a card-reader device): account data read from the inserted card, by tag. */
package com.newland.mtype.module.common.emv;

import java.util.Map;

public class EmvCardInfo {
	private final Map<Integer, byte[]> values;

	public EmvCardInfo(Map<Integer, byte[]> values) {
		this.values = values;
	}
}
