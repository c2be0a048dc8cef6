/* Stand-in for the Morefun mpos SDK (a card-reader device): how the EMV trade on the inserted card went. */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class StartEmvResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public CommEnum.STARTEMVRESULT execResult;
}
