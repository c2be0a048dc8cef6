/* Stand-in for the Morefun mpos SDK (a card-reader device): the kind of card the reader met. */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class OpenCardReaderResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public CommEnum.SWIPECARDTYPE cardType;
}
