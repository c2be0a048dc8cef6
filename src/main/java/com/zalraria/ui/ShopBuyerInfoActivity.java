/*
 * Shows the checkout page for the shop item held in ShopMainActivity.selectShopGoods, then turns
 * it into an order on the shop server. onCreate copies that item and injects the views; initView
 * then fills in the goods details and starts two background loads. One load fetches the wallet,
 * which shows the bonus balance and recomputes the amounts in calcAmount; the other fetches the
 * default receiving address into the static receivingAddress. The buy button needs that address,
 * confirms the amount due, posts an applyOrder request and opens ShopOrderInfoActivity with
 * request code 4097. When that screen returns, this activity finishes with RESULT_OK.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.ShopGoods;
import com.zalraria.model.ShopReceivingAddress;
import com.zalraria.model.Wallet;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.utils.ShareUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.utils.json.JsonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 买家信息
 * 
 */
public class ShopBuyerInfoActivity extends BaseActivity {

	/**
	 * Both request codes are 4098, and onActivityResult tests CHANGE_ADDRESS_REQUEST_CODE first,
	 * so any 4098 result reloads the default address.
	 */
	static final int APPLY_PAY_REQUEST_CODE = 4098;
	static final int CHANGE_ADDRESS_REQUEST_CODE = 4098;

	@ViewInject(R.id.text_goods_name)
	TextView textGoodsName;
	@ViewInject(R.id.text_actual_price)
	TextView textActualPrice;
	@ViewInject(R.id.text_count_price)
	TextView textCountPrice;
	@ViewInject(R.id.text_goods_num)
	TextView textGoodsNum;
	@ViewInject(R.id.text_pay_amount)
	TextView textPayAmount;
	@ViewInject(R.id.text_address)
	TextView textAddress;
	@ViewInject(R.id.text_tip)
	TextView text_tip;

	@ViewInject(R.id.text_empty_address)
	TextView textEmptyAddress;

	@ViewInject(R.id.text_linkman)
	TextView textLinkMan;

	@ViewInject(R.id.layout_address)
	RelativeLayout layoutAddress;

	@ViewInject(R.id.layout_pay_info)
	LinearLayout layoutPayInfo;

	@ViewInject(R.id.img_goods)
	ImageView imgGoods;

	@ViewInject(R.id.text_tel)
	TextView textTel;

	@ViewInject(R.id.radio_pay_bonus)
	RadioButton radioBonus;

	@ViewInject(R.id.rg_pay_type)
	RadioGroup rgPayType;

	@ViewInject(R.id.radio_cash_on_delivery)
	RadioButton radioCashOnDelivery;

	@ViewInject(R.id.radio_online_pay)
	RadioButton radioOnlinePay;

	@ViewInject(R.id.layout_online_pay_options)
	LinearLayout layoutOnlinePayOptions;

	@ViewInject(R.id.scrollView1)
	ScrollView scrollView;

	@ViewInject(R.id.check_balance)
	CheckBox checkBalance;

	@ViewInject(R.id.text_my_bonus)
	TextView textMyBonus;

	@ViewInject(R.id.text_pay_bonus)
	TextView textPayBonus;

	@ViewInject(R.id.view_pay_bonus_line)
	View viewPayBonusLine;

	// -----------------------------------------------------------------------------------
	public static ShopReceivingAddress receivingAddress = null;
	/**
	 * Set by the wallet callback in initView, even when loading fails, so it stays null until that
	 * callback runs.
	 */
	Wallet wallet = null;
	/**
	 * The smaller of the goods total and the wallet integral, set only by calcAmount once the
	 * wallet is known.
	 */
	float payIntegral = 0;
	float payBalance = 0;
	/**
	 * Shown in the confirm dialog and sent to the server as alsoNeedAmount; calcAmount sets it to
	 * the parsed total price.
	 */
	float payNeedAmount = 0;
	ShopGoods selectShopGoods;

