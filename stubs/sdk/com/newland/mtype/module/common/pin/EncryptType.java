/* Stand-in for the Newland mtype SDK (a card-reader device): a cipher mode. */
package com.newland.mtype.module.common.pin;

public enum EncryptType {
	ECB
}
