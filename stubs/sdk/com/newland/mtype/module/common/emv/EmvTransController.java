/* Stand-in for the Newland mtype SDK (a card-reader device): one EMV trade on the inserted card: runs to the online request, then takes the issuer's answer. */
package com.newland.mtype.module.common.emv;

import java.math.BigDecimal;

public interface EmvTransController {
	void startEmv(int transType, int channelType, BigDecimal amount, boolean forceOnline);

	void secondIssuance(SecondIssuanceRequest request);

	void cancelEmv();
}
