/*
 * Fetches parameters without a card reader: once the device reports a connection, success goes to
 * the listener and the trade process screen closes.
 */
package com.zalraria.trades;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

public class GetParamTrans extends BaseTrans {

	public GetParamTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}

	@Override
	public boolean isOpenCardReader() {
		return false;
	}

	@Override
	public void deviceConnected() {
		if (transHandlerListener != null)
			transHandlerListener.onTransSucceed();
		TradeProcess.instance.finish();
	}

	@Override
	public String getTransName() {
		return "获取参数";
	}

	/**
	 * doInBackground returns true without doing any work, and onPostExecute ignores the result;
	 * nothing in this class starts the task.
	 */
	class GetParamTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean success = true;

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
		}
	}

}
