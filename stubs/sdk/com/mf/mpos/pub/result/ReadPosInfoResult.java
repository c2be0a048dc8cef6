/* Stand-in for the Morefun mpos SDK (a card-reader device): the reader's information. */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadPosInfoResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public String sn;
}
