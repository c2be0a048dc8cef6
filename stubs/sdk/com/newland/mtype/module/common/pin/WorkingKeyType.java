/* Stand-in for the Newland mtype SDK (a card-reader device): the use of a working key. */
package com.newland.mtype.module.common.pin;

public enum WorkingKeyType {
	MAC, PININPUT, DATAENCRYPT
}
