/* Stand-in for the Newland mtype SDK (a card-reader device): the key scheme: main key / session keys. */
package com.newland.mtype.module.common.pin;

public enum PinManageType {
	MKSK
}
