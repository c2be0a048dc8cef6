/* Stand-in for the Morefun mpos SDK (a card-reader device): whether the working keys loaded (their check values matched). */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class LoadWorkKeyResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public boolean loadResult;
}
