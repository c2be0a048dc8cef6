/*
 * Confirmation screen shown before a payment: it shows the amount and, for the two POS rate types,
 * the rate, then waits for a device location before enabling the OK button. The location listener
 * stores the fix on the application object, posts it to locHander to draw a marker and address
 * bubble on the map, and enables OK through getLastTransDetail and confirm. Pressing OK runs
 * okButtonRun, which refuses to go on without a usable location and otherwise routes by payType to
 * a card consume transaction, the online gateway screen, WeChat or Alipay payment, or a quick-pay
 * transaction. The map view gets the activity's pause, resume and destroy calls forwarded to it.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;
import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.model.PayType;
import com.zalraria.trades.ConsumeTrans;
import com.zalraria.trades.QuickPayTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.UserUtils;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 交易确认页面
 * 
 */
public class TradeConfirmActivity extends BaseActivity {
	public static final int REQUEST_CODE_TRADE_CONFIRM = 0x1002;
	/**
	 * Intent extra key for the int pay type read in initView; a missing extra gives 0.
	 */
	public static final String KEY_PAY_TYPE = "payType";
	@ViewInject(R.id.text_amount)
	private TextView textAmount;

	@ViewInject(R.id.layout_rate)
	private LinearLayout layoutRate;

	@ViewInject(R.id.text_rate)
	private TextView textRate;

	@ViewInject(R.id.text_tip)
	private TextView textTip;

	@ViewInject(R.id.btn_cancel)
	private Button btnCancel;

	@ViewInject(R.id.btn_ok)
	private Button btnOk;

	@ViewInject(R.id.view_map)
	private MapView viewMap;

	@ViewInject(R.id.view_rate_line)
	private View viewRateLine;

	@ViewInject(R.id.text_group_tip)
	private TextView textGroupTip;

	@ViewInject(R.id.layout_group_tip)
	private LinearLayout layoutGroupTip;

	/**
	 * Created in initView; its listener stops it after the first location, and onDestroy stops it
	 * again.
	 */
	private BaiduLocationService baiduLocationService;

	/**
	 * Map controller taken from viewMap in initView; locHander uses it to center the map and add
	 * the marker and bubble.
	 */
	private BaiduMap mBaiduMap;

	// 支付方式
	int payType = 0;
	/**
	 * Amount string from the intent's lower-case amount extra, passed unchanged to every payment
	 * path; it is null when the extra is missing.
	 */
	String amount = "";
	/**
	 * Card number from the card_No extra, sent only with the QUICKPAY transaction.
	 */
	String cardNo = "";

	/**
	 * Both the back button and the title's left area cancel with RESULT_CANCELED.
	 */
	@Event(value = { R.id.btn_back, R.id.title_left_layout })
	private void onBackButtonClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Event(R.id.btn_ok)
	private void onOkButtonClick(View view) {
		okButtonRun.run();
	}

