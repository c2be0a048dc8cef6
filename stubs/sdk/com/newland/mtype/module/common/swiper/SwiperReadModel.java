/* Stand-in for the Newland mtype SDK (a card-reader device): a track to read. */
package com.newland.mtype.module.common.swiper;

public enum SwiperReadModel {
	READ_FIRST_TRACK, READ_SECOND_TRACK, READ_THIRD_TRACK
}
