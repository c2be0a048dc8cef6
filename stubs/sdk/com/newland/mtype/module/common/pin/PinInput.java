/* Stand-in for the Newland mtype SDK (a card-reader device): the reader's key memory: loads keys, encrypts, makes MACs and PIN blocks. */
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

public interface PinInput {
	/** @return the check value of the loaded main key */
	byte[] loadMainKey(KekUsingType type, int index, byte[] data);

	/** @return the check value of the loaded working key */
	byte[] loadWorkingKey(WorkingKeyType type, int mainKeyIndex, int index, byte[] data);

	void loadWorkingKeyAndVerify(WorkingKeyType type, int mainKeyIndex, int index, byte[] data, byte[] checkValue);

	byte[] calcMac(MacAlgorithm algorithm, WorkingKey key, byte[] data);

	byte[] encrypt(WorkingKey key, EncryptType type, byte[] data, byte[] iv);

	byte[] decrypt(WorkingKey key, EncryptType type, byte[] data, byte[] iv);

	void startStandardPinInput(WorkingKey key, PinManageType manageType, AccountInputType accountType, String acctNo,
			int maxLen, byte[] pinPadding, boolean enterEnabled, String prompt, int timeout, TimeUnit unit,
			DeviceEventListener<PinInputEvent> listener);

	/** PIN keyed on the phone: encryptInput is the PIN field (X9.8, before the account XOR) encrypted under initPinKey */
	PinInputEvent startPinInputWithoutKeyboard(WorkingKey key, PinManageType manageType, AccountInputType accountType,
			String acctNo, byte[] initPinKey, int maxLen, byte[] encryptInput, byte[] cardNoBytes);

	void cancelPinInput();
}
