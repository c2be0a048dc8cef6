/*
 * Runs the last step of merchant binding. It gathers four photos: the ID front and back, a bank
 * card and a hand-held ID. It also fills the slots from server URLs and records the local paths in
 * the app's shared MerchantInfo. Photo choices reach that object through selectedPicPath. upload
 * checks that all four paths are set and then runs regMerc on a worker thread, which posts the
 * merchant's text fields and photos as one request. onCreate must inject views before initView,
 * because initView wires listeners to those injected fields.
 */
package com.zalraria.ui;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.base.BasePhotoActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.UserUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.view.annotation.ViewInject;

@SuppressWarnings("unused")
public class BindMerchantInfoStep4Activity extends BasePhotoActivity {

	/**
	 * These view fields are filled by xUtils injection in onCreate and stay null until that call.
	 */
	@ViewInject(R.id.img_id_card_a)
	private ImageButton imgIdCardA;
	@ViewInject(R.id.img_id_card_b)
	private ImageButton imgIdCardB;
	@ViewInject(R.id.img_card_a)
	private ImageButton imgCardA;
	@ViewInject(R.id.img_hand_held_id)
	private ImageButton imgHandheldId;

	@ViewInject(R.id.layout_photo_tip)
	private RelativeLayout layoutPhotoTip;
	@ViewInject(R.id.tv_photo_help)
	private TextView tvPhotoHelp;

	@ViewInject(R.id.btn_upload)
	private Button btnUpload;

	@ViewInject(R.id.txt_bank_card_group_info)
	private TextView tvBankCardGroupInfo;

	/**
	 * Holds the text fields from the earlier steps and the local photo paths; callbacks and
	 * selectedPicPath write paths directly into this object, and regMerc reads them back.
	 */
	MerchantInfo merchantInfo;
	/**
	 * Set to false each time initView runs and to true in onDestroy.
	 */
	private boolean isQuit = false;

    /**
     * A do-nothing listener, so each error dialog simply closes with no follow-up action.
     */
    private DialogUtils.DialogListener dialogListener = clickIndex -> {};

