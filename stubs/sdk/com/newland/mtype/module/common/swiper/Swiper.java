/* Stand-in for the Newland mtype SDK (a card-reader device): the stripe head: reads the swiped card's tracks. */
package com.newland.mtype.module.common.swiper;

public interface Swiper {
	SwipResult readPlainResult(SwiperReadModel[] models);
}