	/**
	 * Checks the location, sets RESULT_OK before any routing, then posts the pay-type dispatch to
	 * the UI thread; a payType matching none of the branches leaves the screen open with RESULT_OK
	 * already set.
	 */
	Runnable okButtonRun = new Runnable() {
		@Override
		public void run() {
			// A location with no address, or with a latitude or longitude of exactly 0, counts as
			// unavailable: a fix at latitude 0 gets the toast and the user stays on this screen.
			if (getApp().getLocation() == null
					|| getApp().getLocation().getAddrStr() == null
					|| getApp().getLocation().getLongitude() == 0
					|| getApp().getLocation().getLatitude() == 0) {
				Toast.makeText(TradeConfirmActivity.this, "当前获取不到经纬度信息，请确保网络是否正常",
						Toast.LENGTH_LONG).show();
				return;
			}
			setResult(RESULT_OK);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The three POS types share one path: the screen finishes first, then a
					// ConsumeTrans starts with the amount and, for POS078 or POS125, a rate string
					// of 0.78 or 1.25; plain POS sends no rate.
					if (payType == PayType.POS.getIntValue() || payType == PayType.POS078.getIntValue() || payType == PayType.POS125.getIntValue()) {
						finish();
						Bundle bundle = new Bundle();
						bundle.putString("amount", amount);
						
						if (payType == PayType.POS078.getIntValue()) {
							bundle.putString("rate", "0.78");
						}else if (payType == PayType.POS125.getIntValue()) {
							bundle.putString("rate", "1.25");
						}
						
						TradeProcess tp = TradeProcess.instance;
						// When TradeProcess.instance is null no transaction starts, though the
						// screen has already finished.
						if (tp != null) {
							tp.start(ConsumeTrans.class, bundle, true,
									new TransHandlerListener() {
										@Override
										public void onTransSucceed() {

										}

										@Override
										public void onTransFailed() {

										}

									});
						}

					} else if (payType == PayType.ONLINE.getIntValue()) {
						// 跳转到网关支付第一步页面
						Intent intent = new Intent(TradeConfirmActivity.this,
								OnlinePayStep1Activity.class);
						// The amount goes out under the upper-case AMOUNT key, while this screen
						// itself reads the lower-case amount extra.
						intent.putExtra("AMOUNT", amount);
						startActivity(intent);

						finish();
					}

					else if (payType == PayType.WEIXIN.getIntValue()) {
						// The result listener re-posts to the UI thread before touching views;
						// success opens WeiXinPayActivity with the pay type and amount, failure
						// shows the returned message as a toast, and this screen stays open in
						// both cases.
						WeiXinPayActivity.weixinPay(
								TradeConfirmActivity.this, amount,
								new WeiXinPayActivity.WeiXinPayResultListener() {
									@Override
									public void payResult(final boolean isOk,
											final String msg) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (isOk) {
													Intent returnIntent = new Intent(
															TradeConfirmActivity.this,
															WeiXinPayActivity.class);
													returnIntent.putExtra(
															WeiXinPayActivity.KEY_PAY_TYPE,
															payType);
													returnIntent.putExtra(
															"AMOUNT", amount);
													startActivity(returnIntent);
												} else {
													Toast.makeText(
															TradeConfirmActivity.this,
															msg,
															Toast.LENGTH_LONG)
															.show();

												}
											}
										});
									}
								});

					} else if (payType == PayType.ALIPAY.getIntValue()) {
						// Alipay uses the same listener type and the same success and failure
						// handling as WeChat, so the pay type extra passed along carries ALIPAY's
						// value.
						WeiXinPayActivity.alipayPay(
								TradeConfirmActivity.this, amount,
								new WeiXinPayActivity.WeiXinPayResultListener() {
									@Override
									public void payResult(final boolean isOk,
											final String msg) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (isOk) {
													Intent returnIntent = new Intent(
															TradeConfirmActivity.this,
															WeiXinPayActivity.class);
													returnIntent.putExtra(
															WeiXinPayActivity.KEY_PAY_TYPE,
															payType);
													returnIntent.putExtra(
															"AMOUNT", amount);
													startActivity(returnIntent);
												} else {
													Toast.makeText(
															TradeConfirmActivity.this,
															msg,
															Toast.LENGTH_LONG)
															.show();

												}
											}
										});
									}
								});

					} else if (payType == PayType.QUICKPAY.getIntValue()) {
						// Quick pay sends the amount and card number under amount and card_No to a
						// QuickPayTrans; nothing happens when TradeProcess.instance is null.
						TradeProcess tp = TradeProcess.instance;
						if (tp != null) {
							Bundle bundle = new Bundle();
							bundle.putString("amount",
									amount);
							bundle.putString("card_No",
									cardNo);
							tp.start(QuickPayTrans.class, bundle, true,
									new TransHandlerListener() {
										// Success and failure only install a listener on the
										// shared TradeProcessDialog; the result code is set and
										// the screen finishes when the user clicks that dialog,
										// RESULT_OK after success and RESULT_CANCELED after
										// failure.
										@Override
										public void onTransSucceed() {
											TradeProcessDialog
													.getInstance()
													.setDialogListener(
															new DialogUtils.DialogListener() {
																@Override
																public void onClick(
																		int position) {
																	setResult(RESULT_OK);
																	finish();
																}

															});
										}

										@Override
										public void onTransFailed() {
											TradeProcessDialog
													.getInstance()
													.setDialogListener(
															new DialogUtils.DialogListener() {
																@Override
																public void onClick(
																		int position) {
																	setResult(RESULT_CANCELED);
																	finish();
																}

															});
										}
									});

						}
					}
				}
			});
		}
	};

	/**
	 * Runs from onCreate after injection, so the injected fields are set; finish only schedules
	 * closing, so without login and config the rest of this setup still runs.
	 */
	@Override
	protected void initView() {
		super.initView();

		if (!isLoginAndLoadConfig()) {
			finish();
		}

		payType = getIntent().getIntExtra(KEY_PAY_TYPE, 0);
		amount = getIntent().getStringExtra("amount");
		cardNo = getIntent().getStringExtra("card_No");

		// OK stays disabled until a location arrives and confirm enables it; cancel stays hidden
		// unless checkFundPool's prompt shows it.
		btnCancel.setVisibility(View.GONE);
		btnOk.setEnabled(false);

		textAmount.setText(amount + "元");

		// Only POS078 and POS125 show the rate row; for any other type the row and its divider
		// line are hidden.
		if (payType == PayType.POS078.getIntValue()) {
			textRate.setText("0.78%");
		} else if (payType == PayType.POS125.getIntValue()) {
			textRate.setText("1.25%");
		} else {
			viewRateLine.setVisibility(View.GONE);
			layoutRate.setVisibility(View.GONE);
		}

		// 地图
		View child = viewMap.getChildAt(1);
		// Hides the map's second child when it is an image or zoom control widget.
		if (child != null
				&& (child instanceof ImageView || child instanceof ZoomControls)) {
			child.setVisibility(View.INVISIBLE);
		}
		viewMap.showZoomControls(false);
		viewMap.showScaleControl(false);
		// The map stays invisible until locHander has a location to center on and draw.
		viewMap.setVisibility(View.INVISIBLE);
		mBaiduMap = viewMap.getMap();
		// With gestures off and zoom fixed at 16, the map is a static view of the trade location.
		mBaiduMap.getUiSettings().setAllGesturesEnabled(false); // 禁止手势
		mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(16.0f));

		// The listener stores the location on the application object, which okButtonRun later
		// checks, hands it to locHander for drawing, enables OK through getLastTransDetail, then
		// stops the service after this first fix.
		baiduLocationService = new BaiduLocationService(TradeConfirmActivity.this,
				new BaiduLocationService.GetLocationListener() {

					@Override
					public void onReceiveLocation(BDLocation location) {
						getApp().setLocation(location);

						Message msg = locHander.obtainMessage();
						Bundle b = new Bundle();
						b.putParcelable("loc",
								TradeConfirmActivity.this.getApp().getLocation());
						msg.setData(b);
						locHander.sendMessage(msg);
						getLastTransDetail();
						baiduLocationService.onDestroy();
					}
				});
	}

	/**
	 * Created during field initialisation on the main thread, so it uses the main looper and map
	 * drawing runs on the UI thread whatever thread the listener ran on.
	 */
	private Handler locHander = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				BDLocation location = msg.getData().getParcelable("loc");
				msg.getData().getInt("iscalculate");
				if (location != null) {
					// 添加定位图层
					LatLng latLng = new LatLng(location.getLatitude(),
							location.getLongitude());

					mBaiduMap.setMapStatus(MapStatusUpdateFactory
							.newLatLng(latLng));
					Button button = new Button(getApplicationContext());
					// The bubble's address text comes from the application's stored location,
					// shown under a red warning that the trade location is locked.
					String addr = getApp().getLocation().getAddrStr() + "附近";
					button.setTextSize(14f);
					button.setPadding(5, 5, 5, 5);
					button.setTextColor(Color.BLACK);
					button.setText(Html
							.fromHtml("<font color='red'><b>交易地点被锁定，请确保交易安全</b></font><br/><font color='black'>"
									+ addr + "</font>"));
					button.setBackgroundResource(R.drawable.bg_card_bottom_right_selector2);
					InfoWindow mInfoWindow = new InfoWindow(button, latLng, -47);
					mBaiduMap.showInfoWindow(mInfoWindow);
					BitmapDescriptor bd = BitmapDescriptorFactory
							.fromResource(R.drawable.icon_gcoding);
					MarkerOptions options = new MarkerOptions().position(
							latLng).icon(bd);
					mBaiduMap.addOverlay(options);
					// The map becomes visible only here, so a null location or any exception while
					// drawing keeps it hidden.
					viewMap.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}

		}
	};

	/**
	 * Fetches nothing: it only enables the OK button through confirm.
	 */
	private void getLastTransDetail() {
		// 直接确定
		confirm();
	}

	/**
	 * When the fund-pool warning control flag is set, asks UserUtils whether today's D+0 pool can
	 * cover the amount; yes enables OK through confirm, no turns the screen into a
	 * continue-or-cancel prompt warning of T+1 settlement. Without the flag it goes straight to
	 * confirm.
	 */
	private void checkFundPool() {
		// 检查当前是否D+0不能立即到账
		if (UserUtils.checkControlFlag(this,
				Constants.ControlBitmap.FUND_POOL_WARNING)) {
			textTip.setText("正在检测资金池");
			UserUtils.checkFundPool(this, amount,
					new UserUtils.CheckFundPoolListener() {
						@Override
						public void finish(boolean isOk, String msg) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isOk) {
										confirm();
									} else {
										textTip.setText("今日D+0资金池额度已用完，当前交易可能无法立即到账，此交易将默认为T+1结算，是否继续？");
										btnCancel.setText("取消交易");
										btnCancel.setVisibility(View.VISIBLE);
										btnOk.setText("继续交易");
										btnOk.setEnabled(true);
									}
								}
							});
						}
					});
		} else {
			confirm();
		}
	}

	/**
	 * Posts to the UI thread so callers on any thread can use it; it hides the group tip and
	 * enables OK labelled as continue.
	 */
	private void confirm() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				textGroupTip.setVisibility(View.GONE);
				layoutGroupTip.setVisibility(View.GONE);
				btnOk.setText("继续交易");
				btnOk.setEnabled(true);
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and injection must come before initView, which reads the injected views.
		setContentView(R.layout.activity_trade_confirm);
		x.view().inject(this);

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Any exception from stopping the location service, which the listener may already have
		// stopped, is swallowed so the map view is still destroyed.
		try {
			baiduLocationService.onDestroy();
		} catch (Exception e) {
		}
		viewMap.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The map view needs the activity's pause and resume forwarded to it.
		viewMap.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		viewMap.onResume();
	}

}
