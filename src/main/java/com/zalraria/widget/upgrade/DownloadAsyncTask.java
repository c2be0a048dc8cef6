/*
 * Copies the body at params[0] into the file at params[1] on a background thread and reports
 * through the callback. The callback hears prepare before starting, a percentage only when it
 * changes, a cancel poll before each chunk is written, and the result with msg at the end. A
 * cancel or any exception sets msg, deletes the partial file and yields false.
 */
package com.zalraria.widget.upgrade;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件，参数：下载地址，保存路径
 */
public class DownloadAsyncTask extends AsyncTask<String, Integer, Boolean> {
	private final DownloadCallback callback;
	private String msg;

	public DownloadAsyncTask(DownloadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected void onPreExecute() {
		callback.onDownloadPreare();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		File file = new File(params[1]);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(60 * 1000);
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				long count = 0;
				int lastProgress = -1;
				for (int n; (n = in.read(buf)) > 0; ) {
					if (callback.onCancel()) {
						msg = "下载已取消";
						break;
					}
					out.write(buf, 0, n);
					count += n;
					// Percentage of the declared length: 8192 of 200000 bytes gives 4. With no
					// declared length it stays 0.
					int progress = length > 0 ? (int) (count * 100 / length) : 0;
					if (progress != lastProgress) {
						lastProgress = progress;
						callback.onChangeProgress(progress);
					}
				}
			} finally {
				if (out != null) {
					out.close();
				}
				in.close();
				conn.disconnect();
			}
			if (msg == null) {
				return true;
			}
		} catch (Exception e) {
			msg = "下载失败，请检查网络";
		}
		// Reached only after a cancel or an exception, because a successful run has already
		// returned.
		file.delete();
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onCompleted(result, msg);
	}
}
