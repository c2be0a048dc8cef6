/*
 * Collects the first step of merchant registration: merchant name, an 8-character registration
 * number, real name, ID card number, region and address. The form works on a MerchantInfo held by
 * the app object; onCreate creates one if none exists and stores it back, so later steps read the
 * same instance, and initView refills the fields from it. toNext checks the fields in order,
 * copies them into that object and calls checkOrganId, which posts the number to the server in a
 * background task and opens step 2 for a result on success. When step 2 returns RESULT_OK, this
 * screen passes RESULT_OK up and finishes.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.db.model.City;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.SpecialCharactersFilterWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.cityselector.CitySelectorActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 注册商户信息
 */
public class BindMerchantInfoStep1Activity extends BaseActivity {

	/**
	 * Request code for step 2; onActivityResult matches it to close this screen once step 2
	 * reports RESULT_OK.
	 */
	private static final int REQUEST_PHONE_SELECT = 103;
	
	/**
	 * Shared through the app object (see onCreate), so values written here are what the next steps
	 * see.
	 */
	private MerchantInfo merchantInfo;
	private EditText mMerNameEditText;
	private EditText mOrganIdEditText;
	private EditText mUserNameEditText;
	private EditText mIdNoEditText;
	private EditText mAddressEditText;
	private TextView mCityTextView;
	
