/* Stand-in for the Morefun mpos SDK (a card-reader device): the PIN block of the given PIN. */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class CalPinResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public byte[] pinBlock;
}
