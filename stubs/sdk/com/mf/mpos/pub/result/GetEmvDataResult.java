/* Stand-in for the Morefun mpos SDK (a card-reader device): the data of the EMV trade on the inserted card (tlvData: the field 55 tags). */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class GetEmvDataResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public String pan;
	public String pansn;
	public String track2;
	public String expiredate;
	public byte[] tlvData;
}
