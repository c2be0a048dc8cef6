/* Stand-in for xUtils 3: the HTTP client behind x.http(), on HttpURLConnection. getSync and
 * postSync run on the calling thread and give the body as a String, or save it to the request's
 * save path and give that File. A status of 300 or more is an IOException. */
package org.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class HttpManagerImpl {

	public <T> T getSync(RequestParams params, Class<T> resultType) throws IOException {
		return request("GET", params, resultType);
	}

	public <T> T postSync(RequestParams params, Class<T> resultType) throws IOException {
		return request("POST", params, resultType);
	}

	private static <T> T request(String method, RequestParams params, Class<T> resultType) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Object[] part : params.bodyParams) {
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode((String) part[0], "UTF-8")).append('=')
					.append(URLEncoder.encode(part[1] == null ? "" : String.valueOf(part[1]), "UTF-8"));
		}
		String url = params.uri;
		if (method.equals("GET") && form.length() > 0)
			url += (url.contains("?") ? "&" : "?") + form;
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(params.connectTimeout);
			conn.setReadTimeout(params.connectTimeout);
			conn.setRequestMethod(method);
			File save = params.saveFilePath == null ? null : new File(params.saveFilePath);
			if (save != null && params.autoResume && save.length() > 0)
				conn.setRequestProperty("Range", "bytes=" + save.length() + "-");
			if (method.equals("POST")) {
				conn.setDoOutput(true);
				String boundary = "xutils" + System.nanoTime();
				conn.setRequestProperty("Content-Type", params.multipart ? "multipart/form-data; boundary=" + boundary
						: "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				if (params.multipart) {
					for (Object[] part : params.bodyParams) {
						String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0] + "\"";
						if (part[1] instanceof File)
							head += "; filename=\"" + (part[3] != null ? part[3] : ((File) part[1]).getName())
									+ "\"\r\nContent-Type: " + (part[2] != null ? part[2] : "application/octet-stream");
						out.write((head + "\r\n\r\n").getBytes("UTF-8"));
						if (part[1] instanceof File)
							copy(new FileInputStream((File) part[1]), out);
						else
							out.write((part[1] == null ? "" : String.valueOf(part[1])).getBytes("UTF-8"));
						out.write("\r\n".getBytes("UTF-8"));
					}
					out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
				} else {
					out.write(form.toString().getBytes("UTF-8"));
				}
				out.close();
			}
			int code = conn.getResponseCode();
			if (code >= 300)
				throw new IOException("HTTP " + code + " from " + url);
			if (resultType == File.class) {
				save.getParentFile().mkdirs();
				try (OutputStream file = new FileOutputStream(save, code == 206)) {
					copy(conn.getInputStream(), file);
				}
				return resultType.cast(save);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			copy(conn.getInputStream(), body);
			// Only String and File results are handled. Any other resultType fails in this cast
			// with a ClassCastException, unlike xUtils 3, which also parses results such as byte[]
			// and JSON.
			return resultType.cast(body.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}

	/** Copies the stream into out and closes it. */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				out.write(buffer, 0, n);
		} finally {
			in.close();
		}
	}
}
