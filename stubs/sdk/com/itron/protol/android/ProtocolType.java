/* Stand-in for the itron reader SDK (I21B card reader): the reader's command protocol. */
package com.itron.protol.android;

public enum ProtocolType {
	PROTOCOL_32
}
