/*
 * Shows bank branches that match a bank code, area code and keyword passed in the launching
 * intent, and returns the tapped branch to the caller as the "bank_bean" extra with RESULT_OK; the
 * back button returns RESULT_CANCELED. The list is fetched and parsed from JSON on a background
 * thread. It is then handed back on the UI thread through the callback, which fills the adapter
 * unless it has been cancelled.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.BranchBean;
import com.zalraria.ui.adapter.BankListAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.json.JsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class SelectBankActivity extends BaseActivity {

	@ViewInject(R.id.lv_bank)
	private ListView mListView;
	private MyRequestCallBack mRequestCallBack;

	private BankListAdapter mAdapter;
	private String keyword;
	private String mBankCode,mCityCode;

	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	protected void initView() {
		super.initView();
		// finish only asks for the activity to close; the rest of initView still runs and starts
		// the request.
		if(!isLoginAndLoadConfig()){
			finish();
		}

		mAdapter = new BankListAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BranchBean.Branch bean = (BranchBean.Branch) mAdapter.getItem(position);
				// A null item is ignored and the list stays open.
				if(bean != null){
					Intent intent = new Intent();
					intent.putExtra("bank_bean", bean);
					setResult(Activity.RESULT_OK,intent);
					finish();
				}
			}
		});
		
		mBankCode = getIntent().getStringExtra("bank_code");
		mCityCode = getIntent().getStringExtra("city_code");
		keyword = getIntent().getStringExtra("keyword");
		
		mRequestCallBack = new MyRequestCallBack();
		requestBranchList(keyword,mBankCode,mCityCode, mRequestCallBack);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bank);
		x.view().inject(this);

		initView();
	}

	private interface OnRequestCallBack {

		void onSucceed(List<BranchBean.Branch> branchList);

	}

	private class MyRequestCallBack implements OnRequestCallBack {
		/**
		 * While set, results that arrive are dropped instead of replacing the list.
		 */
		boolean isCancel;

		@Override
		public void onSucceed(final List<BranchBean.Branch> branchList){
			if(!isCancel){
				mAdapter.setData(branchList);
			}
		}
	}

	public void requestBranchList(final String keyword,final String bankCode,final String cityCode,
			 final OnRequestCallBack callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("cmd","getBankList");
				// bankCode + "" and String.valueOf turn a missing extra into the text "null",
				// while a missing keyword is sent as an empty string.
				params.put("bankCode",bankCode+"");
				params.put("bankAreaCode",String.valueOf(cityCode));
				params.put("branchName",keyword == null ? "" : keyword);
				// Blocking network call, which is why the request runs on its own thread.
				String result = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(),params);
				if(result!= null && !result.equals("")){
					try {
						JSONObject json = new JSONObject(result);
						boolean success = json.getBoolean("success");
						
						if (success) {
							JSONObject datajson = json.getJSONObject("data");
							if (datajson != null) {
								 final BranchBean bean = JsonUtil.fromJson(datajson,BranchBean.class);
								
								 if (bean != null) {
									 // Adapters must be changed on the UI thread, so the callback
									 // is posted there by way of the activity the app reports as
									 // current.
									 getApp().getCurrentActivity().runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if(callback != null){
												callback.onSucceed(bean.getRoot());
											}
										}
									});
								}
							}
						}
					}catch (Exception e) {
						// Malformed JSON or a missing success or data field throws and ends here,
						// leaving the list unchanged.
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

}
