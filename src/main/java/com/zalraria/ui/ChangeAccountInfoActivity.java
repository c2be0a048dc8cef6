/*
 * Lets a logged-in merchant edit their payout account: account number with a confirmation copy,
 * bank, bank city, branch, account holder name and the front photo of an ID document. onCreate
 * gets the MerchantInfo from the app and loads the bank list from the local database, then
 * initView fills the fields and snapshots the original codes. Every pick and edit is written
 * straight into that MerchantInfo object. toNext validates the form and rejects a submission that
 * changes nothing. upload then runs postChangeAccountInfo on a worker thread, which sends a
 * multipart post and reports the outcome back on the UI thread.
 */
package com.zalraria.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.db.DBHelper;
import com.zalraria.db.model.Bank;
import com.zalraria.db.model.City;
import com.zalraria.model.BranchBean;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.ui.view.watcher.CardNoTextWatcher;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.PatternUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.cityselector.CitySelectorActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangeAccountInfoActivity extends BasePhotoActivity {
	/**
	 * An OK result for this request code makes this activity return RESULT_OK and finish. Any
	 * other result for it is dropped without reaching super.
	 */
	private static final int REQUEST_PHONE_SELECT = 103;
	private MerchantInfo merchantInfo;
	private EditText mAccountNoEditText;

	private EditText mConfirmAccountNoEditText;
	private EditText mAccountNameEditText;
	private Button mSearchBranchImageButton;
	private LinearLayout layoutSearch;
	private EditText mBranchEditText;
	private TextView mBankCityTextView;
	private TextView mBankTextView;
	private ImageButton imgPicA;
	private RelativeLayout layoutPhotoTip;

	/**
	 * Loaded from the database by initCityData and stays null if that load throws. Dialog
	 * positions index into it directly.
	 */
	private List<Bank> mBankList;

	private static final int REQUEST_BANK_BARNCH = 102;

	/**
	 * The clicked position indexes mBankList, so the dialog items must keep the list's order.
	 * Picking a bank clears the branch name and branch code, because a branch belongs to one bank.
	 * toNext then refuses to submit until a new branch is chosen.
	 */
	private AdapterView.OnItemClickListener mBankItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view,
				final int position, final long id) {
			Bank bank = mBankList.get(position);
			mBankTextView.setText(bank.getName());
			merchantInfo.bankName = bank.getName();
			merchantInfo.bankCode = bank.getCode();
			mBranchEditText.setText("");
			merchantInfo.bankBranch = "";
			merchantInfo.bankBranchCode = "";
		}
	};

	/**
	 * Does nothing on click, so the error alert shown by upload simply closes.
	 */
	private DialogUtils.DialogListener dialogListener = new DialogUtils.DialogListener() {
		@Override
		public void onClick(int viewId) {
		}
	};

	/**
	 * One listener serves every clickable view in the screen and dispatches on the view id.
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
			case R.id.tv_bank_name:
				showBankDialog();
				break;
			case R.id.tv_bank_city:
				CitySelectorActivity
						.show(ChangeAccountInfoActivity.this,
								new CitySelectorActivity.CitySelectedListener() {
									@Override
									public void selected(City city) {
										// The label reads "province-city", taken from the selected
										// city and its parent. The parent's name and id are stored
										// as the province.
										mBankCityTextView.setText(new StringBuilder()
												.append(city.getParentName())
												.append("-")
												.append(city.getName())
												.toString());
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
			// Hides the tip and starts the capture into imgPicA. Any exception from getPhoto
			// becomes a toast asking the user to check the camera permission.
			case R.id.layout_photo_tip:
				layoutPhotoTip.setVisibility(View.GONE);
				try {
					getPhoto(imgPicA, 498, 420);
				} catch (Exception ecx) {
					Toast.makeText(ChangeAccountInfoActivity.this,
							"拍摄异常,请检查相机权限是否打开!", Toast.LENGTH_SHORT)
							.show();
				}
				break;
			case R.id.imgPicA:
				// Tapping the image only shows the tip layout; the capture itself starts from the
				// tip.
				layoutPhotoTip.setVisibility(View.VISIBLE);
				break;
			default:
				// Any other ImageButton goes through the one-argument getPhoto overload.
				if (v instanceof ImageButton) {
					getPhoto((ImageButton) v);
				}
				break;
			}
		}
	};

	/**
	 * Accepts 15 digits, or 17 digits followed by a digit or X/x; isCorrect requires the whole
	 * string to match.
	 */
	private boolean idCardNumber(final String idCardNumber) {
		return isCorrect("^\\d{15}|^\\d{17}([0-9]|X|x)$", idCardNumber);
	}

	/**
	 * Despite the name, this loads only the bank list; any failure is printed and leaves mBankList
	 * null.
	 */
	private void initCityData() {
		try {
			DBHelper dbHelper = App.instance.getDbHelper();
			mBankList = dbHelper.getBankList();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void initView() {
		super.initView();
		boolean isLogin = isLoginAndLoadConfig();
		if (!isLogin) {
			finish();
		}
		// When the bank name, city or province is missing, getBankInfo rebuilds them from the
		// stored codes. It needs mBankList, so initCityData must run before initView.
		if (merchantInfo.bankName == null || merchantInfo.bankCity == null
				| merchantInfo.bankProvince == null) {
			getBankInfo(merchantInfo.bankCode, merchantInfo.bankCityCode);
		}
		mBankTextView = (TextView) findViewById(R.id.tv_bank_name);
		mBankTextView.setText(merchantInfo.bankName);
		// The Original* fields snapshot the values as loaded, so toNext can tell whether anything
		// changed.
		OriginalBankCode = merchantInfo.bankCode;
		mBankCityTextView = (TextView) findViewById(R.id.tv_bank_city);
		mBankCityTextView.setText(new StringBuilder()
				.append(merchantInfo.bankProvince).append("-")
				.append(merchantInfo.bankCity).toString());
		OriginalBankCityCode=merchantInfo.bankCityCode;
		mBranchEditText = (EditText) findViewById(R.id.et_branch);
		mBranchEditText.setText(merchantInfo.bankBranch);
		OriginalBankBranchCode=merchantInfo.bankBranchCode;
		mSearchBranchImageButton = (Button) findViewById(R.id.icon_search_branch);
		layoutSearch = (LinearLayout) findViewById(R.id.layout_search);
		mAccountNoEditText = (EditText) findViewById(R.id.et_card_no);
		mConfirmAccountNoEditText = (EditText) findViewById(R.id.et_commit_card_no);
		layoutPhotoTip = (RelativeLayout) findViewById(R.id.layout_photo_tip);
		if(merchantInfo.accNo!=null){
			// The account number is shown through PayUtils.formatCardNo, but the raw value is the
			// one kept as the original. toNext strips spaces before comparing, so display spacing
			// does not matter.
			String showNo=PayUtils.formatCardNo(merchantInfo.accNo);
			mAccountNoEditText.setText(showNo);
			mConfirmAccountNoEditText.setText(showNo);
			OriginalAccountNo=merchantInfo.accNo;
		}
		mAccountNameEditText = (EditText) findViewById(R.id.et_account_name);
		mAccountNameEditText.setText(merchantInfo.userName);
		mBankCityTextView.setOnClickListener(mlistener);
		mBankTextView.setOnClickListener(mlistener);
		mBranchEditText.setOnClickListener(mlistener);
		layoutPhotoTip.setOnClickListener(mlistener);

		findViewById(R.id.icon_back).setOnClickListener(mlistener);
		findViewById(R.id.btn_next).setOnClickListener(mlistener);
		mSearchBranchImageButton.setOnClickListener(mlistener);
		layoutSearch.setOnClickListener(mlistener);

		// Both fields get their own watcher; toNext removes spaces, so any spacing the watchers
		// add does not affect validation.
		mAccountNoEditText
				.addTextChangedListener(new CardNoTextWatcher(mAccountNoEditText));
		mConfirmAccountNoEditText
				.addTextChangedListener(new CardNoTextWatcher(
						mConfirmAccountNoEditText));
		imgPicA=(ImageButton)findViewById(R.id.imgPicA);
		imgPicA.setOnClickListener(mlistener);
	}

	/**
	 * Compiles the pattern on every call and uses matches(), so the entire input must fit the
	 * pattern.
	 */
	public static boolean isCorrect(final String reg, final String idCardNumber) {
		return Pattern.compile(reg).matcher(idCardNumber).matches();
	}

	private void showBankDialog() {
		// Fills names in list order, so item i in the dialog is mBankList.get(i).
		String[] bankList = new String[mBankList.size() + 1];
		for (int i = 0; i < mBankList.size(); i++) {
			bankList[i] = mBankList.get(i).getName();
		}
		DialogUtils.showTextItemSelectDialog(ChangeAccountInfoActivity.this, "请选择开户银行",
				bankList, mBankItemClickListener);
	}

	/**
	 * Checks the bank code, then the bank city code, then a non-empty branch keyword, stopping
	 * with a toast at the first one missing. The three values go as extras to SelectBankActivity,
	 * whose result returns under REQUEST_BANK_BARNCH.
	 */
	private void startSelectBankActivity() {
		String keyword = mBranchEditText.getText().toString().trim();
		if (merchantInfo.bankCode == null) {
			Toast.makeText(this, "请选择开户银行", Toast.LENGTH_SHORT).show();
			return;
		}
		if (merchantInfo.bankCityCode == null) {
			Toast.makeText(this, "请选择银行所属地区", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(mBranchEditText.getText().toString().trim())) {
			Toast.makeText(this, "请输入支行名称关键字", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, SelectBankActivity.class);
		intent.putExtra("bank_code", merchantInfo.bankCode);
		intent.putExtra("city_code", merchantInfo.bankCityCode);
		intent.putExtra("keyword", keyword);
		startActivityForResult(intent, REQUEST_BANK_BARNCH);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PHONE_SELECT) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
		} else if (resultCode == RESULT_OK
				&& requestCode == REQUEST_BANK_BARNCH) {
			// A chosen branch sets the shown name plus the stored name and code, all trimmed. A
			// missing intent or missing bean leaves everything as it was.
			if (data != null) {
				BranchBean.Branch bankBean = (BranchBean.Branch) data
						.getSerializableExtra("bank_bean");
				if (bankBean != null) {
					mBranchEditText.setText(bankBean.name.trim());
					merchantInfo.bankBranch=bankBean.name.trim();
					merchantInfo.bankBranchCode=bankBean.code.trim();
				}
			}
		} else {
			// Everything else, including a cancelled branch pick, is passed to the base class.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: merchantInfo must exist (otherwise finish and stop), the camera
		// permission is asked on newer platforms, then the bank list loads before initView uses
		// it.
		setContentView(R.layout.activity_change_account_info);
		merchantInfo = getApp().getMerchantInfo();
		if (merchantInfo == null) {
			finish();
			return;
		}

		if (canMakeSmores()) {
			CheckPermission();
		}

		initCityData();

		initView();
	}

	private boolean canMakeSmores() {
		// True on API 23 and later, where runtime permissions and checkSelfPermission exist.
		return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
	}

	public static final int CAMERA_REQUEST_CODE = 1001;

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The result goes to doNext, which only handles CAMERA_REQUEST_CODE with a non-empty grant
		// array.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		doNext(requestCode, grantResults);
	}

	private void doNext(int requestCode, int[] grantResults) {
		if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0) {
			// the camera grant result is read but not acted on
			int cameraResult = grantResults[0];
		}
	}

	public void CheckPermission() {
		// A request is made only when the camera is not granted; the answer comes back through
		// onRequestPermissionsResult.
		int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
		if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {

			// 没有授权，弹出授权对话框
			requestPermissions(new String[] { Manifest.permission.CAMERA },
					CAMERA_REQUEST_CODE);
		}
	}

	@Override
	public void selectedPicPath(ImageButton button, String imagePath) {
		// Only imgPicA is stored, as identityPicAPath. upload requires that path, and toNext
		// counts a new photo as a change.
		switch (button.getId()) {
		case R.id.imgPicA:
			merchantInfo.identityPicAPath = imagePath;
			break;
		}
	}
	private void getBankInfo(String bankCode, String bankCityCode){
		DBHelper dbHelper = App.instance.getDbHelper();
		// A linear scan over the banks; if several share the code, the last match sets the name.
		for(Bank bank:mBankList){
			if(bank.getCode().equals(bankCode)){
				merchantInfo.bankName=bank.getName();
			}
		}
		// When no city is found for the code, the province and city fields keep their current
		// values.
		City city=dbHelper.getCityById(bankCityCode);

		if(city!=null){
			merchantInfo.bankProvince=city.getParentName();
			merchantInfo.bankProvinceCode=city.getParentId();
			merchantInfo.bankCity=city.getName();
			merchantInfo.bankCityCode=city.getId();
		}
	}
	private void toNext() {
		// Spaces are removed before any check, so "6222 0000 0000 0000" becomes 16 characters and
		// passes the 15-character minimum.
		String accountNo = mAccountNoEditText.getText().toString().replace(" ", "").trim();
		String confirmAccountNo = mConfirmAccountNoEditText.getText().toString().replace(" ", "").trim();
		String accountName = mAccountNameEditText.getText().toString().trim();
		if (TextUtils.isEmpty(accountNo) || accountNo.length()<15) {
			Toast.makeText(this, "请输入正确的收款账号", Toast.LENGTH_SHORT).show();
			mAccountNoEditText.requestFocus();
			return;
		}
		if (!PatternUtils.CardNoMatcher(accountNo)) {
			Toast.makeText(this, "请输入正确的收款账号", Toast.LENGTH_SHORT).show();
			mAccountNoEditText.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(confirmAccountNo)) {
			Toast.makeText(this, "请输入确认账号", Toast.LENGTH_SHORT).show();
			mConfirmAccountNoEditText.requestFocus();
			return;
		}
		if (!confirmAccountNo.equals(accountNo)) {
			Toast.makeText(this, "收款账号与确认账号不一致", Toast.LENGTH_SHORT).show();
			mConfirmAccountNoEditText.requestFocus();
			return;
		}

		if (merchantInfo.bankCode == null) {
			Toast.makeText(this, "请选择开户银行", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(merchantInfo.bankBranchCode)) {
			Toast.makeText(this, "请选择所属支行", Toast.LENGTH_SHORT).show();
			return;
		}
		if (TextUtils.isEmpty(accountName)) {
			Toast.makeText(this, "请输入收款姓名", Toast.LENGTH_SHORT).show();
			mAccountNameEditText.requestFocus();
			return;
		}

		// This checks the merchant's own cityCode, not the bank city chosen on this screen.
		if (merchantInfo.cityCode == null) {
			Toast.makeText(this, "请选择商户所属地区", Toast.LENGTH_SHORT).show();
			return;
		}
		// The name and number are written into merchantInfo before the unchanged check, so they
		// stay updated even when that check stops the submit.
		merchantInfo.accName = accountName;
		merchantInfo.accNo = accountNo;

		// TextUtils.equals treats two nulls as equal. A submit counts as unchanged when the number
		// and the bank, city and branch codes all match the originals and no photo was taken.
		// Changing only the account name still counts as unchanged.
		if(TextUtils.equals(OriginalAccountNo,accountNo)&&TextUtils.equals(OriginalBankCode,merchantInfo.bankCode)&&TextUtils.equals(OriginalBankCityCode,merchantInfo.bankCityCode)&&TextUtils.equals(OriginalBankBranchCode,merchantInfo.bankBranchCode)&&merchantInfo.identityPicAPath==null){
			Toast.makeText(ChangeAccountInfoActivity.this,"内容未修改，请确认后提交！",Toast.LENGTH_SHORT).show();
			return;
		}
		upload();
	}

	/**
	 * Set once in initView. OriginalAccountNo stays null when the merchant had no account number.
	 */
	String OriginalAccountNo;
	String OriginalBankCode;
	String OriginalBankCityCode;
	String OriginalBankBranchCode;


	/**
	 * Runs on the worker thread started by upload. HttpUtils.post is called inline here, and all
	 * UI feedback after it goes through runOnUiThread.
	 */
	public void postChangeAccountInfo(){
		String url=App.instance.getRequestUrl().webappUrl();
		DialogUtils.showProgressDialog(this, "正在上传商户信息，请稍后...");
		String userName=merchantInfo.userName;
		String bankName=merchantInfo.bankName;
		// Concatenating with "" turns a null code into the text "null" rather than omitting it.
		String bankCode=merchantInfo.bankCode+"";
		String accNo=merchantInfo.accNo;
		String accName=merchantInfo.accName;
		String bankBranchCode=merchantInfo.bankBranchCode;
		String bankBranch=merchantInfo.bankBranch;
		String cityCode=merchantInfo.bankCityCode+"";
		// The photo is sent as the file part "picA", and the form fields go under the command
		// changeAccountInfo.
		Map<String, File> fileMap=new HashMap<>();
		File picAFile=new File(merchantInfo.identityPicAPath);
		fileMap.put("picA",picAFile);
		Map<String, String> dataMap=new HashMap<>();
		dataMap.put("cmd", "changeAccountInfo");
		dataMap.put("userName",userName);
		dataMap.put("merchantId",getUserInfo().getMerchantNo());
		dataMap.put("bankName",bankName);
		dataMap.put("bankCode",bankCode);
		dataMap.put("branchCode",bankBranchCode);
		dataMap.put("branchName",bankBranch);
		dataMap.put("accName",accName);
		dataMap.put("accNo",accNo);
		dataMap.put("bankCityCode",cityCode);
		// A null response means the post failed, and the user sees a network-check toast.
		// Otherwise the JSON must hold success and message: a missing key or bad JSON throws and
		// lands in the catch, and success leads to an alert whose button finishes the activity.
		String response = HttpUtils.post(url, dataMap, fileMap);
		DialogUtils.hideProgressDialog(this);
		if (response != null) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				boolean success = jsonObject.getBoolean("success");
				final String message = jsonObject.getString("message");
				if (success) {
					setResult(RESULT_OK);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.alertDialog("修改提示","收款信息提交成功，请等待审核",
									DialogUtils.ICON_SUCCESS,ChangeAccountInfoActivity.this,new DialogUtils.DialogListener() {
										@Override
										public void onClick(int viewId) {
											finish();
										}
									});
						}
					});
				} else {
					// 提交信息失败
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(ChangeAccountInfoActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ChangeAccountInfoActivity.this, "收款信息修改失败，请重新调用\"重置终端信息\"!",Toast.LENGTH_SHORT).show();
					}
				});

			}
		} else {
			// 上传图片失败
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(ChangeAccountInfoActivity.this,"收款信息修改失败，请检测网络状态!",Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	/**
	 * A photo path is required before anything is sent. Any exception that escapes
	 * postChangeAccountInfo is turned into an error alert on the UI thread.
	 */
	public void upload() {
		if (TextUtils.isEmpty(merchantInfo.identityPicAPath)) {
			Toast.makeText(this, "未选择身份证件正面照", Toast.LENGTH_LONG).show();
			return;
		}
		DialogUtils.showProgressDialog(this, "正在处理图像，请稍后...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					postChangeAccountInfo();
				}catch (Exception e){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.alertDialog("错误提示","商户开通时报错!",
									DialogUtils.ICON_ERROR,ChangeAccountInfoActivity.this,dialogListener);
						}
					});
				}
			}
		}).start();
	}

}
