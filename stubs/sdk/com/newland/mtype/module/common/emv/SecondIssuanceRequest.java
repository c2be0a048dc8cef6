/* Stand-in for the Newland mtype SDK (a card-reader device): the issuer's answer given to the card. */
package com.newland.mtype.module.common.emv;

public class SecondIssuanceRequest {
	private String authorisationResponseCode;
	private byte[] issuerAuthenticationData;
	private byte[] issuerScriptTemplate2;

	public String getAuthorisationResponseCode() {
		return authorisationResponseCode;
	}

	public void setAuthorisationResponseCode(String authorisationResponseCode) {
		this.authorisationResponseCode = authorisationResponseCode;
	}

	public void setIssuerAuthenticationData(byte[] issuerAuthenticationData) {
		this.issuerAuthenticationData = issuerAuthenticationData;
	}

	public void setIssuerScriptTemplate2(byte[] issuerScriptTemplate2) {
		this.issuerScriptTemplate2 = issuerScriptTemplate2;
	}
}
