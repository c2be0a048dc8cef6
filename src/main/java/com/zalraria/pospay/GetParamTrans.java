/*
 * Parameter-fetch transaction: when the device connects it starts GetParamTask, which clears the
 * App's running flag on the UI thread and reports success to the listener.
 */
package com.zalraria.pospay;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.zalraria.ui.App;

/**
 * 获取参数业务类
 *
 */
public class GetParamTrans extends BaseTrans {
	public GetParamTrans(Bundle bundle, Handler handler) {
		super(bundle, handler);
	}

	/***
	 * 设备连接
	 */
	@Override
	public void deviceConnected() {
		GetParamTask task = new GetParamTask();
		// An empty String array is passed so the (String[]) cast in doInBackground holds.
		task.execute(new String[0]);
	}

	@Override
	public String getTransName() {
		return "获取参数";
	}

	/**
	 * Raw-typed task that only reports completion: runTask always returns true, so handleResult
	 * always takes the success path and notifies the listener if one is set.
	 */
	class GetParamTask extends AsyncTask {
		protected Boolean runTask(String... params) {
			return true;
		}

		protected void handleResult(Boolean result) {
			super.onPostExecute(result);
			App.getInstance().setTransRunning(false);
			if (result) {
				if (transHandlerListener != null)
					transHandlerListener.onSuccess();
			} else {
				if (transHandlerListener != null)
					transHandlerListener.onFailure();
			}
		}

		protected void handleProgress(String... params) {
			super.onProgressUpdate(params);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return runTask((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Boolean) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			handleProgress((String[]) values);
		}
	}

}
