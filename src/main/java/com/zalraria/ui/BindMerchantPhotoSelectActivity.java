/*
 * Screen where the merchant supplies four photos: ID card front, ID card back, bank card and a
 * handheld ID shot. These are uploaded with the merchant details held in the MerchantInfo from
 * App. Tapping a photo button starts the base class's selectPhoto, and the chosen path comes back
 * through the overridden setPhotoPath. That stores the path and starts a background read of the
 * file's bytes into merchantInfo. The upload button runs startUpload, which checks that all four
 * paths are set and then hands off to a worker thread running submitMerchant. submitMerchant waits
 * for all four byte arrays, posts a multipart request and acts on the JSON reply. The reader
 * threads and the upload thread share the merchantInfo fields, and every dialog or toast is posted
 * to the UI thread.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.R;
import com.zalraria.config.ApiConfig;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.utils.ActivityUtils2;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.FileUtils;
import com.zalraria.utils.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BindMerchantPhotoSelectActivity extends BasePhotoActivity {
	
	private ImageButton identityCardAButton;
	private ImageButton identityCardBButton;
	private ImageButton bankCardButton;
	private ImageButton handheldButton;
	private TextView    photoHelpView;
	private Button uploadButton; 
	private RelativeLayout photoTipLayout;
	
	MerchantInfo merchantInfo;
	/**
	 * Created in startUpload and replaced or dismissed in submitMerchant, always through the UI
	 * thread.
	 */
	ProgressDialog progressDialog;
	
	private boolean destroyed = false;
	
	@Override
	protected void initViews() {
		super.initViews();
		
		if (!checkState()) {
			this.finish();
		}
		
		App appContext = App.getInstance();
		merchantInfo = appContext.getMerchantInfo();

		// With no merchant data from App, the screen closes as cancelled and returns before any
		// view is looked up.
		if (merchantInfo == null) {
			merchantInfo = new MerchantInfo(); 
			this.setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		identityCardAButton = (ImageButton) findViewById(R.id.imgIdCardA);
		identityCardBButton = (ImageButton) findViewById(R.id.imgIdCardB);
		bankCardButton      = (ImageButton) findViewById(R.id.imgCardA);
		handheldButton      = (ImageButton) findViewById(R.id.imgHandheldId);
		uploadButton        = (Button)    findViewById(R.id.btnUpload);
		photoHelpView       = (TextView)    findViewById(R.id.tv_photo_help);
		photoTipLayout      = (RelativeLayout)  findViewById(R.id.layout_photo_tip);
		
		photoHelpView.setOnClickListener(clickListener);
		findViewById(R.id.btn_back).setOnClickListener(clickListener);
		
		identityCardAButton.setOnClickListener(clickListener);
		identityCardBButton.setOnClickListener(clickListener);
		bankCardButton.setOnClickListener(clickListener);
		handheldButton.setOnClickListener(clickListener);
		uploadButton.setOnClickListener(clickListener);
		photoTipLayout.setOnClickListener(clickListener);
		
		destroyed = false;
		
		// Restores thumbnails for photos chosen earlier; a slot whose path is null or empty keeps
		// its default image.
		if (merchantInfo.identityPicAPath != null && !merchantInfo.identityPicAPath.isEmpty()) {
			showPhoto(identityCardAButton, merchantInfo.identityPicAPath);
		}
    	if (merchantInfo.identityPicBPath != null && !merchantInfo.identityPicBPath.isEmpty()){
    		showPhoto(identityCardBButton, merchantInfo.identityPicBPath);
    	}
    	if (merchantInfo.bankCardPicPath != null && !merchantInfo.bankCardPicPath.isEmpty()){
    		showPhoto(bankCardButton, merchantInfo.bankCardPicPath);
    	}		
    	if (merchantInfo.handheldIdPicPath != null && !merchantInfo.handheldIdPicPath.isEmpty()){
    		showPhoto(handheldButton, merchantInfo.handheldIdPicPath);
    	}
	}
	
	private DialogUtils.DialogCallback dialogListener = new DialogUtils.DialogCallback(){

		@Override
		public void onResult(int id) {
		}
		
	};
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_photo_help:// 拍照指南
				WebBrowserActivity.open(BindMerchantPhotoSelectActivity.this, "拍照指南", "file:///android_asset/main/photo_help.html");
				break;
			case R.id.btn_back:// 返回
				BindMerchantPhotoSelectActivity.this.setResult(Activity.RESULT_CANCELED);
				BindMerchantPhotoSelectActivity.this.finish();
				break;
				
			case R.id.btnUpload:// 上传照片
				startUpload();
				break;
				
			// The handheld photo is not picked directly: this shows the example overlay first, and
			// the next case picks only after that overlay is tapped.
			case R.id.imgHandheldId:// 审核实例图片
				// 显示图片实例
				photoTipLayout.setVisibility(View.VISIBLE);
				break;
			// Tapping the overlay both closes it and starts picking for handheldButton, so the
			// example is seen before every handheld selection.
			case R.id.layout_photo_tip:// 关闭图片实例
				photoTipLayout.setVisibility(View.GONE);
				
				selectPhoto(handheldButton); // 开始选取手持身份证照片
				break;
			default:
				// Only the ID card front, ID card back and bank card buttons reach this case, so
				// the cast to ImageButton holds.
				selectPhoto((ImageButton) v);
				break;
			}
		}
	};
	
	/**
	 * Reads the file off the UI thread. The type selects the target field: 1 is the ID card front,
	 * 2 the back, 3 the bank card and 4 the handheld ID photo. If reading fails, the field keeps its
	 * previous value, the matching path is cleared and the user is told to select the photo again.
	 */
	public void savePhotoBytes(final int type, final String path){ // type - 1:身份证正面 2:身份证反面 3:银行卡正面 4:手持身份证
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					byte[] bytes = FileUtils.readBytes(path);

					// Setting these arrays is what the wait loop in submitMerchant polls for; a
					// type outside 1 to 4 reads the file but stores nothing.
					if (type == 1) {
						merchantInfo.identityPicA = bytes;
					} else if (type == 2) {
						merchantInfo.identityPicB = bytes;
					} else if (type == 3) {
						merchantInfo.bankCardPic = bytes;
					} else if (type == 4) {
						merchantInfo.handheldIdPic = bytes;
					}
				} catch (Exception ex) {
					// The path is cleared only if it still equals the one that failed, so a newer
					// selection made for the same slot in the meantime survives. Clearing it makes
					// submitMerchant's wait loop return instead of polling forever.
					if (type == 1 && TextUtils.equals(path, merchantInfo.identityPicAPath)) {
						merchantInfo.identityPicAPath = null;
					} else if (type == 2 && TextUtils.equals(path, merchantInfo.identityPicBPath)) {
						merchantInfo.identityPicBPath = null;
					} else if (type == 3 && TextUtils.equals(path, merchantInfo.bankCardPicPath)) {
						merchantInfo.bankCardPicPath = null;
					} else if (type == 4 && TextUtils.equals(path, merchantInfo.handheldIdPicPath)) {
						merchantInfo.handheldIdPicPath = null;
					}
					// A toast must be shown from the UI thread, so it is posted from this reader
					// thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BindMerchantPhotoSelectActivity.this, "读取图片失败，请重新选择", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}).start();

		
	}
	
	/**
	 * 保存所选图片的路径，并在后台读取图片数据
	 * 
	 * @param id
	 *            所选的ImageButton
	 * @param path
	 *            图片路径
	 */
	@Override
	public void setPhotoPath(ImageButton id, String path) {
		// The path is stored before the read starts, so startUpload's checks pass as soon as a
		// photo is chosen even while its bytes are still loading. Ids other than the four photo
		// buttons are ignored.
		switch (id.getId()) {
			case R.id.imgIdCardA: // 身份证正面
				merchantInfo.identityPicAPath = path;
				
				savePhotoBytes(1, path);
				break;
			case R.id.imgIdCardB: // 身份证反面
				merchantInfo.identityPicBPath = path;
				
				savePhotoBytes(2, path);
				break;
			case R.id.imgCardA: // 银行卡正面
				merchantInfo.bankCardPicPath = path;
				
				savePhotoBytes(3, path);
				break;
			case R.id.imgHandheldId: // 手持身份证
				merchantInfo.handheldIdPicPath = path;
				
				savePhotoBytes(4, path);
				break;
		}
	}
	
	/**
	 * Runs on the worker thread started by startUpload, so the blocking wait and the network post
	 * happen here, and each UI change is posted with runOnUiThread. Example: if the bank card read
	 * is still running, the loop sleeps in 300 ms steps until bankCardPic is non-null. If that
	 * read fails instead, its path is cleared and the method returns after closing the dialog,
	 * with nothing sent.
	 */
	public void submitMerchant() {
		String apiUrl = ApiConfig.API_URL;
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Swaps the image-processing dialog from startUpload for the upload message; any
				// exception here is swallowed.
				try {
					progressDialog.dismiss();
					progressDialog = ProgressDialog.show(BindMerchantPhotoSelectActivity.this, "", "正在上传商户信息，请稍后...");
				} catch (Exception e) {
				}
			}
		});		
		
		// 等待所有图片数据读取完成
		boolean done = false;
		// Blocks this worker thread, polling every 300 ms, until the background reads have filled
		// all four photo byte arrays, or stops if a failed read has cleared a path. Calling this on
		// the UI thread would freeze it.
		while (!done) {
			// The only feedback on this path is the reader thread's toast; here the dialog is just
			// closed before returning.
			if (TextUtils.isEmpty(merchantInfo.identityPicAPath) || TextUtils.isEmpty(merchantInfo.identityPicBPath) || TextUtils.isEmpty(merchantInfo.bankCardPicPath) || TextUtils.isEmpty(merchantInfo.handheldIdPicPath)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
					}
				});
				return;
			}
			if (merchantInfo.identityPicA == null || merchantInfo.identityPicB == null || merchantInfo.bankCardPic == null || merchantInfo.handheldIdPic == null) {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
				}
			} else {
				done = true;
			}
		}
		
		String merchantName = merchantInfo.merchantName; 
				
	    String organId = merchantInfo.organId;
		String userName = merchantInfo.userName;
		String identityNo = merchantInfo.IdNo;
		String bankName = merchantInfo.bankName;
		// Concatenating with an empty string turns bankCode, cityCode and bankCityCode into text
		// for the string map.
		String bankCode = "" + merchantInfo.bankCode;
		String accNo = merchantInfo.accNo;
		String accName = merchantInfo.accName;
		String addr = merchantInfo.address;
		String cityCode = "" + merchantInfo.cityCode;
		// The phone number comes from the user held by App, not from merchantInfo.
		String tel = App.getInstance().getUser().getTel();
		String branchCode = merchantInfo.bankBranchCode;
		String branchName = merchantInfo.bankBranch;
		String bankCityCode = "" + merchantInfo.bankCityCode; 
		
		// Photo bytes go in their own map, separate from the text fields, and both maps are passed
		// to postMultipart. The bank card bytes are sent under the key bankPicA.
		Map<String, Object> bitmaps = new HashMap<String, Object>();
		
		bitmaps.put("identityPicA", merchantInfo.identityPicA);
		bitmaps.put("identityPicB", merchantInfo.identityPicB);
		bitmaps.put("bankPicA", merchantInfo.bankCardPic);
		bitmaps.put("handheldIdPic", merchantInfo.handheldIdPic);

		// 执行提交操作
		Map<String, String> parms = new HashMap<String, String>();
		
		parms.put("cmd", "regMerchant");
		parms.put("userName", userName);
		parms.put("merchantName", merchantName);
		parms.put("organId", organId);
		parms.put("identityNo", identityNo);
		parms.put("bankName", bankName);
		parms.put("bankCode", bankCode);
		parms.put("branchCode", branchCode);
		parms.put("branchName", branchName);
		parms.put("accName", accName);
		parms.put("accNo", accNo);
		parms.put("addr", addr);
		parms.put("cityCode", cityCode);
		parms.put("bankCityCode", bankCityCode);
		parms.put("tel", tel);
		
		// A blocking network call on this worker thread; a null result is treated below as a
		// network failure.
		String data = HttpUtils.postMultipart(apiUrl, parms, bitmaps);
		
		// The progress dialog is closed before the reply is parsed, so each outcome below shows
		// its own message without it.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}
			}
		});
		
		// A null reply gives the network error dialog. A reply with success true sets RESULT_OK,
		// posts the merchant-bound notice and finishes. A reply with success false shows the
		// server's message. JSON that fails to parse, or lacks the success or message key, lands
		// in the catch and shows the reset-terminal error.
		if (data != null) {
			try {

				JSONObject jsonObject = new JSONObject(data);
				boolean success = jsonObject.getBoolean("success");
				final String message = jsonObject.getString("message");
				if (success) {
					this.setResult(Activity.RESULT_OK);
					
					this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// The notice is shown on App's current activity, not on this screen,
							// which calls finish right after posting it.
							ActivityUtils2.notifyMerchantBound((android.app.Activity)App.getInstance().getCurrentActivity(), (ActivityUtils2.Callback) null);
						}
					});
					
					BindMerchantPhotoSelectActivity.this.finish();
				} else { // 失败
					this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							DialogUtils.showDialog("错误提示", message, R.drawable.icon_error, BindMerchantPhotoSelectActivity.this, dialogListener);
						}
					});
				}

			} catch (Exception ex) {
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						DialogUtils.showDialog("错误提示", "商户绑定失败，请重新调用\"重置终端信息\"!", R.drawable.icon_error, BindMerchantPhotoSelectActivity.this, dialogListener);
					}
				});
			}
		} else {
			this.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					DialogUtils.showDialog("错误提示", "商户绑定失败，请检测网络状态!", R.drawable.icon_error, BindMerchantPhotoSelectActivity.this, dialogListener);
				}
			});
		}
		
		
		
	}
	
	/**
	 * 上传照片
	 */
	public void startUpload() {
		// 检测是否已经选取了照片
		if (TextUtils.isEmpty(merchantInfo.identityPicAPath)) {
			Toast.makeText(this, "未选择身份证件正面照", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(merchantInfo.identityPicBPath)) {
			Toast.makeText(this, "未选择身份证件反面照", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(merchantInfo.bankCardPicPath)) {
			Toast.makeText(this, "未选择银行卡正面照", Toast.LENGTH_LONG).show();
			return;
		}
		if (TextUtils.isEmpty(merchantInfo.handheldIdPicPath)) {
			Toast.makeText(this, "未选择手持身份证照", Toast.LENGTH_LONG).show();
			return;
		}
		
		// Only the paths are checked, not the bytes, which is why submitMerchant waits for the
		// reads to finish. The dialog is created here on the UI thread before the worker starts,
		// so submitMerchant's first dismiss finds it set.
		progressDialog = ProgressDialog.show(BindMerchantPhotoSelectActivity.this, "", "正在处理图像，请稍后...");
		// Any exception escaping submitMerchant is caught here and shown as a generic error
		// dialog, rather than ending the worker thread uncaught.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					submitMerchant();
				} catch(Exception ex) {
					BindMerchantPhotoSelectActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.showDialog("错误提示", "商户开通时报错!", R.drawable.icon_error, BindMerchantPhotoSelectActivity.this, dialogListener);
						}
					});							
				}
			}
		}) .start();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews runs after setContentView because it looks up views in this layout.
		setContentView(R.layout.activity_bind_merchant_photo_select);
		
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}

}
