/* Stand-in for the Newland mtype SDK (a card-reader device): the outcome of a stripe read. */
package com.newland.mtype.module.common.swiper;

public enum SwipResultType {
	SUCCESS
}