	ShareUtils shareUtils = null;
	/**
	 * Static, so it is shared by every instance; initImagePath leaves it null after any exception.
	 */
	public static String shareImagePath;

	/**
	 * Builds the share image path under external storage when it is mounted, otherwise under the
	 * app's files directory, and writes the launcher icon there if no file exists yet.
	 */
	private void initImagePath() {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())
					&& Environment.getExternalStorageDirectory().exists()) {
				shareImagePath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/zalraria/";
				shareImagePath += getResources().getString(R.string.app_name)
						+ ".png";
			} else {
				shareImagePath = getApplication().getFilesDir()
						.getAbsolutePath()
						+ "/zalraria/";
				shareImagePath += getResources().getString(R.string.app_name)
						+ ".png";
			}
			// The icon is only written when the file is missing, so a file that already exists is
			// reused as it is.
			File file = new File(shareImagePath);
			if (!file.exists()) {
				file.createNewFile();
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.ic_launcher);
				FileOutputStream out = new FileOutputStream(file);
				// The bitmap is written as JPEG at quality 100 even though the file name ends in
				// .png.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// Any failure here, such as the zalraria directory being absent when createNewFile
			// runs, leaves no share path at all.
			shareImagePath = null;
		}
	}

	// -----------------------------------------------------------------------------------
	/**
	 * 返回
	 * 
	 * @param view
	 */
	@Event(R.id.title_left_button)
	private void onBackButtonClick(View view) {
		// Returning RESULT_CANCELED tells the caller that no order was placed.
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * 兑换按钮
	 * 
	 * @param view
	 */
	@Event(R.id.btn_buy)
	private void onBuyButtonClick(View view) {
		// The address comes only from getDefaultAddress, so ordering is blocked until a default
		// address has loaded at least once.
		if (receivingAddress == null) {
			Toast.makeText(this, "请选择收货地址", Toast.LENGTH_SHORT).show();
			return;
		}
		// Recomputes payNeedAmount so that the dialog shows the current total and not a stale
		// value.
		calcAmount();
		DialogUtils.confirmDialog(
				"温馨提示",
				String.format("需支付%.2f元，是否兑换？", payNeedAmount),
				this,
				new DialogUtils.DialogListener() {

					@Override
					public void onClick(int which) {
						// Only which == 1 places the order; any other choice closes the dialog and
						// changes nothing.
						if (which == 1) {
							// The shared goods object is filled in before the request, so the
							// order screen reads these fields later; the pay type is fixed at 2
							// and the integral at "0", whatever the radio group shows.
							selectShopGoods.setAlsoNeedAmount(payNeedAmount + "");
							selectShopGoods.setPayType(2);
							selectShopGoods.setUserName(receivingAddress.getLinkman());
							selectShopGoods.setTel(receivingAddress.getTel());
							selectShopGoods.setPostcode(receivingAddress.getPostCode());
							selectShopGoods.setAddress(receivingAddress.getAddress());
							selectShopGoods.setIntegral("0");
							DialogUtils.showProgressDialog(
									ShopBuyerInfoActivity.this, "正在创建订单，请稍后...");
							putAsyncTask(new AsyncTask<String, String, Boolean>() {

								// Kept as a field of the task so that the Runnable posted to the
								// UI thread can read the server's error text.
								String message;

								@Override
								protected Boolean doInBackground(
										String... params) {

									try {
										Map<String, String> requestParams = new HashMap<>();
										requestParams.put("cmd", "applyOrder");
										requestParams.put("addressId",
												receivingAddress.getId());
										requestParams.put("goodsId",
												selectShopGoods.getId());
										requestParams.put("goodsNumber",
												selectShopGoods.getGoodsNum()
														+ "");
										requestParams.put("price",
												selectShopGoods.getActualPrice()
														+ "");
										requestParams.put("totalPrice",
												selectShopGoods.getTotalPrice());
										requestParams.put("integral", "0");
										requestParams.put("balance", payBalance
												+ "");
										requestParams.put("alsoNeedAmount",
												payNeedAmount + "");
										requestParams.put("payType", "2");
										requestParams.put("merchantId",
												getApp().getUserInfo()
														.getMerchantNo());
										requestParams.put("merchantName",
												getApp().getUserInfo()
														.getMerchantName());
										String result = HttpUtils
												.httpPost(
														App.instance
																.getRequestUrl()
																.shopUrl(),
														requestParams);
										// The progress dialog is hidden as soon as the POST
										// returns, before the reply is parsed, so every outcome
										// below runs without it.
										DialogUtils.hideProgressDialog(ShopBuyerInfoActivity.this);
										if (result != null
												&& !result.equals("")) {
											try {
												JSONObject jsonObject = new JSONObject(
														result);
												boolean success = jsonObject
														.getBoolean("success");
												// On success the server's data.orderId is stored on
												// the goods, and the order screen opens with
												// isPaySuccess true; request code 4097 makes
												// onActivityResult finish this page when that screen
												// returns.
												if (success) {
													String orderId = jsonObject
															.getJSONObject("data")
															.getString(
																	"orderId");
													selectShopGoods.setOrderId(orderId);
													selectShopGoods
															.setCreateDate(new Date());
													Intent order = new Intent(
															ShopBuyerInfoActivity.this,
															ShopOrderInfoActivity.class);
													order.putExtra(
															"isPaySuccess", true);
													startActivityForResult(
															order,
															4097);
												} else {
													message = jsonObject
															.getString("message");
													// doInBackground runs off the main thread, so every
													// toast is posted through runOnUiThread.
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															Toast.makeText(
																	ShopBuyerInfoActivity.this,
																	message,
																	Toast.LENGTH_SHORT)
																	.show();
														}
													});
												}
											} catch (Exception e) {
												// A reply with a missing success, data or orderId
												// key, or one that is not JSON, ends up here.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														Toast.makeText(
																ShopBuyerInfoActivity.this,
																"创建订单失败，返回的信息有误!",
																Toast.LENGTH_SHORT)
																.show();
													}
												});
											}

										} else {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(
															ShopBuyerInfoActivity.this,
															"创建订单失败，请检测网络状态!",
															Toast.LENGTH_SHORT)
															.show();
												}
											});
										}
									} catch (Exception e) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(
														ShopBuyerInfoActivity.this,
														"创建订单失败，返回的信息有误!",
														Toast.LENGTH_SHORT)
														.show();
											}
										});
									}

									// Returns true on every path, so the result of the task says
									// nothing about whether the order was created.
									return true;
								}
							});
						}
					}
				});
	}

	/**
	 * 更换收货地址
	 * 
	 * @param view
	 */
	@Event(R.id.btn_change_address)
	private void onChangeAddresButtonClick(View view) {
		// The address list result comes back as 4098, which makes onActivityResult reload the
		// default address instead of reading the data that was returned.
		startActivityForResult(ShopAddressListActivity.class,
				CHANGE_ADDRESS_REQUEST_CODE);
	}

	/**
	 * 使用积分
	 * 
	 * @param view
	 */
	@Event(R.id.check_integral)
	private void onCheckIntegralClick(View view) {
		// Integral use is not read from the check box; calcAmount always takes the smaller of the
		// total and the wallet integral.
		calcAmount();
	}

	/**
	 * 使用余额
	 * 
	 * @param view
	 */
	@Event(R.id.check_balance)
	private void onCheckBalanceClick(View view) {
		calcAmount();
	}

	/**
	 * 收货付款
	 * 
	 * @param view
	 */
	@Event(R.id.radio_cash_on_delivery)
	private void onRadioCashOnDeliveryClick(View view) {
		// The animation is loaded and given a listener but is not started here, so choosing this
		// option has no visible effect.
		Animation animationOut = AnimationUtils.loadAnimation(this,
				R.anim.push_right_out);
		animationOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	/**
	 * 在线支付
	 * 
	 * @param view
	 */
	@Event(R.id.radio_online_pay)
	private void onRadioOnlinePayClick(View view) {
	}

	// ---------------------------------------------------------------------
	/**
	 * 金额计算
	 */
	public void calcAmount() {
		try {
			// If the total price fails to parse, the empty catch leaves payNeedAmount and
			// payIntegral as they were.
			float actualPrice = Float.parseFloat(selectShopGoods.getTotalPrice());
			// The amount due is always the full total, whatever payIntegral is, so 30 in the
			// example below.
			payNeedAmount = actualPrice;
			// Nothing else is recalculated until the wallet has been loaded.
			if (wallet != null) {
				float integral = Float.parseFloat(PayUtils
						.formatAmountFTY(wallet.getIntegral()));
				// For example, a total of 30 with a wallet integral that formats to 50 gives
				// payIntegral 30; with an integral of 12 it gives 12.
				if (actualPrice >= integral) {
					payIntegral = integral;
				} else {
					payIntegral = actualPrice;
				}
				// The label is updated only inside the wallet check, so before the wallet loads
				// only the field changes.
				textPayAmount.setText(String.format("需支付：%.2f元", payNeedAmount));
			}
		} catch (Exception e) {
		}

	}

	/**
	 * 获取默认地址
	 */
	public void getDefaultAddress() {
		// Shows the prompt first; it stays on screen if the request fails, because failures return
		// false without touching the view.
		textEmptyAddress.setText("请选择收货地址");
		putAsyncTask(new AsyncTask<String, String, Boolean>() {

			@Override
			protected Boolean doInBackground(String... params) {
				Map<String, String> requestParams = new HashMap<>();
				requestParams.put("cmd", "getDefaultAddress");
				requestParams.put("merchantId", getApp().getUserInfo().getMerchantNo());
				try {
					String result = HttpUtils.httpPost(App.instance
							.getRequestUrl().shopUrl(), requestParams);
					if (result != null && !result.equals("")) {
						JSONObject jsonObject = new JSONObject(result);
						boolean success = jsonObject.getBoolean("success");
						String message = jsonObject.getString("message");
						if (success) {
							// receivingAddress is replaced only on success, so a failed reload
							// keeps the previous address, and ordering can still go ahead with it.
							receivingAddress = JsonUtil.fromJson(
									jsonObject.getJSONObject("data"),
									ShopReceivingAddress.class);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Reuses the empty-address label to show the linkman and the
									// address, separated by four spaces.
									textEmptyAddress.setText(receivingAddress
											.getLinkman()
											+ "    "
											+ receivingAddress.getAddress());
								}
							});
							return true;
						}
					}
				} catch (Exception e) {
				}
				return false;
			}
		});
	}

	// -----------------------------------------------------------------------------------
	public int getPayType() {
		// Maps the checked radio button to a code: online pay gives 0, bonus gives 1's neighbour
		// 2, and any other case gives 1, including -1 when nothing is checked.
		int checkId = rgPayType.getCheckedRadioButtonId();
		int payType;
		if (checkId == R.id.radio_online_pay) {
			payType = 0;
		} else if (checkId == R.id.radio_pay_bonus) {
			payType = 2;
		} else {
			payType = 1;
		}
		return payType;
	}

	@Override
	protected void initView() {
		super.initView();
		// Pages that fail the login and config check finish at once, before any view is filled in.
		if(!isLoginAndLoadConfig()){
			finish();
			return;
		}
		
		textGoodsName.setText(selectShopGoods.getName());
		textActualPrice.setText("￥" + selectShopGoods.getActualPrice());
		textGoodsNum.setText("数量：" + selectShopGoods.getGoodsNum());
		textCountPrice.setText("￥" + selectShopGoods.getTotalPrice());
		x.image().bind(imgGoods, selectShopGoods.getImageUrl());
		text_tip.setText(getApp().getMsg());

		// The pay section stays hidden until the wallet loads successfully.
		layoutPayInfo.setVisibility(View.GONE);

		// A missing or unparsable freight bonus counts as 0, so the option then reads " 包邮：0".
		final int freightBonus = NumericUtils.parseInt(selectShopGoods.getFreightBonus(), 0);
		radioBonus.setText(" 包邮：" + freightBonus);

		final int shopBonus = NumericUtils.parseInt(selectShopGoods.getBonus(), 0);
		// With a goods bonus of 0 or less, the deduction line and its divider are both hidden.
		if (shopBonus > 0) {
			String message = String.format("扣除余额：%d", shopBonus);
			textPayBonus.setText(message);
		} else {
			textPayBonus.setVisibility(View.GONE);
			viewPayBonusLine.setVisibility(View.GONE);
		}

		UserUtils.getWalletInfo(this, new UserUtils.GetWalletListener() {

			@Override
			public void finish(boolean success, final Wallet wallet) {
				// Stored even on failure. calcAmount sets only the amount due while this is null.
				ShopBuyerInfoActivity.this.wallet = wallet;
				if (success) {
					layoutPayInfo.setVisibility(View.VISIBLE);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int bouns = NumericUtils.parseInt(wallet.getBonus(), 0);
							// The bonus option needs enough for freight plus goods bonus; for
							// example, freight 10 and bonus 5 against a balance of 12 gives 12 <
							// 15, so the option is disabled and the text turns red.
							if (bouns < (freightBonus+shopBonus)) {
								textMyBonus.setText("余额不足");
								radioBonus.setEnabled(false);
								textMyBonus.setTextColor(getResources().getColor(R.color.red));
							} else {
								textMyBonus.setText("我的余额：" + bouns);
								textMyBonus.setTextColor(getResources().getColor(R.color.black));
							}
						}
					});
					// Runs after the wallet field has been set, so calcAmount can now compute
					// payIntegral and update the label.
					calcAmount();
				} else {
					Toast.makeText(ShopBuyerInfoActivity.this, "获取钱包失败，请检查网络",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		// The address load starts at the same time as the wallet load, and the two may finish in
		// either order.
		getDefaultAddress();
		shareUtils = new ShareUtils(ShopBuyerInfoActivity.this);
	}

	// -----------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, final int resultCode,
			Intent data) {
		// 4097 is the order screen started after an order is created, so its return ends checkout
		// with RESULT_OK whatever it reported.
		if (requestCode == 4097) {
			setResult(RESULT_OK);
			finish();
		} else if (requestCode == CHANGE_ADDRESS_REQUEST_CODE) {
			getDefaultAddress();
		} else {
			if (requestCode == APPLY_PAY_REQUEST_CODE) {
				Intent payIntent = new Intent(ShopBuyerInfoActivity.this,
						ShopOrderInfoActivity.class);
				if (resultCode == RESULT_OK) {
					payIntent.putExtra("isPaySuccess", true);
				} else {
					payIntent.putExtra("isPaySuccess", false);
				}
				// Stamps the pay time on the shared goods before the order screen shows it.
				selectShopGoods.setPayDate(new Date());
				startActivityForResult(payIntent, 4097);
			}
			// super.onActivityResult is reached only on this last branch; the 4097 and 4098 paths
			// skip it.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a chosen item there is nothing to buy, so the activity closes before any layout
		// is set.
		if (ShopMainActivity.selectShopGoods == null) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			selectShopGoods = ShopMainActivity.selectShopGoods;
			// The layout must be set and injected before initView, because initView uses the
			// injected views and selectShopGoods.
			setContentView(R.layout.activity_shop_buyer_info);
			x.view().inject(this);
			initView();
		}
	}
}