	/**
	 * One listener for every clickable view, which dispatches on the view id.
	 */
	private View.OnClickListener mlistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.icon_back: {
				setResult(Activity.RESULT_CANCELED);
				finish();
				break;
			}
			// Tapping the tip overlay hides it and only then starts photo selection for the
			// hand-held slot, so that slot takes two taps.
			case R.id.layout_photo_tip: {
				layoutPhotoTip.setVisibility(View.GONE);
				getPhoto(imgHandheldId);
				break;
			}
			case R.id.btn_upload: {
				upload();
				break;
			}
			// The hand-held button does not pick a photo itself; it first shows the tip overlay.
			case R.id.img_hand_held_id: {
				layoutPhotoTip.setVisibility(View.VISIBLE);
				break;
			}
			case R.id.tv_photo_help: {
				WebBrowserActivity.showWebActivity(
						BindMerchantInfoStep4Activity.this, "拍照指南", App.instance
								.getRequestUrl().helpPhotoGraphUrl());
				break;
			}
			// The three photo buttons fall through to default, where the cast to ImageButton holds
			// because these ids are ImageButtons.
			case R.id.img_card_a:
			case R.id.img_id_card_a:
			case R.id.img_id_card_b:
			default: {
				getPhoto((ImageButton) v);
				break;
			}
			}
		}

	};

	@Override
	protected void initView() {

		super.initView();
		// Finishing and returning here means no listeners are attached and no images are loaded
		// for a user who is not logged in.
		if (!isLoginAndLoadConfig()) {
			finish();
			return;
		}

		merchantInfo = getApp().getMerchantInfo();
		// Without app-level merchant data this step cannot proceed, so it cancels; the new object
		// only keeps the field non-null while the activity closes.
		if (merchantInfo == null) {
			merchantInfo = new MerchantInfo();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		
		findViewById(R.id.icon_back).setOnClickListener(mlistener);		
		imgIdCardA.setOnClickListener(mlistener);
		imgIdCardB.setOnClickListener(mlistener);
		imgCardA.setOnClickListener(mlistener);
		imgHandheldId.setOnClickListener(mlistener);
		btnUpload.setOnClickListener(mlistener);

		layoutPhotoTip.setOnClickListener(mlistener);
		tvPhotoHelp.setOnClickListener(mlistener);

		isQuit = false;

		// Shared by all four downloads, these options decode at most 480x480 and skip the memory
		// cache.
		org.xutils.image.ImageOptions requestOptions = new org.xutils.image.ImageOptions.Builder().setSize(480, 480).setUseMemCache(false).build();

		// Each slot works the same way: with a server URL and no local path, the image is
		// downloaded to a file; with a local path already set, that path is shown. When the URL is
		// null, the slot is left untouched even if a local path exists.
		if (merchantInfo.resType02Url != null) {
			if (merchantInfo.identityPicAPath == null) {
                org.xutils.x.image().loadFile(merchantInfo.resType02Url, requestOptions, new Callback.CacheCallback<File>() {
                    @Override
                    public void onCancelled(Callback.CancelledException cancelledException) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // On a failed download the slot keeps no path, so upload will stop at this
                        // photo until the user picks one.
                        imgIdCardA.setImageResource(R.id.img_id_card_a);
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public boolean onCache(File file) {
                        return false;
                    }

                    @Override
                    public void onSuccess(File file) {
                        // The path is stored before binding, so upload accepts the downloaded
                        // photo even if the user never taps this slot.
                        merchantInfo.identityPicAPath = file.getAbsolutePath();
                        org.xutils.x.image().bind(imgIdCardA, file.getAbsolutePath());
                    }
                });
			} else {
				setCurImage(imgIdCardA, merchantInfo.identityPicAPath);
			}
		}

		if (merchantInfo.resType03Url != null) {
			if (merchantInfo.identityPicBPath == null) {
                org.xutils.x.image().loadFile(merchantInfo.resType03Url, requestOptions, new Callback.CacheCallback<File>() {
                    @Override
                    public void onCancelled(Callback.CancelledException cancelledException) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        imgIdCardB.setImageResource(R.id.img_id_card_b);
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public boolean onCache(File file) {
                        return false;
                    }

                    @Override
                    public void onSuccess(File file) {
                        merchantInfo.identityPicBPath = file.getAbsolutePath();
                        org.xutils.x.image().bind(imgIdCardB, file.getAbsolutePath());
                    }
                });
			} else {
				setCurImage(imgIdCardB, merchantInfo.identityPicBPath);

			}

		}

		if (merchantInfo.resType04Url != null) {
			if (merchantInfo.bankCardPicPath == null) {
                org.xutils.x.image().loadFile(merchantInfo.resType04Url, requestOptions, new Callback.CacheCallback<File>() {
                    @Override
                    public void onCancelled(Callback.CancelledException cancelledException) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        imgCardA.setImageResource(R.id.img_card_a);
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public boolean onCache(File file) {
                        return false;
                    }

                    @Override
                    public void onSuccess(File file) {
                        merchantInfo.bankCardPicPath = file.getAbsolutePath();
                        org.xutils.x.image().bind(imgCardA, file.getAbsolutePath());
                    }
                });
			} else {
				setCurImage(imgCardA, merchantInfo.bankCardPicPath);
			}

		}

		if (merchantInfo.resType01Url != null) {
			if (merchantInfo.handheldIdPicPath == null) {
                org.xutils.x.image().loadFile(merchantInfo.resType01Url, requestOptions, new Callback.CacheCallback<File>() {
                    @Override
                    public void onCancelled(Callback.CancelledException cancelledException) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        imgHandheldId.setImageResource(R.id.img_hand_held_id);
                    }

                    @Override
                    public void onFinished() {
                    }

                    @Override
                    public boolean onCache(File file) {
                        return false;
                    }

                    @Override
                    public void onSuccess(File file) {
                        merchantInfo.handheldIdPicPath = file.getAbsolutePath();
                        org.xutils.x.image().bind(imgHandheldId, file.getAbsolutePath());
                    }
                });
			} else {
				setCurImage(imgHandheldId, merchantInfo.handheldIdPicPath);
			}

		}

		// Appends the account number to whatever the label already shows, so each run of initView
		// adds it again.
		tvBankCardGroupInfo.setText(tvBankCardGroupInfo.getText() + " " + merchantInfo.accNo);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_merchant_info_step4);
        org.xutils.x.view().inject(this);
		// The runtime camera permission is only requested on API 23 and up.
		if (canMakeSmores()) {
			CheckPermission();// 6.0才用
		}
		// Must follow inject, since initView dereferences the injected fields.
		initView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		isQuit = true;
		super.onDestroy();
	}

	/**
	 * Called from the worker thread started in upload; HttpUtils.post blocks, and any UI work
	 * after it is posted with runOnUiThread.
	 */
	public void regMerc() {
		String webappUrl = App.instance.getRequestUrl().webappUrl();

		DialogUtils.showProgressDialog(this, "正在上传商户信息，请稍后...");

		String merchantName = merchantInfo.merchantName;
		String orgId = merchantInfo.organId;
		String userName = merchantInfo.userName;
		String identityNo = merchantInfo.IdNo;
		String bankName = merchantInfo.bankName;
		// Concatenating with an empty string gives the text form of the value; a null field
		// becomes the four characters "null" rather than an empty parameter.
		String bankCode = (merchantInfo.bankCode + "");
		String accNo = merchantInfo.accNo;
		String accName = merchantInfo.accName;
		String addr = merchantInfo.address;
		String cityCode = (merchantInfo.cityCode + "");
		String tel = getApp().getUserInfo().getTel();
		String branchCode = merchantInfo.bankBranchCode;
		String branchName = merchantInfo.bankBranch;
		String bankCityCode = (merchantInfo.bankCityCode + "");

		String creditCardNo = merchantInfo.creditCardNo;
        String creditCardReservedTel = (merchantInfo.creditCardReservedTel + "");

		String isManualAudit = merchantInfo.isManualAudit;

		// Multipart file parts, keyed by the field names sent to the server, built from the four
		// paths that upload already checked.
		Map<String, File> file = new HashMap<String, File>();
		file.put("identityPicA", new File(merchantInfo.identityPicAPath));
		file.put("identityPicB", new File(merchantInfo.identityPicBPath));

		file.put("bankPicA", new File(merchantInfo.bankCardPicPath));
		file.put("handheldIdPic", new File(merchantInfo.handheldIdPicPath));

		// A fifth photo is added only when isManualAudit equals "1"; isManualAudit must be
		// non-null here, because equals is called on it.
		if (isManualAudit.equals("1")) {
			file.put("identityAndCardPic", new File(merchantInfo.identityAndCardPicPath));
		}

		Map<String, String> params = new HashMap<>();
		params.put("cmd", "regMerchant");
		params.put("userName", userName);
		params.put("merchantName", merchantName);
		params.put("organId", orgId);
		params.put("identityNo", identityNo);
		params.put("bankName", bankName);
		params.put("bankCode", bankCode);
		params.put("branchCode", branchCode);
		params.put("branchName", branchName);
		params.put("accName", accName);
		params.put("accNo", accNo);
		params.put("addr", addr);
		params.put("cityCode", cityCode);
		params.put("bankCityCode", bankCityCode);
		params.put("tel", tel);
		params.put("creditCardNo", creditCardNo);
		params.put("creditCardReservedTel", creditCardReservedTel);
		params.put("isManualAudit", isManualAudit);
		// This is a blocking network call, which is why the method must not run on the UI thread.
		String reponse = HttpUtils.post(webappUrl, params, file);

		// The progress dialog shown above is hidden whatever the outcome, before the response is
		// examined.
		DialogUtils.hideProgressDialog(this);

		// A null response is reported as a network problem. A body that is not JSON, or that lacks
		// "success" or "message", throws and falls to the catch below.
		if (reponse != null) {// reponse不为空
			try {
				JSONObject result = new JSONObject(reponse);
				boolean success = result.getBoolean("success");
				final String message = result.getString("message");
				if (success) {
					// The result is set before finish so the launching activity receives
					// RESULT_OK; the server's message is toasted and the user status refreshed on
					// the UI thread.
					setResult(Activity.RESULT_OK);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(BindMerchantInfoStep4Activity.this,
									message, Toast.LENGTH_SHORT).show();
							UserUtils
									.refreshUserStatus(getApp().getMainActivity(), null);
						}
					});
					finish();
					// After success, the remaining binding-step activities are also removed
					// through the app.
					App.instance.removeBindmerchantActivity();
				} else {
					// On a reported failure the server's own message is shown, and the activity
					// stays open so the user can retry.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogUtils.alertDialog("错误提示", message,
                                    DialogUtils.ICON_ERROR, BindMerchantInfoStep4Activity.this,
									dialogListener);
						}
					});

				}
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						DialogUtils.alertDialog("错误提示", "商户绑定失败，请重新调用\"重置终端信息\"!",
                                DialogUtils.ICON_ERROR, BindMerchantInfoStep4Activity.this,
								dialogListener);
					}
				});

			}

		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					DialogUtils.alertDialog("错误提示", "商户绑定失败，请检测网络状态!",
                            DialogUtils.ICON_ERROR, BindMerchantInfoStep4Activity.this,
							dialogListener);
				}
			});

		}

	}

    /**
     * Records the path chosen for a photo button in the matching MerchantInfo field; any other
     * button id is ignored, and a null path clears the slot for validation.
     */
    @Override
    public void selectedPicPath(ImageButton iBtn, String identityPicAPath) {
        switch (iBtn.getId()) {
            case R.id.img_id_card_a:
                merchantInfo.identityPicAPath = identityPicAPath;
                break;
            case R.id.img_id_card_b:
                merchantInfo.identityPicBPath = identityPicAPath;
                break;
            case R.id.img_card_a:
                merchantInfo.bankCardPicPath = identityPicAPath;
                break;
            case R.id.img_hand_held_id:
                merchantInfo.handheldIdPicPath = identityPicAPath;
                break;
            default:
                break;
        }
    }

	private boolean canMakeSmores() {

		// SDK levels above 22 (Android 6.0, API 23 and later) use runtime permissions.
		return (Build.VERSION.SDK_INT > 22);

	}

	public void CheckPermission() {
		// The request is made only if the camera permission is not already granted; the answer
		// comes back through onRequestPermissionsResult with CAMERA_REQUEST_CODE.
		int hasCameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
		if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(
					new String[] { Manifest.permission.CAMERA },
					CAMERA_REQUEST_CODE
			);
		}
	}

	private void doNext(int requestCode, int[] grantResults) {
		if (requestCode == CAMERA_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {

			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The base class handles the result first, and then the request code is matched here.
		doNext(requestCode, grantResults);
	}

	/**
	 * Ties the camera request in CheckPermission to its result in doNext.
	 */
	public static final int CAMERA_REQUEST_CODE = 1001;

	/**
	 * Checks the four paths in a fixed order and toasts only the first one that is missing. For
	 * example, with the ID front set and the back empty, only the back-photo message appears.
	 */
	public void upload() {
		if (TextUtils.isEmpty(merchantInfo.identityPicAPath)) {
			Toast.makeText(BindMerchantInfoStep4Activity.this, "未选择身份证件正面照", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(merchantInfo.identityPicBPath)) {
			Toast.makeText(BindMerchantInfoStep4Activity.this, "未选择身份证件反面照", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(merchantInfo.bankCardPicPath)) {
			Toast.makeText(BindMerchantInfoStep4Activity.this, "未选择银行卡正面照", Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(merchantInfo.handheldIdPicPath)) {
			Toast.makeText(BindMerchantInfoStep4Activity.this, "未选择手持身份证照", Toast.LENGTH_LONG).show();
		} else {
			// This dialog covers the start of the worker thread, and regMerc then shows its own
			// upload message.
			DialogUtils.showProgressDialog(BindMerchantInfoStep4Activity.this, "正在处理图像，请稍后...");
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						regMerc();
					} catch (Exception e) {
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogUtils.hideProgressDialog(BindMerchantInfoStep4Activity.this);
								DialogUtils.alertDialog("错误提示", "商户开通时报错!", DialogUtils.ICON_ERROR, BindMerchantInfoStep4Activity.this,
										dialogListener);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Builds a timestamped JPEG path under zalraria/photo/ on external storage, creating the folder
	 * when needed. The name has second resolution, so two calls within the same second return the
	 * same path.
	 */
	public String buildFileName() {
		Date now = new Date();

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");

		// Built on the legacy external storage root, so writing there depends on external-storage
		// access on the device.
		String picDir = Environment.getExternalStorageDirectory() + "/";
		String picName = picDir + "zalraria/photo/";
		File picDirFile = new File(picName);
		// mkdirs creates any missing parent folders and leaves an existing folder as it is.
		picDirFile.mkdirs();
		// The pattern gives fourteen digits: year, month, day, hour, minute and second. A picture
		// taken at 09:05:03 ends in 090503.jpg.
		picName = picName + formatter.format(now) + ".jpg";
		return picName;
	}

}
