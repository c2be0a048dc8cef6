/* Stand-in for the Morefun mpos SDK (a card-reader device): the MAC of the given data. */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class CalMacResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public byte[] macvalue;
}
