/* Stand-in for the Morefun mpos SDK (a card-reader device): whether the main key loaded (its check value matched). */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class LoadMainKeyResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public boolean loadResult;
}
