/* Stand-in for the Newland mtype SDK (a card-reader device): the tracks of a swiped card (a track the card lacks is null). */
package com.newland.mtype.module.common.swiper;

public class SwipResult {
	private final SwipResultType rsltType;
	private final Account account;
	private final String validDate;
	private final byte[] firstTrackData;
	private final byte[] secondTrackData;
	private final byte[] thirdTrackData;

	public SwipResult(SwipResultType rsltType, String acctNo, String validDate, byte[] firstTrackData,
			byte[] secondTrackData, byte[] thirdTrackData) {
		this.rsltType = rsltType;
		this.account = new Account(acctNo);
		this.validDate = validDate;
		this.firstTrackData = firstTrackData;
		this.secondTrackData = secondTrackData;
		this.thirdTrackData = thirdTrackData;
	}

	public SwipResultType getRsltType() {
		return rsltType;
	}

	public Account getAccount() {
		return account;
	}

	public String getValidDate() {
		return validDate;
	}

	public byte[] getFirstTrackData() {
		return firstTrackData;
	}

	public byte[] getSecondTrackData() {
		return secondTrackData;
	}

	public byte[] getThirdTrackData() {
		return thirdTrackData;
	}

	public static class Account {
		private final String acctNo;

		Account(String acctNo) {
			this.acctNo = acctNo;
		}

		public String getAcctNo() {
			return acctNo;
		}
	}
}
