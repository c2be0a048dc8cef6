/*
 * Builds the home screen: a grid of feature cards, a user name label, and a bar for disconnecting
 * a Bluetooth device. initView fills the card list, wires the grid, and starts two background
 * loops. One loop replays a shake animation on the user image every 5 seconds. The other polls the
 * shared TradeProcess controller every second to show or hide the device bar, and onDestroyView
 * interrupts both loops. Taps on cards and on the user area go through onButtonClick, which checks
 * for a logged-in user, then the user's approval, before routing to the listener or to
 * homeItemClick. refreshUserInfo, run at the end of initView and on listener action 5, rewrites
 * the name label from the current user and merchant status.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.HomeCardBean;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.trades.GetParamTrans;
import com.zalraria.trades.QueryTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.adapter.HomeCardViewAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.base.BaseFragment;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DeviceUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.widget.seismic.SeismicWaveView;
import com.zalraria.widget.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;

import org.xutils.f;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class HomeOldFragment extends BaseFragment implements FragmentHandlerListener {
	/**
	 * Request code used both for the lock pattern screen and for the login screen. The merchant
	 * status callback also passes it to onActivityResult to reuse the post-login path.
	 */
	public final static int LOGIN_REQUEST_CODE = 1;
	@ViewInject(R.id.shimmer_view_container)
	private ShimmerFrameLayout mShimmerViewContainer;
	@ViewInject(R.id.layout_oem)
	RelativeLayout layoutOem;
	@ViewInject(R.id.layout_zalraria)
	RelativeLayout layoutZalraria;
	@ViewInject(R.id.layout_banner)
	RelativeLayout layoutBanner;
	@ViewInject(R.id.image_user)
	ImageView imageUser;
	@ViewInject(R.id.text_user_name)
	TextView textUserName;
	@ViewInject(R.id.layout_card)
	RelativeLayout layoutCard;
	@ViewInject(R.id.image_center_button)
	ImageView imageCenterButton;
	@ViewInject(R.id.grid_cards)
	private GridView gridCard;
	@ViewInject(R.id.seismic_wave_view)
	SeismicWaveView seismicWaveView;

	@ViewInject(R.id.layout_dev_info)
	RelativeLayout layoutDevInfo;
	@ViewInject(R.id.text_dev_connect)
	TextView textDevConnect;

	/**
	 * Default card labels. initView replaces them from string resources before building the card
	 * list, so the names stored in the cards and the names homeItemClick compares against always
	 * come from the same source.
	 */
	private String homeCardConsume = "我要收款";
	private String homeCardQuickPay = "极速收款";
	private String homeCardWallet = "我的钱包";
	private String homeCardLoan = "我要贷款";
	private String homeCardShop = "我的商城";
	private String homeCardBalance = "查询余额";
	private String homeCardMultiPay = "行业收款";

	/**
	 * Receives action 3 when the user image or user name is tapped.
	 */
	FragmentHandlerListener fragmentlistener;

	/** The two polling threads of the current view; they end when the view is destroyed. */
	private Thread shakeThread, devInfoThread;

	public HomeOldFragment(FragmentHandlerListener fragmentlistener) {
		this.fragmentlistener = fragmentlistener;
	}

	/**
	 * Dispatches on the card label with equals, and the first match wins, so name must be
	 * non-null. Every branch except the wallet one first checks a control flag through
	 * UserUtils.checkControlFlag. When that flag is off, it shows a long toast saying the service
	 * is unavailable.
	 */
	private void homeItemClick(String name) {
		final BaseActivity activity = (BaseActivity) getActivity();
		if (name.equals(homeCardConsume)) {
			// Any one of the three pay flags is enough to pass this check; the toast appears only
			// when none is set.
			if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.POS_PAY)
					|| UserUtils.checkControlFlag(activity, Constants.ControlBitmap.ONLINE_PAY)
					|| UserUtils.checkControlFlag(activity, Constants.ControlBitmap.WEIXIN_PAY)) {

			} else {
				Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
			}
		} else if (name.equals(homeCardQuickPay)) {
			if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.QUICK_PAY)) {
				// Uses the cached user info first. Only when quick pay is not yet open does it
				// refresh the status from the server and check again. It opens the open-quick-pay
				// screen only if the refresh succeeded; a failed refresh does nothing.
				if (getApp().getUserInfo().isOpenQuickPay()) {
					activity.startActivity(QuickPayCreditListActivity.class);
				} else {
					UserUtils.refreshUserStatus(activity, new UserUtils.RefreshUserStatusListener() {
						public void finish(boolean result) {
							if (result) {
								if (getApp().getUserInfo().isOpenQuickPay()) {
									activity.startActivity(QuickPayCreditListActivity.class);
								} else {
									activity.startActivity(QuickPayOpenActivity.class);
								}
							}
						}
					});
				}
			} else {
				Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
			}
		} else if (name.equals(homeCardWallet)) {
			// With online pay the wallet screen opens at once. Otherwise T0 status "4" goes
			// straight to withdrawal, and any other status triggers a refresh before deciding.
			if (getApp().isHavOnlinePay()) {
				activity.startActivity(WalletActivity.class);
			} else {
				if (activity.getUserInfo().getMerchantT0Status().equals("4")) {
					activity.startActivity(WithdrawActivity.class);
				} else {
					UserUtils.refreshUserStatus(activity, new UserUtils.RefreshUserStatusListener() {
						@Override
						public void finish(boolean isSuccess) {

							// Posts to the UI thread because every outcome below shows a toast, a
							// dialog or a new screen.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (isSuccess) {
										// Refreshed T0 status mapping: "0" shows a not-eligible
										// toast, "2" shows an under-review toast, "1" asks for
										// confirmation, "3" opens the D+0 screen directly, and any
										// other value opens withdrawal.
										if (activity.getUserInfo().getMerchantT0Status().equals("0")) {
											Toast.makeText(activity, "您尚未满足开通线下D+0服务的条件!", Toast.LENGTH_SHORT).show();
										} else if (activity.getUserInfo().getMerchantT0Status().equals("2")) {
											Toast.makeText(activity, "线下D+0服务正在审核中，请耐心等待!", Toast.LENGTH_SHORT).show();
										} else if (activity.getUserInfo().getMerchantT0Status().equals("1")) {
											DialogUtils.confirmDialog("是否开通", "您当前未开通线下D+0服务，是否立即开通？", activity, new DialogUtils.DialogListener() {

												@Override
												public void onClick(int which) {
													// The dialog reports 1 for the confirming choice;
													// any other value closes it without action.
													if (which == 1) {
														activity.startActivity(OpenD0Activity.class);
													}
												}
											});

										} else if (activity.getUserInfo().getMerchantT0Status().equals("3")) {
											activity.startActivity(OpenD0Activity.class);
										} else {
											activity.startActivity(WithdrawActivity.class);
										}
									} else {
										Toast.makeText(activity, "获取商户D+0服务状态失败，请检测网络", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});
				}
			}
		} else if (name.equals(homeCardLoan)) {
			if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.LOAN)) {
				WebBrowserActivity.showWebActivity(activity, null, "http://loan.pay.example");
			} else {
				Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
			}
		} else if (name.equals(homeCardShop)) {
			if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.SHOP)) {
				activity.startActivity(ShopMainActivity.class);
			} else {
				Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
			}
		} else if (name.equals(homeCardMultiPay)) {
			if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.MULTI_PAY)) {

			} else {
				Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
			}
		} else if (name.equals(homeCardBalance)) {
			// Balance query starts a QueryTrans on the shared trade process through query().
			if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.QUERY_BALANCE)) {
				query();
			} else {
				Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Click entry for the user image and name views. It forwards a fallback id of 1 and an empty
	 * card name.
	 */
	@Event({ R.id.image_user, R.id.text_user_name })
	private void onButtonClick(View v) {
		onButtonClick(v, 1, "");
	}

	/**
	 * Three cases are checked in order. With no logged-in user it starts login. With an unapproved
	 * user tapping anything but the user area, it checks the merchant status remotely. Otherwise
	 * it routes by view id. Example: an approved user taps a grid card whose view id is -1, so
	 * buttonId becomes the card's resId, the switch falls to default, and homeItemClick receives
	 * the card name.
	 */
	private void onButtonClick(View v, int defaultId, String name) {
		final BaseActivity activity = (BaseActivity) getActivity();
		if (activity.getUserInfo() == null) {
			boolean lockPatternFlag = getApp().getLockPatternFlag();
			String lockPattern = getApp().getLockPattern();
			// The lock pattern screen replaces login only when the flag is on and a non-empty
			// pattern is stored. It is launched from the fragment, so its result comes back here;
			// the login screen is launched through the activity helper.
			if (lockPatternFlag && lockPattern != null && !lockPattern.equals("")) {
				Intent intent = new Intent(getActivity(), LockPatternActivity.class);
				intent.putExtra("LOCK_PATTERN_STATUS", true);
				startActivityForResult(intent, LOGIN_REQUEST_CODE);
			} else {
				activity.startActivityForResult(LoginActivity.class, LOGIN_REQUEST_CODE);
			}
		} else if (!UserUtils.isApproval(activity) 
				&& v.getId() != R.id.image_user 
				&& v.getId() != R.id.text_user_name) {
			UserUtils.checkUserStatus(activity, new UserUtils.CheckUserStatusListener() {
				@Override
				public void finish(boolean isSuccess, String merchantStatus) {
					if (isSuccess) {
						// Runs the same handling as a successful login result before acting on the
						// merchant status.
						onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
						// A null status becomes "" so the equals calls below cannot throw. An
						// empty status then falls through to the final "under review" alert.
						if (merchantStatus == null)
							merchantStatus = "";
						if (merchantStatus.equals("4")) {
							// Status "4" runs the click again through the one-argument overload.
							HomeOldFragment.this.onButtonClick(v);
						} else if (merchantStatus.equals("1") || merchantStatus.equals("2")) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Statuses "1" and "2" load the merchant info in a background
									// task and then open the merchant info screen. The isSuccess
									// value passed to the listener is not checked.
									activity.putAsyncTask(new AsyncTask<String, String, Boolean>() {
										@Override
										protected Boolean doInBackground(String... parameter) {
											UserUtils.getMerchantInfo(activity, new UserUtils.GetMerchantInfoListener() {
												public void finish(boolean isSuccess, MerchantInfo merchantInfo) {
													activity.startActivity(MerchantInfoActivity.class);
												}
											});
											return true;
										}
									});
								}
							});
						} else if (merchantStatus.equals("5")) {
							// Status "5" shows a cancelled-merchant alert; every other status
							// shows the under-review alert.
							activity.runOnUiThread(new Runnable() {
								public void run() {
									DialogUtils.alertDialog("提示信息", "商户已注销，请联系客服", DialogUtils.ICON_ERROR, activity, null);
								}
							});
						} else {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									DialogUtils.alertDialog("提示信息", "商户正在审核中", DialogUtils.ICON_ERROR, activity, null);
								}
							});
						}
					} else {
						// If the status check itself fails, the user is asked to verify their
						// identity. Choice 1 opens the merchant binding step with request code 1.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DialogUtils.confirmDialog("信息提示", "请实名认证开通POS收款", activity, new DialogUtils.DialogListener() {

									@Override
									public void onClick(int which) {
										if (which == 1) {
											activity.startActivityForResult(BindMerchantInfoStep2Activity.class, 1);
										}
									}
								});
							}
						});
					}
				}
			});
		} else {
			// A view id of -1 (View.NO_ID) falls back to defaultId, which grid taps set to the
			// card's resId.
			int buttonId = v.getId();
			if (buttonId == -1) {
				buttonId = defaultId;
			}
			switch (buttonId) {
			case R.id.text_user_name:
			case R.id.image_user:
				fragmentlistener.handler(3, null);
				break;
			default:
				homeItemClick(name);
				break;
			}
		}
	}

	/**
	 * Disconnects only a controller that exists and is connected, then clears the shared
	 * controller so the polling loop hides the bar. The bar is hidden immediately in every case.
	 */
	@Event({ R.id.button_disconnect_dev })
	private void onDisconnectDeviceButtonClick(View v) {
		if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
			TradeProcess.instance.getController().disConnect(true);
			TradeProcess.instance.setController(null);
		}
		if (layoutDevInfo != null)
			layoutDevInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Opens the revoke screen directly when a device is connected. Otherwise it first runs
	 * GetParamTrans and opens the screen on success, or shows a failure dialog. An exception
	 * thrown while starting ends the method without any message.
	 */
	private void revoke() {
		final BaseActivity activity = (BaseActivity) getActivity();
		try {
			if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
				activity.startActivity(RevokeActivity.class);
				TradeProcessDialog.dismissDialog();
			} else {
				TradeProcess instance = TradeProcess.instance;
				// 获取参数
				instance.getDeviceParams(new DeviceUtils.GetDeviceParamsListener() {
					@Override
					public void result(DeviceParams param, String message) {

					}
				});
				instance.start(GetParamTrans.class, null, true, new TransHandlerListener() {
					@Override
					public void onTransFailed() {
						TradeProcessDialog.show(getApp().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_FAILED,
								"获取参数失败", true, true);
					}

					@Override
					public void onTransSucceed() {
						activity.startActivity(RevokeActivity.class);
						TradeProcessDialog.dismissDialog();
					}
				});
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Only action 5 is handled, and it refreshes the name label; other actions are ignored.
	 */
	@Override
	public void handler(int action, Object obj) {
		if (action == 5) {
			refreshUserInfo();
		}
	}

	/**
	 * Runs on every view creation, so each new view gets its own adapter, listeners and pair of
	 * loop threads.
	 */
	protected void initView(View view) {
		if (seismicWaveView != null)
			seismicWaveView.start();
		final BaseActivity activity = (BaseActivity) getActivity();	
		
		textUserName.setText("未登录");
		
		// One Animation instance is shared with the shake loop. reset() before each start makes it
		// replay from the beginning.
		final Animation shake = AnimationUtils.loadAnimation(view.getContext(), R.anim.anim_snake);
		shake.reset();
		imageUser.startAnimation(shake);
		
		final ArrayList<HomeCardBean> mlist = new ArrayList<>();
		
		// The adapter keeps a reference to mlist, so the cards added below are the ones it shows.
		final HomeCardViewAdapter adapter = new HomeCardViewAdapter(getActivity(),mlist);
        mlist.clear();
        // Passes the measured size of the card area to the adapter whenever its height changes.
        // oldHeight starts at 0, so the first non-zero measurement is always passed on. Returning
        // true lets the draw proceed.
        layoutCard.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                	int oldHeight = 0;
					@Override
					public boolean onPreDraw() {
						int height = layoutCard.getMeasuredHeight();
                        int width = layoutCard.getMeasuredWidth();
                        if (oldHeight != height) {
                        	adapter.setContainerSize(width, height);
                        	oldHeight = height;
                        }
						return true;
					}
		});
        layoutCard.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Reacts only when the bottom edge moved, and passes width and height computed
				// from the new bounds.
				if (oldBottom - bottom != 0) {
					adapter.setContainerSize(right - left, bottom - top);
				}
			}
		});
		homeCardConsume = getResources().getString(R.string.home_consume);
		homeCardQuickPay = getResources().getString(R.string.home_quick_pay);
		homeCardWallet = getResources().getString(R.string.home_wallet);
		homeCardLoan = getResources().getString(R.string.home_loan);
		homeCardShop = getResources().getString(R.string.home_shop);
		homeCardBalance = getResources().getString(R.string.home_balance);
		homeCardMultiPay = getResources().getString(R.string.home_multi_pay);
		
		// Master apps get six cards and low-rate organisations get four. All others get consume,
		// quick pay and wallet, plus loan, balance and multi pay depending on the app flags. With
		// neither YouYouWei nor VShua set, all six are added.
		if (getApp().isMasterApp()) {
			mlist.add(new HomeCardBean(homeCardConsume, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardQuickPay, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardWallet,R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardLoan, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardShop, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardMultiPay, R.drawable.address_line));
		} else if (getApp().isLowRateOrganId()) {
			mlist.add(new HomeCardBean(homeCardConsume, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardQuickPay, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardMultiPay, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardLoan, R.drawable.address_line));
		} else {
			mlist.add(new HomeCardBean(homeCardConsume, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardQuickPay, R.drawable.address_line));
			mlist.add(new HomeCardBean(homeCardWallet,R.drawable.address_line));
			if (!getApp().isYouYouWeiApp())
				mlist.add(new HomeCardBean(homeCardLoan, R.drawable.address_line));
			if (!getApp().isYouYouWeiApp() && !getApp().isVShuaApp())	
				mlist.add(new HomeCardBean(homeCardBalance, R.drawable.address_line));
			if (!getApp().isVShuaApp())
				mlist.add(new HomeCardBean(homeCardMultiPay, R.drawable.address_line));
		}

		// A card count divisible by 3 uses three columns; otherwise two are used. Example: 6 cards
		// give 3 columns of 2 rows, while 4 cards give 2 columns of 2 rows.
		if (mlist.size() % 3 != 0) {
			gridCard.setNumColumns(2);
		}else {
			gridCard.setNumColumns(3);
		}
		gridCard.setAdapter(adapter);
		gridCard.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Passes the tapped view, the card's resId as the fallback id, and the card's
				// label, which drives homeItemClick.
				onButtonClick(view, mlist.get(position).getResId(), mlist.get(position).getName());
			}
		});
		
		(shakeThread = new Thread(new Runnable() {
			// Loops until interrupted. An interrupt arriving during sleep ends the thread, and one
			// arriving between sleeps leaves the flag set, so the next sleep throws at once.
			public void run() {
				while(true) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						return;
					}
					shake.reset();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							imageUser.startAnimation(shake);
						}
					});
				}
			}
		})).start();
		
		(devInfoThread = new Thread(new Runnable() {
			// Checks getActivity on each pass so no UI work is posted once the fragment is
			// detached. The bar is shown only for a connected controller whose device type reports
			// a Bluetooth connection.
			public void run() {
				while(true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					if (getActivity() != null)
						getActivity().runOnUiThread(new Runnable() {	
							public void run() {
								DeviceController controller = TradeProcess.instance.getController();
								if (controller != null && controller.isConnected() && controller.getDeviceType() != null &&
										controller.getDeviceType().getConnectType() == DeviceConnectType.BLUETOOTH) {
									if (layoutDevInfo != null) {
										String deviceAddr = getApp().getLastConnectDeviceName();
										String temp = "断开设备";
										// Without a stored device name, only the plain disconnect
										// text is shown.
										if (deviceAddr != null) temp = temp + "：" + deviceAddr;
										textDevConnect.setText(temp);
										layoutDevInfo.setVisibility(View.VISIBLE);
									}
								} else {
									if (layoutDevInfo != null)
										layoutDevInfo.setVisibility(View.INVISIBLE);
								}
							}
						});
				}
			}
		})).start();
		
		// Replaces the "not logged in" placeholder set above with the current user's label.
		refreshUserInfo();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = (View) inflater.inflate(R.layout.fragment_home, container, false);
		f.f().a(this, view);
		// Must follow the inflation above, because initView reads the annotated view fields and
		// starts the loop threads.
		initView(view);
		return view;
	}

	@Override
	public void onDestroyView() {
		// Stops both loops started by initView before the view is released.
		shakeThread.interrupt();
		devInfoThread.interrupt();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		// Runs once to update the device bar immediately instead of waiting for the one-second
		// poll. Here the Bluetooth check uses the app's stored connect type rather than the
		// controller's device type.
		super.onResume();
		if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()
				&& getApp().getDeviceConnectType() == DeviceConnectType.BLUETOOTH) {
			if (layoutDevInfo != null) {
				textDevConnect.setText("断开设备：" + getApp().getLastConnectDeviceName());
				layoutDevInfo.setVisibility(View.VISIBLE);
			}
		} else {
			if (layoutDevInfo != null)
				layoutDevInfo.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Starts a balance QueryTrans on the shared trade process; any exception it throws is ignored.
	 */
	public void query() {
		final BaseActivity activity = (BaseActivity) getActivity();
		try {
			TradeProcess.instance.start(QueryTrans.class);
		} catch (Exception e) {

		}
	}
	
	/**
	 * Does nothing when the fragment is detached. On the UI thread it labels the user as follows.
	 * A bound merchant shows the merchant name with a suffix: failed for "1" or "2", reviewing for
	 * "0" or "3", cancelled for "5", and none otherwise. An unbound user shows the phone number
	 * with a verification prompt, and no user shows "not logged in". An exception leaves the label
	 * unchanged.
	 */
	public void refreshUserInfo() {
		if (getActivity() != null) {
			final BaseActivity activity = (BaseActivity) getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						UserInfo userInfo = getApp().getUserInfo();
						if (userInfo != null) {
							if (UserUtils.isBindStatus(activity)) {
								String merchantName = userInfo.getMerchantName();
								String merchantStatus = activity.getUserInfo().getMerchantStatus();
								if (merchantStatus.equals("1") || merchantStatus.equals("2")) {
									merchantName += "（审核失败）";
								} else if (merchantStatus.equals("0") || merchantStatus.equals("3")) {
									merchantName += "（审核中）";
								} else if (merchantStatus.equals("5")) {
									merchantName += "（已注销）";
								}
								textUserName.setText(merchantName);
							} else {
								textUserName.setText(userInfo.getTel() + "（请实名认证）");
							}
						} else {
							textUserName.setText("未登录");
						}
					} catch (Exception e) {
						
					}
				}
			});
						
		}
	}
}
