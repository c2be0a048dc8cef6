/*
 * Runs the second step of merchant binding, collecting the payout bank, city, branch, account
 * number, real name, ID number and registration number into the app-wide MerchantInfo. onCreate
 * takes that shared object from getApp(), or creates and registers one, loads the bank list from
 * the database, then initView fills the fields from it. The bank comes from a dialog, the city
 * from CitySelectorActivity and the branch from SelectBankActivity's result. toNext validates the
 * input, writes it back, and opens step 3 either directly or after a server check of the
 * registration number. A RESULT_OK from step 3 is passed on, and this screen then finishes.
 */
package com.zalraria.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.db.DBHelper;
import com.zalraria.db.model.Bank;
import com.zalraria.db.model.City;
import com.zalraria.model.BranchBean;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PatternUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.cityselector.CitySelectorActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BindMerchantInfoStep2Activity extends BaseActivity {

	/**
	 * Request code for the branch search; onActivityResult reads the chosen branch from the result
	 * under it.
	 */
	private static final int REQUEST_BANK_BARNCH = 102;
	/**
	 * Request code for step 3; when step 3 returns RESULT_OK, this screen also sets RESULT_OK and
	 * finishes.
	 */
	private static final int REQUEST_PHONE_SELECT = 103;

	/**
	 * The same instance that onCreate stores through getApp().setMerchantInfo, so edits made here
	 * are seen by the later steps.
	 */
	private MerchantInfo merchantInfo;
	private TextView mBankTextView;
	private TextView mBankCityTextView;
	private EditText mBranchEditText;
	private EditText mAccountNoEditText;
	private EditText mConfirmAccountNoEditText;
	/**
	 * Loaded once in initCityData; its order defines the dialog item positions that
	 * mBankItemClickListener maps back with get(position).
	 */
	private List<Bank> mBankList;
	// 单独输入姓名、身份证号码、注册编号
	private EditText et_user_nameText;
	private EditText et_organ_idText;
	private EditText et_id_noText;
	private Button mSearchBranchImageButton;
	private LinearLayout layoutSearch;
	/**
	 * Made visible only when the user has no inviter merchant id, the same case in which toNext
	 * requires an 8-character registration number.
	 */
	private LinearLayout invitermerchantlayout;// 注册编号需要填写项

	/**
	 * A branch belongs to one bank, so picking a bank clears the branch text and code, and toNext
	 * then asks for a new branch.
	 */
	private AdapterView.OnItemClickListener mBankItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Bank bank = mBankList.get(position);
			mBankTextView.setText(bank.getName());
			merchantInfo.bankName = bank.getName();
			merchantInfo.bankCode = bank.getCode();
			mBranchEditText.setText("");
			merchantInfo.bankBranch = "";
			merchantInfo.bankBranchCode = "";
		}
	};

	private View.OnClickListener mlistener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.icon_back:
				finish();
				break;
			case R.id.btn_next:
				toNext();
				break;
			case R.id.tv_bank_name:
				showBankDialog();
				break;
			case R.id.tv_bank_city:
				CitySelectorActivity.show(BindMerchantInfoStep2Activity.this, new CitySelectorActivity.CitySelectedListener() {
					@Override
					public void selected(City city) {
						// The province name and id are taken from the selected city's parent, so
						// both levels are stored together.
						mBankCityTextView.setText(city.getParentName() + "-" + city.getName());
						merchantInfo.bankCity = city.getName();
						merchantInfo.bankCityCode = city.getId();
						merchantInfo.bankProvince = city.getParentName();
						merchantInfo.bankProvinceCode = city.getParentId();
					}
				});
				break;
			case R.id.icon_search_branch:
			case R.id.layout_search:
				startSelectBankActivity();
				break;
			}
		}
	};

	@Override
	protected void initView() {
		super.initView();
		if(!isLoginAndLoadConfig()) {
			finish();
		}
		mBankTextView = (TextView) findViewById(R.id.tv_bank_name);
		mBankCityTextView = (TextView) findViewById(R.id.tv_bank_city);
		mBranchEditText = (EditText) findViewById(R.id.et_branch);
		mSearchBranchImageButton = (Button) findViewById(R.id.icon_search_branch);
		layoutSearch = (LinearLayout) findViewById(R.id.layout_search);
		invitermerchantlayout = (LinearLayout) findViewById(R.id.invitermerchantlayout);
		mAccountNoEditText = (EditText) findViewById(R.id.et_card_no);
		mConfirmAccountNoEditText = (EditText) findViewById(R.id.et_commit_card_no);
		et_user_nameText = (EditText) findViewById(R.id.et_user_name);
		et_id_noText = (EditText) findViewById(R.id.et_id_no);
		et_organ_idText = (EditText) findViewById(R.id.et_organ_id);
		

		// When the restored data has a bank code or city code but lacks a display name,
		// getBankInfo resolves the names before the views are filled.
		if (merchantInfo != null) {
			if (merchantInfo.bankName == null || merchantInfo.bankCity == null || merchantInfo.bankProvince == null) {
				getBankInfo(merchantInfo.bankCode, merchantInfo.bankCityCode);
			}
			if (merchantInfo.bankProvince != null && merchantInfo.bankCity != null) {
				mBankCityTextView.setText(merchantInfo.bankProvince + "-" + merchantInfo.bankCity);
			}
			if (merchantInfo.accNo != null) {
				// The stored number is formatted for display; toNext strips spaces again before it
				// validates.
				String cardNo = PayUtils.formatCardNo(merchantInfo.accNo);
				mAccountNoEditText.setText(cardNo);
				mConfirmAccountNoEditText.setText(cardNo);
			}
			mBankTextView.setText(merchantInfo.bankName);
			mBranchEditText.setText(merchantInfo.bankBranch);

			
			// A saved registration number takes precedence; otherwise the user's regOrganId is
			// used if it is non-empty, and the field stays blank if neither exists.
			if(TextUtils.isEmpty(merchantInfo.organId)){
				if(TextUtils.isEmpty(getUserInfo().getRegOrganId()) == false){
					et_organ_idText.setText(getUserInfo().getRegOrganId());
				}
			}
			else{
				et_organ_idText.setText(merchantInfo.organId);
			}
			
			if (getUserInfo().getInviterMerchantId() == null || getUserInfo().getInviterMerchantId().equals("")) {
				invitermerchantlayout.setVisibility(View.VISIBLE);
			} else {
				invitermerchantlayout.setVisibility(View.GONE);
			}
			et_user_nameText.setText(merchantInfo.userName);
			et_id_noText.setText(merchantInfo.IdNo);
			
		}
		mBankCityTextView.setOnClickListener(mlistener);
		mBankTextView.setOnClickListener(mlistener);
		mBranchEditText.setOnClickListener(mlistener);
		findViewById(R.id.icon_back).setOnClickListener(mlistener);
		findViewById(R.id.btn_next).setOnClickListener(mlistener);
		mSearchBranchImageButton.setOnClickListener(mlistener);
		layoutSearch.setOnClickListener(mlistener);
		// These watchers are attached after the prefills above, so the initial setText calls do
		// not pass through them.
		mAccountNoEditText.addTextChangedListener(new CardNoTextWatcher(mAccountNoEditText));
		mConfirmAccountNoEditText.addTextChangedListener(new CardNoTextWatcher(mConfirmAccountNoEditText));
	}

	/**
	 * Finds the bank name by scanning mBankList for a matching code; if several match, the last
	 * one wins, and a null or unknown code leaves the name unchanged. The city and province come
	 * from one database lookup by city id, and if no city is found those fields are left as they
	 * were.
	 */
	private void getBankInfo(String bankCode, String cityCode) {
		DBHelper helper = App.instance.getDbHelper();

		for (Bank bank : mBankList) {
			if (bank.getCode().equals(bankCode)) {
				merchantInfo.bankName = bank.getName();
			}
		}

		City city = helper.getCityById(cityCode);
		if (city != null) {
			merchantInfo.bankProvince = city.getParentName();
			merchantInfo.bankProvinceCode = city.getParentId();
			merchantInfo.bankCity = city.getName();
			merchantInfo.bankCityCode = city.getId();
		}
	}

	private void initCityData() {
		try {
			mBankList = App.instance.getDbHelper().getBankList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showBankDialog() {
		// Names are filled in list order, so the position passed to mBankItemClickListener indexes
		// the same bank in mBankList.
		String[] bankNames = new String[mBankList.size() + 1];
		for (int i = 0; i < mBankList.size(); i++) {
			bankNames[i] = mBankList.get(i).getName();
		}
		DialogUtils.showTextItemSelectDialog(BindMerchantInfoStep2Activity.this, "请选择开户银行", bankNames, mBankItemClickListener);
	}

	/**
	 * Requires a bank code, then a city code, then a non-empty keyword, checked in that order; the
	 * first one missing shows a toast and stops. All three are passed as extras to the branch
	 * search.
	 */
	private void startSelectBankActivity() {
		String branch = mBranchEditText.getText().toString().trim();
		if (merchantInfo.bankCode == null) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请选择开户银行", Toast.LENGTH_SHORT).show();
			return;
		}
		if (merchantInfo.bankCityCode == null) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请选择银行所属地区", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(mBranchEditText.getText().toString().trim())) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入支行名称关键字", Toast.LENGTH_SHORT).show();
			return;
		}

		Intent bankBranchIntent = new Intent(BindMerchantInfoStep2Activity.this, SelectBankActivity.class);
		bankBranchIntent.putExtra("bank_code", merchantInfo.bankCode);
		bankBranchIntent.putExtra("city_code", merchantInfo.bankCityCode);
		bankBranchIntent.putExtra("keyword", branch);
		startActivityForResult(bankBranchIntent, REQUEST_BANK_BARNCH);
	}

	/**
	 * 点击下一步
	 */
	private void toNext() {
		// Spaces from the card formatting are removed so both entries compare and validate as
		// plain digits. The checks then run as name, ID number, registration number, account,
		// confirmation, bank and branch; the first failure shows a toast and usually focuses the
		// offending field.
		String accountNo = mAccountNoEditText.getText().toString().replace(" ", "").trim();
		String commitAccountNo = mConfirmAccountNoEditText.getText().toString().replace(" ", "").trim();
		String username = et_user_nameText.getText().toString().trim();
		String idnoText = et_id_noText.getText().toString().trim();
		String organidText = et_organ_idText.getText().toString().trim();
		
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入真实姓名", Toast.LENGTH_SHORT).show();
			et_user_nameText.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(idnoText)) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入身份证号", Toast.LENGTH_SHORT).show();
			et_id_noText.requestFocus();
			return;
		}
		if (!PayUtils.idCardNumber(idnoText)) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入正确的身份证号", Toast.LENGTH_SHORT).show();
			et_id_noText.requestFocus();
			return;
		}

		// 没有邀请商户时，需校验注册编号为8位

		if(getUserInfo().getInviterMerchantId() == null || getUserInfo().getInviterMerchantId().equals("")){
			// Without an inviter, the trimmed length must be exactly 8, so a 7-character entry is
			// rejected. This also means organidText cannot be empty in that case further down.
			if((organidText.length() == 8) == false){
				Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入8位有效注册编号", Toast.LENGTH_SHORT).show();
				et_organ_idText.requestFocus();
				return;
			}
				}
		

		// The length check runs before the pattern check, so a 14-digit number is rejected here
		// before PatternUtils ever sees it.
		if (TextUtils.isEmpty(accountNo)||accountNo.length()<15) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入正确的收款账号", Toast.LENGTH_SHORT).show();
			mAccountNoEditText.requestFocus();
			return;
		}
		if(PatternUtils.CardNoMatcher(accountNo)==false){
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入正确的收款账号", Toast.LENGTH_SHORT).show();
			mAccountNoEditText.requestFocus();
			return;
		}
		
		if (TextUtils.isEmpty(commitAccountNo)) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请输入确认账号", Toast.LENGTH_SHORT).show();
			mConfirmAccountNoEditText.requestFocus();
			return;
		}
		if (commitAccountNo.equals(accountNo) == false) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "收款账号与确认账号不一致", Toast.LENGTH_SHORT).show();
			mConfirmAccountNoEditText.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(merchantInfo.bankCode)) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请选择开户银行", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(merchantInfo.bankBranchCode)) {
			Toast.makeText(BindMerchantInfoStep2Activity.this, "请选择所属支行", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// MerchantInfo is written only after every check has passed; the entered name is
			// stored as both accName and userName.
			merchantInfo.accName = username;
			merchantInfo.accNo = accountNo;
			merchantInfo.IdNo = idnoText;
			merchantInfo.organId = organidText;
			merchantInfo.userName = username;
			// This branch is reachable only when an inviter exists, because otherwise the
			// registration number must have 8 characters. The app's own organ id is substituted,
			// and step 3 opens without a server check.
			if (TextUtils.isEmpty(organidText)) {
				organidText = getApp().getAppOrganId();
				merchantInfo.organId = organidText;
				Intent intent = new Intent(BindMerchantInfoStep2Activity.this, BindMerchantInfoStep3Activity.class);
				startActivityForResult(intent, REQUEST_PHONE_SELECT);
			} else {
				// The server check runs only for users without an inviter; in that case step 3 is
				// started from the check's success path instead of here.
				if(getUserInfo().getInviterMerchantId() == null || getUserInfo().getInviterMerchantId().equals("")){
					checkOrganId(organidText);
				}
				else{
					Intent intent = new Intent(BindMerchantInfoStep2Activity.this, BindMerchantInfoStep3Activity.class);
					startActivityForResult(intent, REQUEST_PHONE_SELECT);
				}
				
			}
		}
	}

	private final static String regex_id_card = "^\\d{15}|^\\d{17}([0-9]|X|x)$";

	private boolean idCardNumber(String mobiles) {
		return isCorrect(regex_id_card, mobiles);

	}

	/**
	 * The pattern is compiled on every call, and matches() requires the whole value to fit, not
	 * just a prefix.
	 */
	public static boolean isCorrect(String regex, String value) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(value);
		return m.matches();
	}

	/**
	 * Request code for the location permission; doNext compares against it.
	 */
	public static final int ACCESS_FINE_LOCATION = 1001;

	// android 6.0 申请权限处理
	@TargetApi(Build.VERSION_CODES.M)
	public void CheckPermission() {
		// Requests fine location only when it is not already granted. onCreate calls this only on
		// API 23 or newer, and the outcome comes back through onRequestPermissionsResult.
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			this.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, ACCESS_FINE_LOCATION);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For the step-3 request, only RESULT_OK acts, and other result codes are ignored without
		// calling super. Results under the branch request code that are not RESULT_OK fall through
		// to super.
		if (requestCode == REQUEST_PHONE_SELECT) {
			if(resultCode == RESULT_OK) {
				this.setResult(RESULT_OK);
				finish();
			}
		}
		else if (resultCode == RESULT_OK && requestCode == REQUEST_BANK_BARNCH) {
			if (data != null) {
				// The branch arrives as a Serializable under "bank_bean"; its name and code are
				// trimmed before they are shown and stored.
				BranchBean.Branch branch = (BranchBean.Branch) data.getSerializableExtra("bank_bean");
				if (branch != null) {
					mBranchEditText.setText(branch.name.trim());
					merchantInfo.bankBranch = branch.name.trim();
					merchantInfo.bankBranchCode = branch.code.trim();
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_merchant_info_step2);
		// Registers this screen with App.instance through addBindmerchantActivity right after the
		// layout is set.
		App.instance.addBindmerchantActivity(this);
		if (canMakeSmores()) {
			CheckPermission();
		}
		// Reuses the app-level MerchantInfo so data entered earlier survives, or creates one and
		// stores it so the later steps share it.
		merchantInfo = getApp().getMerchantInfo();
		if (merchantInfo == null) {
			merchantInfo = new MerchantInfo();
		}
		getApp().setMerchantInfo(merchantInfo);
		// The bank list must be loaded before initView, because getBankInfo iterates mBankList.
		initCityData();
		initView();
	}

	private boolean canMakeSmores() {
		// True on API 23 and above, where runtime permission requests exist.
		return (Build.VERSION.SDK_INT > 22);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passes the request code and grant results on to doNext after the base class has handled
		// them.
		doNext(requestCode, grantResults);
	}

	// 处理权限申请的回调
	private void doNext(int requestCode, int[] grantResults) {
		if (requestCode == ACCESS_FINE_LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {

			}
		}
	}

	/**
	 * Shows a progress dialog and posts cmd=checkOrganId with the number to the webapp URL from a
	 * task given to putAsyncTask. If success is false, it shows the server's message and focuses
	 * the field. If success is true, it starts step 3 on the UI thread. Any exception shows a
	 * network-error toast. The finally block hides the dialog on every path.
	 */
	private void checkOrganId(final String organ_id) {
		DialogUtils.showProgressDialog(this, "正在验证商户信息...");
		putAsyncTask(new AsyncTask<String, String, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				try {
					Map<String, String> data = new HashMap<String, String>();
					data.put("cmd", "checkOrganId");
					data.put("organId", organ_id);
					try {
						String response = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), data);

						// A null or empty response returns false without any toast, so the user
						// sees only the dialog close.
						if (response == null || response.equals(""))
							return false;
						JSONObject json = new JSONObject(response);
						boolean success = json.getBoolean("success");
						// A missing success or message key makes JSONObject throw, and the catch
						// below reports it as a network error.
						final String message = json.getString("message");
						if (success == false) {
							BindMerchantInfoStep2Activity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(BindMerchantInfoStep2Activity.this, message, Toast.LENGTH_SHORT).show();
									et_organ_idText.requestFocus();
								}
							});
							return false;
						}
						BindMerchantInfoStep2Activity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Intent intent = new Intent(BindMerchantInfoStep2Activity.this, BindMerchantInfoStep3Activity.class);
								startActivityForResult(intent, REQUEST_PHONE_SELECT);
							}
						});

					} catch (Exception e) {
						BindMerchantInfoStep2Activity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(BindMerchantInfoStep2Activity.this, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
								et_organ_idText.requestFocus();
							}
						});
						return false;
					}

					return true;
				} finally {
					DialogUtils.hideProgressDialog(BindMerchantInfoStep2Activity.this);
				}
			}
		});
	}
}
