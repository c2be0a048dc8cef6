/* Stand-in for xUtils 3: the body of a request. Text parameters go as a UTF-8 form; with multipart
 * set, all parameters go as multipart/form-data parts (a File value as a file part). */
package org.xutils.http;

import java.util.ArrayList;
import java.util.List;

public class BaseParams {
	boolean multipart;
	/** Each part: { name, value, content type, file name }. */
	final List<Object[]> bodyParams = new ArrayList<Object[]>();

	public void setMultipart(boolean multipart) {
		this.multipart = multipart;
	}

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new Object[] { name, value, null, null });
	}

	public void addBodyParameter(String name, Object value, String contentType, String fileName) {
		bodyParams.add(new Object[] { name, value, contentType, fileName });
	}
}
