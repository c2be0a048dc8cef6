package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.model.Notification;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.base.BaseFragment;
import com.zalraria.utils.DialogUtils;
import com.zalraria.widget.badge.BadgeView;
import com.zalraria.widget.upgrade.UpgradeManager;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * @descpriton 更多信息
 */
public class MoreFragment extends BaseFragment implements FragmentHandlerListener {
	@ViewInject(R.id.text_version)
	TextView textVerion;

	@ViewInject(R.id.layout_msg)
	RelativeLayout layoutMsg;
	@ViewInject(R.id.text_msg_center)
	TextView textMsgCenter;

	private BadgeView badgeViewForNotification;

	@ViewInject(R.id.layout_update)
	RelativeLayout layoutUpdate;
	@ViewInject(R.id.layout_settings)
	RelativeLayout layoutSettings;
	@ViewInject(R.id.layout_contact)
	RelativeLayout layoutContact;
	@ViewInject(R.id.layout_help)
	RelativeLayout layoutHelp;
	@ViewInject(R.id.layout_license)
	RelativeLayout layoutLicense;
	@ViewInject(R.id.layout_introduce)
	RelativeLayout layoutIntroduce;
	@ViewInject(R.id.btn_exit)
	Button btnExit;

	FragmentHandlerListener fragmentlistener;

	public MoreFragment(FragmentHandlerListener fragmentlistener) {
		this.fragmentlistener = fragmentlistener;

	}

	/**
	 * The badge is created once on the first unread message and reused. A zero count or any error
	 * hides it instead of showing a stale number.
	 */
	private void getNotificationCount() {
		try {
			int unReadCount = Notification.getNotReadCount();
			if (unReadCount > 0) {
				if (badgeViewForNotification == null) {
					badgeViewForNotification = new BadgeView(getActivity(), textMsgCenter);
					badgeViewForNotification.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(NotificationActivity.class);
						}
					});
				}

				badgeViewForNotification.setText("" + unReadCount);
				badgeViewForNotification.show();
			} else {
				if (badgeViewForNotification != null)
					badgeViewForNotification.hide(false);
			}
		} catch (Exception ex) {
			if (badgeViewForNotification != null)
				badgeViewForNotification.hide(false);
		}
	}

	@Event(R.id.layout_msg)
	private void onMsgButtonClick(View v) {
		startActivity(NotificationActivity.class);
	}

	@Event(R.id.layout_update)
	private void onUpdateButtonClick(View v) {
		// 检查版本
		UpgradeManager manager = new UpgradeManager(getActivity(), true);
		manager.check();
	}

	@Event(R.id.layout_settings)
	private void onSettingsButtonClick(View v) {
		startActivity(SettingsActivity.class);
	}

	@Event(R.id.layout_contact)
	private void onContactButtonClick(View v) {
		startActivity(ContactActivity.class);
	}

	@Event(R.id.layout_help)
	private void onHelpButtonClick(View v) {
		startActivity(HelpActivity.class);
	}

	@Event(R.id.layout_introduce)
	private void onIntroduceButtonClick(View v) {
		startActivity(UserGuideActivity.class);
	}

	@Event(R.id.layout_license)
	private void onLicenseButtonClick(View v) {
		WebBrowserActivity.showWebActivity(getActivity(), "用户服务协议", "main/license.html", true);
	}

	@Event(R.id.btn_exit)
	private void onUserInfoButtonClick(View v) {

		// Button 1 is the confirm choice. A connected card device is disconnected before the app
		// exits.
		DialogUtils.confirmDialog("提示信息", "你确定退出应用?", getActivity(), new DialogUtils.DialogListener() {

			@Override
			public void onClick(int button) {
				if (button == 1) {
					DeviceController controller = TradeProcess.instance.getController();

					if (controller != null && controller.isConnected()) {
						controller.disConnect(true);
					}
					getApp().appExit();
				}
			}
		});
	}

	/**
	 * This may be called from any thread, so work is posted to the UI thread. Calls are dropped
	 * once the fragment is detached. Only request code 4 (notification update) is acted on.
	 */
	@Override
	public void handler(final int requestCode, final Object obj) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (requestCode) {
					// 通知更新
					case 4:
						getNotificationCount();
						break;
					default:
						break;
					}
				}
			});
		}
	}

	protected void initView(View view) {
		view.findViewById(R.id.icon_back).setVisibility(View.GONE);
		textVerion.setText("当前版本:V" + getApp().getVerCodeName());

		// Each hidden row also hides the separator view that follows it.
		if (!getApp().isShowIntroduce()) {
			layoutIntroduce.setVisibility(View.GONE);
			view.findViewById(R.id.View05).setVisibility(View.GONE);
		}

		if(getApp().isLowRateOrganId()) {
		    layoutHelp.setVisibility(View.GONE);
		    view.findViewById(R.id.View04).setVisibility(View.GONE);
		}
		
		getNotificationCount();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_more, container, false);

		x.view().inject(this, view);
		initView(view);
		return view;
	}

	/**
	 * The badge is refreshed on every resume, so messages read on another screen update the count.
	 */
	@Override
	public void onResume() {
		getNotificationCount();
		super.onResume();
	}

	public void startActivity(Class<?> clazz) {
		startActivity(clazz, null);
	}

	/**
	 * The bundle is optional; extras are added only when it is non-null.
	 */
	public void startActivity(Class<?> clazz, Bundle bundle) {
		Activity self = getActivity();
		Intent intent = new Intent();
		intent.setClass(self, clazz);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		self.startActivity(intent);
	}

}
