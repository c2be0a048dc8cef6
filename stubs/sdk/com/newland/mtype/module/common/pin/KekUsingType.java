/* Stand-in for the Newland mtype SDK (a card-reader device): how a main key is given: encrypted under the reader's transport key. */
package com.newland.mtype.module.common.pin;

public enum KekUsingType {
	ENCRYPT_TMK
}
