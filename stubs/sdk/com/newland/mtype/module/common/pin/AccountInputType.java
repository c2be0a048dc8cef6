/* Stand-in for the Newland mtype SDK (a card-reader device): how the account enters the PIN block. */
package com.newland.mtype.module.common.pin;

public enum AccountInputType {
	USE_ACCOUNT
}
