/* Stand-in for the Morefun mpos SDK (a card-reader device): the swiped card (track 2 with D as separator). */
package com.mf.mpos.pub.result;

import com.mf.mpos.pub.CommEnum;

public class ReadMagcardResult {
	public CommEnum.COMMRET commResult = CommEnum.COMMRET.NOERROR;
	public String sPan;
	public String sTrack2;
	public String sExpData;
}
