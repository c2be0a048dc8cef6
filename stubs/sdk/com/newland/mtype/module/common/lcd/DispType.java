/* Stand-in for the Newland mtype SDK (a card-reader device): how a prompt is shown. */
package com.newland.mtype.module.common.lcd;

public enum DispType {
	NORMAL
}
