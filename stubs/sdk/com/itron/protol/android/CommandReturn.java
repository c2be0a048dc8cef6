/* Stand-in for the itron reader SDK (I21B card reader): what a reader command returns (Return_Result 0 = done). */
package com.itron.protol.android;

public class CommandReturn {
	public int Return_Result;
	/** 0 磁条卡，1 IC卡，2 双模卡 */
	public int CardType;
	/** 卡号、二磁（D 分隔的压缩 BCD）、有效期（YYMM 的 ASCII）、各磁道字节数、卡序号、55 域数据 */
	public byte[] Return_CardNo;
	public byte[] Return_PSAMTrack;
	public byte[] cardexpiryDate;
	public byte[] trackLengths;
	public byte[] CardSerial;
	public byte[] emvDataInfo;
	public byte[] Return_PSAMMAC;
	public byte[] transPin;
	public byte[] ksn;
	/** 二次授权结果，0 为批准 */
	public int resultIC;
}
