/*
 * Holds one AID's EMV terminal parameters. It has setters only, so values go in here and are read
 * by whatever code uses these fields directly.
 */
package com.zalraria.device.resources.emv;

/**
 * 一个AID的EMV终端参数（由AID参数下载的62域填入）
 */
public class AIDConfig {
	/**
	 * Raw AID bytes, matching what Field_63_AID.getApplicationIdentifier returns for tag 9F06.
	 */
	private byte[] aid;
	/**
	 * The TAC and floor-limit fields keep the raw byte arrays that Field_63_AID returns, with no
	 * conversion.
	 */
	private byte[] appVersionNumberTerminal;
	private byte[] tacDefault;
	private byte[] tacOnLine;
	private byte[] tacDenial;
	private byte[] terminalFloorLimit;
	private byte[] ecTransLimit;
	private byte[] thresholdValueForBiasedRandomSelection;
	/**
	 * Field_63_AID returns every value as a byte array, so these int percentages need converting
	 * when they are filled from it.
	 */
	private int maxTargetPercentageForBiasedRandomSelection;
	private int targetPercentageForRandomSelection;
	private byte[] defaultDDOL;
	/**
	 * Also an int, while Field_63_AID.getPinSupport returns bytes for tag DF18.
	 */
	private int onLinePinCapability;
	/**
	 * The ncicc limits are byte arrays, like the other limits.
	 */
	private byte[] nciccOffLineFloorLimit;
	private byte[] nciccTransLimit;
	private byte[] nciccCVMLimit;
	private int ecCapability;
	/**
	 * An int, while Field_63_AID.getAidMatch returns bytes for tag DF01, where 00 means partial
	 * match.
	 */
	private int appSelectIndicator;
	/**
	 * The int fields default to 0 when their setter is never called.
	 */
	private int coreConfigType;

	public void setAid(byte[] aid) {
		this.aid = aid;
	}

	public void setAppVersionNumberTerminal(byte[] appVersionNumberTerminal) {
		this.appVersionNumberTerminal = appVersionNumberTerminal;
	}

	public void setTacDefault(byte[] tacDefault) {
		this.tacDefault = tacDefault;
	}

	public void setTacOnLine(byte[] tacOnLine) {
		this.tacOnLine = tacOnLine;
	}

	public void setTacDenial(byte[] tacDenial) {
		this.tacDenial = tacDenial;
	}

	public void setTerminalFloorLimit(byte[] terminalFloorLimit) {
		this.terminalFloorLimit = terminalFloorLimit;
	}

	public void setEcTransLimit(byte[] ecTransLimit) {
		this.ecTransLimit = ecTransLimit;
	}

	public void setThresholdValueForBiasedRandomSelection(byte[] thresholdValueForBiasedRandomSelection) {
		this.thresholdValueForBiasedRandomSelection = thresholdValueForBiasedRandomSelection;
	}

	public void setMaxTargetPercentageForBiasedRandomSelection(int maxTargetPercentageForBiasedRandomSelection) {
		this.maxTargetPercentageForBiasedRandomSelection = maxTargetPercentageForBiasedRandomSelection;
	}

	public void setTargetPercentageForRandomSelection(int targetPercentageForRandomSelection) {
		this.targetPercentageForRandomSelection = targetPercentageForRandomSelection;
	}

	public void setDefaultDDOL(byte[] defaultDDOL) {
		this.defaultDDOL = defaultDDOL;
	}

	public void setOnLinePinCapability(int onLinePinCapability) {
		this.onLinePinCapability = onLinePinCapability;
	}

	public void setNciccOffLineFloorLimit(byte[] nciccOffLineFloorLimit) {
		this.nciccOffLineFloorLimit = nciccOffLineFloorLimit;
	}

	public void setNciccTransLimit(byte[] nciccTransLimit) {
		this.nciccTransLimit = nciccTransLimit;
	}

	public void setNciccCVMLimit(byte[] nciccCVMLimit) {
		this.nciccCVMLimit = nciccCVMLimit;
	}

	public void setEcCapability(int ecCapability) {
		this.ecCapability = ecCapability;
	}

	public void setAppSelectIndicator(int appSelectIndicator) {
		this.appSelectIndicator = appSelectIndicator;
	}

	public void setCoreConfigType(int coreConfigType) {
		this.coreConfigType = coreConfigType;
	}
}