	/**
	 * One handler serves the back icon, the next button and the city label, dispatched by view id.
	 */
	private View.OnClickListener mlistener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon_back:
				finish();
				break;
			case R.id.btn_next:
				toNext();
				break;
			case R.id.tv_city:
				// The picked city sets the label as "parentName-name" and fills all four region
				// fields; toNext refuses to continue while cityCode is still null.
				CitySelectorActivity.show(BindMerchantInfoStep1Activity.this, new CitySelectorActivity.CitySelectedListener() {
					
					@Override
					public void selected(City city) {
						mCityTextView.setText(city.getParentName()+"-"+city.getName());
						
						merchantInfo.city = city.getName();
						merchantInfo.cityCode = city.getId();
						merchantInfo.province = city.getParentName();
						merchantInfo.provinceCode = city.getParentId();
					}
				});
				break;
			}
		}
	};
	
	
	/**
	 * The progress dialog shown here is hidden in the finally block on every path out of
	 * doInBackground.
	 */
	private void checkOrganId(final String organId){
		DialogUtils.showProgressDialog(this, "正在验证商户信息...");
		AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				try {
					Map<String,String> requestParam = new HashMap<String, String>();
					requestParam.put("cmd", "checkOrganId");
					requestParam.put("organId", organId);
					
					try {
						// Posts a form such as cmd=checkOrganId, organId=12345678 to the webapp
						// URL.
						String result = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), requestParam);
						// httpPost returns null when the request fails or times out.
						if (result == null) throw new Exception();
						if (result != null && !result.equals("")) {
							JSONObject responseJson = new JSONObject(result);
							// Only a reply whose "success" is true opens step 2; runOnUiThread is
							// needed because doInBackground runs off the main thread.
							if (responseJson.getBoolean("success")) {
								runOnUiThread(new Runnable() {
									public void run() {
										Intent intent = new Intent(BindMerchantInfoStep1Activity.this, BindMerchantInfoStep2Activity.class);
										startActivityForResult(intent, REQUEST_PHONE_SELECT);
									}
								});
								return true;
							}
						}
					} catch (Exception e) {
						// Any exception, including a null reply or a body that is not JSON, is
						// reported as a network error rather than as an unknown number.
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(BindMerchantInfoStep1Activity.this, "网络异常，请稍后重试", 0).show();
							}
						});
						return false;
					}
					
					// Reached when the post returns an empty reply or reports success as false; both
					// cases show the same not-found message.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(BindMerchantInfoStep1Activity.this, "注册编号不存在", 0).show();
							mOrganIdEditText.requestFocus();
						}
					});
					
				} finally {
					DialogUtils.hideProgressDialog(BindMerchantInfoStep1Activity.this);
				}
				return false;
			}
		};
		putAsyncTask(task);
		
	}
	
	
	/**
	 * 获取商户地区信息
	 */
	private void getMerchantCityInfo(String cityCode){
		// Looks the code up in the local database; if no row matches, the stored region fields
		// keep their current values.
		City city = App.instance.getDbHelper().getCityById(cityCode);
		if (city != null) {
			merchantInfo.province = city.getParentName();
			merchantInfo.provinceCode = city.getParentId();
			merchantInfo.city = city.getName();
			merchantInfo.cityCode = city.getId();
		}
	}
	
	/**
	 * Checks run in screen order and stop at the first failure, which shows a toast and focuses
	 * the offending field.
	 */
	private void toNext(){
		String organId = mOrganIdEditText.getText().toString().trim();
		String userName = mUserNameEditText.getText().toString().trim();//真实姓名
		String merName = mMerNameEditText.getText().toString().trim();
		String idNo = mIdNoEditText.getText().toString().trim();
		
		String address = mAddressEditText.getText().toString().trim();//商户经营地址
		
		if(TextUtils.isEmpty(merName)){
			Toast.makeText(this, "请输入商户名称", 0).show();
			mMerNameEditText.requestFocus();
			return ;
		}
		 
		// The trimmed number must be exactly 8 characters, so "1234567" and "123456789" both fail
		// here.
		if(organId.length()!=8){	//注册编号为8位
			Toast.makeText(this, "请输入8位有效的注册编号", 0).show();
			mOrganIdEditText.requestFocus();
			return ;
		}
		 
		
		if(TextUtils.isEmpty(userName)){
			Toast.makeText(this, "请输入真实姓名", 0).show();
			mUserNameEditText.requestFocus();
			return ;
		}


		if(TextUtils.isEmpty(idNo)){
			Toast.makeText(this, "请输入身份证号", 0).show();
			mIdNoEditText.requestFocus();
			return ;
		}
		// Format checking is left to PayUtils.idCardNumber; the empty case is caught above with
		// its own message.
		if(!PayUtils.idCardNumber(idNo)){
			Toast.makeText(this, "请输入正确的身份证号", 0).show();
			mIdNoEditText.requestFocus();
			return ;
		}
		
		// Region has no text field, so only the toast is shown and focus stays where it was.
		if(merchantInfo.cityCode == null){
			Toast.makeText(this, "请选择商户所属地区", 0).show();
			return ;
		}
		
		// Address must be at least 5 characters after trimming; "abcd" fails, "abcde" passes.
		if(TextUtils.isEmpty(address) || address.length() < 5){
			Toast.makeText(this, "请输入不能少于5位的有效使用地址", 0).show();
			mAddressEditText.requestFocus();
			return ;
		}
		
		// Fields are stored before the server check, so they stay in the shared object even if the
		// check fails and the form reopens with them.
		merchantInfo.merchantName = merName;
		merchantInfo.IdNo 		= idNo;
		merchantInfo.organId 	= organId;
		merchantInfo.address 	= address;
		merchantInfo.userName 	= userName;
		
		// With no number entered, the app's own organ id is used and step 2 opens without asking
		// the server.
		if(TextUtils.isEmpty(organId)){
			merchantInfo.organId 	= getApp().getAppOrganId();
			Intent intent = new Intent(this, BindMerchantInfoStep2Activity.class);
			startActivityForResult(intent, REQUEST_PHONE_SELECT);
		}else{
			checkOrganId(organId);
		}
		
	}
	
	@Override
	protected void initView() {
		super.initView();
		if(!isLoginAndLoadConfig())
			finish();
		
		try {
			// Refreshes the province and city names from the database by code before the label
			// below is built from them.
			if(merchantInfo.cityCode != null)
				getMerchantCityInfo(merchantInfo.cityCode);

			mMerNameEditText = (EditText) findViewById(R.id.et_merchant_name);
			mMerNameEditText.setText(merchantInfo.merchantName);

			mOrganIdEditText = (EditText) findViewById(R.id.et_organ_id);                         
			// A number already stored wins; otherwise the user's registered organ id is prefilled
			// when it is non-empty.
			if(TextUtils.isEmpty(merchantInfo.organId)){
				if(!TextUtils.isEmpty(getUserInfo().getRegOrganId()))
					mOrganIdEditText.setText(getUserInfo().getRegOrganId());
			}else{
				mOrganIdEditText.setText(merchantInfo.organId);
			}
		

			mUserNameEditText = (EditText) findViewById(R.id.et_user_name);
			mUserNameEditText.setText(merchantInfo.userName);

			mIdNoEditText = (EditText) findViewById(R.id.et_id_no);
			mIdNoEditText.setText(merchantInfo.IdNo);

			mAddressEditText = (EditText) findViewById(R.id.et_address);
			mAddressEditText.setText(merchantInfo.address);
			// Every edit to the address passes through the special-character filter watcher.
			mAddressEditText.addTextChangedListener(new SpecialCharactersFilterWatcher(mAddressEditText));
			
			mCityTextView = (TextView) findViewById(R.id.tv_city);
			if(merchantInfo.province != null && merchantInfo.city != null){
				mCityTextView.setText(merchantInfo.province+"-"+merchantInfo.city);
			}
			mCityTextView.setOnClickListener(mlistener);

			findViewById(R.id.icon_back).setOnClickListener(mlistener);
			findViewById(R.id.btn_next).setOnClickListener(mlistener);
		} catch (Exception e) {

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only step 2's request is handled here; other codes go to the base class.
		switch (requestCode) {
		case REQUEST_PHONE_SELECT:
			// Any other result, such as backing out of step 2, leaves this form open for edits.
			if(resultCode == RESULT_OK){
				setResult(RESULT_OK);
				finish();
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_bind_merchant_info_step1);
		// Reusing the app-held object brings back values entered on an earlier visit.
		merchantInfo = getApp().getMerchantInfo();
		if(merchantInfo == null){//避免出错
			merchantInfo = new MerchantInfo();//创建一个新的
		}
		
		try {
			// If the user info lookup throws, tel keeps whatever value it already had.
			merchantInfo.tel = getUserInfo().getTel();
		} catch (Exception e) {
		}
		
		getApp().setMerchantInfo(merchantInfo);
		// initView reads merchantInfo, so it has to run after the object is set and stored.
		initView();
	}
}
