/* Stand-in for the Morefun mpos SDK (a card-reader device): the options and answers of the reader commands. */
package com.mf.mpos.pub;

public class CommEnum {
	/** 通讯结果 */
	public enum COMMRET {
		NOERROR, TIMEOUT, CONNDISCONNECT
	}

	public enum MAINKEYENCRYPT {
		PLAINTEXT
	}

	public enum KEYINDEX {
		INDEX0
	}

	public enum MAINKEYTYPE {
		DOUBLE
	}

	public enum WORKKEYTYPE {
		DOUBLE
	}

	/** UCB：银联 ECB MAC */
	public enum MACALG {
		UCB
	}

	public enum TRANSTYPE {
		FUNC_SALE, FUNC_VOID_SALE, FUNC_BALANCE
	}

	public enum ECASHPERMIT {
		FORBIT
	}

	public enum EMVEXECTYPE {
		FULL
	}

	public enum FORCEONLINE {
		NO
	}

	/** ONLINE：卡片要求联机 */
	public enum STARTEMVRESULT {
		ONLINE, REJECT, FAIL
	}

	public enum EMVDEALONLINERSP {
		SUCC
	}

	public enum OPENCARDTYPE {
		COMBINED
	}

	public enum SWIPECARDTYPE {
		MAGCARD, ICCARD, FORCEIC, TIMEOVER, USERCACEL
	}

	public enum READCARDTRACK {
		COMBINED_N
	}

	public enum PANMASK {
		NOMASK
	}
}
