/* Stand-in for xUtils 3: a request to one URL with its body, connect timeout (also used as the read
 * timeout) and, for a File result, the path the download is saved to. */
package org.xutils.http;

public class RequestParams extends BaseParams {
	final String uri;
	int connectTimeout = 15000;
	String saveFilePath;
	boolean autoResume;

	public RequestParams(String uri) {
		this.uri = uri;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setSaveFilePath(String saveFilePath) {
		this.saveFilePath = saveFilePath;
	}

	/** With autoResume a download continues a partly saved file (a Range request); without, it starts afresh. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	/** The file is always saved under the given path, never under a name from the server. */
	public void setAutoRename(boolean autoRename) {
	}

	/** The requests are synchronous, with no task to cancel. */
	public void setCancelFast(boolean cancelFast) {
	}
}
