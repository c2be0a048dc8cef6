/* Stand-in for the Newland mtype SDK (a card-reader device): a MAC algorithm (MAC_ECB: the UnionPay ECB MAC). */
package com.newland.mtype.module.common.pin;

public enum MacAlgorithm {
	MAC_ECB
}
