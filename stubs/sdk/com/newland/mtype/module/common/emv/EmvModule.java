/* Stand-in for the Newland mtype SDK (a card-reader device): the reader's EMV kernel for the inserted IC card. */
package com.newland.mtype.module.common.emv;

import java.util.Set;

public interface EmvModule {
	EmvTransController getEmvTransController(EmvControllerListener listener);

	void setOnlinePinConfig(OnlinePinConfig config);

	void setTrmnlParams(TerminalConfig config);

	EmvCardInfo getAccountInfo(Set<Integer> tags);
}
