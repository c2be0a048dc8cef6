/* Stand-in for the Morefun mpos SDK (a card-reader device): the card's answer to the issuer's result (authResult null: the card declined). */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class EmvDealOnlineRspResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public CommEnum.EMVDEALONLINERSP authResult;
}
