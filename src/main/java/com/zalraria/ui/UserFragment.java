package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.Notification;
import com.zalraria.model.UserInfo;
import com.zalraria.trades.MainKeyTrans;
import com.zalraria.trades.SignInTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.base.BaseFragment;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.DisplayUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.widget.badge.BadgeView;
import com.zalraria.widget.boommenu.BoomMenuButton;
import com.zalraria.widget.boommenu.Types.BoomType;
import com.zalraria.widget.boommenu.Types.ButtonType;
import com.zalraria.widget.boommenu.Types.PlaceType;
import com.zalraria.widget.boommenu.Util;
import com.zalraria.widget.iconfont.IconFontView;
import com.zalraria.widget.textdrawable.TextDrawable;
import com.zalraria.widget.upgrade.UpgradeManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class UserFragment extends BaseFragment implements FragmentHandlerListener {

    public static final int LOGIN_REQUEST_CODE = 1;

    @ViewInject(R.id.icon_wallet)
    IconFontView iconWallet;

    @ViewInject(R.id.text_user_name)
    TextView textUserName;

    @ViewInject(R.id.text_tel)
    TextView textTel;

    @ViewInject(R.id.img_head)
    ImageView imgHead;

    @ViewInject(R.id.icon_settings)
    IconFontView iconSettings;

    @ViewInject(R.id.icon_msg)
    IconFontView iconMsg;

    @ViewInject(R.id.icon_detail)
    IconFontView iconDetail;

    @ViewInject(R.id.icon_discount)
    IconFontView iconDiscount;

    @ViewInject(R.id.icon_d0)
    IconFontView iconD0;

    @ViewInject(R.id.icon_dev_bind)
    IconFontView iconDevBind;

    @ViewInject(R.id.icon_dev_select)
    IconFontView iconDevSelect;

    @ViewInject(R.id.icon_signin)
    IconFontView iconSignin;

    @ViewInject(R.id.icon_mainkey)
    IconFontView iconMainkey;

    @ViewInject(R.id.icon_account_security)
    IconFontView iconAccountSecurity;

    @ViewInject(R.id.icon_contact)
    IconFontView iconContact;

    @ViewInject(R.id.icon_check_upgrade)
    IconFontView iconCheckUpgrade;

    @ViewInject(R.id.icon_license)
    IconFontView iconLicense;

    @ViewInject(R.id.icon_help)
    IconFontView iconHelp;

    @ViewInject(R.id.icon_zz)
    IconFontView iconzz;

    @ViewInject(R.id.icon_renzheng)
    IconFontView iconrenzheng;

    @ViewInject(R.id.icon_bbjj)
    IconFontView iconbbjj;

    @ViewInject(R.id.layout_msg)
    LinearLayout layoutMsg;

    @ViewInject(R.id.layout_user_info)
    RelativeLayout layoutUserInfo;

    @ViewInject(R.id.text_version)
    TextView textVerion;

    FragmentHandlerListener fragmentlistener;

    @ViewInject(R.id.boom)
    BoomMenuButton boomMenuButton;

    @ViewInject(R.id.layout_item)
    LinearLayout layoutItem;

    private BadgeView badgeViewForNotification;

    public UserFragment(FragmentHandlerListener fragmentlistener) {
        this.fragmentlistener = fragmentlistener;
    }

    private Drawable getHeadDrawable() {
        Typeface iconFontTypeFace = App.instance.getIconFontTypeFace();
        TextDrawable drawable = TextDrawable.builder()
                .beginConfig()
                .useFont(iconFontTypeFace)
                .fontSize(DisplayUtils.dp2px(getActivity(), 50))
                .textColor(getActivity().getResources().getColor(R.color.app_main_color))
                .endConfig()
                .buildRound(App.instance.getIconStringValue("icon_person"), Color.WHITE);
        return drawable;
    }

    // Opens the lock pattern or login screen when no user is logged in
    private boolean isLogin() {
        BaseActivity activity = (BaseActivity) getActivity();
        UserInfo userInfo = activity.getUserInfo();
        if (userInfo == null) {
            boolean lockPatternFlag = getApp().getLockPatternFlag();
            String lockPattern = getApp().getLockPattern();
            if (lockPatternFlag && lockPattern != null && !lockPattern.equals("")) {
                Intent intent = new Intent(getActivity(), LockPatternActivity.class);
                intent.putExtra("LOCK_PATTERN_STATUS", true);
                startActivityForResult(intent, LOGIN_REQUEST_CODE);
            } else {
                activity.startActivityForResult(LoginActivity.class, LOGIN_REQUEST_CODE);
            }
            return false;
        }
        return true;
    }

    @Event(R.id.layout_user_info)
    private void onUserInfoButtonClick(View view) {
        UserInfo userInfo = ((BaseActivity) getActivity()).getUserInfo();
        if (userInfo != null) {
            if (userInfo.getBindStatus()) {
                startActivity(MerchantInfoActivity.class);
            } else {
                onRegMercButtonClick(view);
            }
        } else {
            startActivity(LoginActivity.class);
        }
    }

    @Event(R.id.icon_wallet)
    private void onWalletButtonClick(View view) {
        checkUser(new CheckUserListener() {
            @Override
            public void isApproval(boolean isApproval) {
                if (isApproval) {
                    startActivity(WalletActivity.class);
                }
            }
        });
    }

    @Event(R.id.icon_msg)
    private void onMsgButtonClick(View view) {
        if (!isLogin()) {
            return;
        }

        startActivity(NotificationActivity.class);
    }

    @Event(R.id.icon_detail)
    private void onTransDetailButtonClick(View view) {
        checkUser(new CheckUserListener() {
            @Override
            public void isApproval(boolean isApproval) {
                if (isApproval) {
                    startActivity(TransDetailActivity.class);
                }
            }
        });
    }


    @Event(R.id.icon_dev_bind)
    private void onDevManageButtonClick(View view) {
        checkUser(new CheckUserListener() {
            @Override
            public void isApproval(boolean isApproval) {
                if (isApproval) {
                    startActivity(DeviceListActivity.class);
                }
            }
        });
    }

    @Event(R.id.icon_dev_select)
    private void onSelectDevButtonClick(View view) {

        checkUser(new CheckUserListener() {
            @Override
            public void isApproval(boolean isApproval) {
                if (isApproval) {
                    startActivity(DeviceSelectActivity.class);
                }
            }
        });
    }

    @Event(R.id.icon_signin)
    private void onSignInButtonClick(View view) {
        checkUser(new CheckUserListener() {
            @Override
            public void isApproval(boolean isApproval) {
                if (isApproval) {
                    signIn();
                }
            }
        });
    }

    @Event(R.id.icon_mainkey)
    private void onMainKeyButtonClick(View view) {
        checkUser(new CheckUserListener() {
            @Override
            public void isApproval(boolean isApproval) {
                if (isApproval) {
                    mainKey();
                }
            }
        });
    }

    @Event(R.id.icon_account_security)
    private void onAccountSecurityButtonClick(View view) {
        if (!isLogin()) {
            return;
        }

        startActivity(AccountSecurityActivity.class);
    }

    @Event(R.id.icon_contact)
    private void onContactButtonClick(View view) {
        startActivity(ContactActivity.class);
    }

    @Event(R.id.icon_check_upgrade)
    private void onUpdateButtonClick(View view) {
        new UpgradeManager(getActivity(), true).check();
    }

    @Event(R.id.exit_btn)
    private void onExitButtonClick(View view) {
        DialogUtils.confirmDialog("", "你确定退出应用?", this.getActivity(), new DialogUtils.DialogListener() {

            @Override
            public void onClick(int which) {
                if (which == 1) {
                    DeviceController controller = TradeProcess.instance.getController();
                    if (controller != null && controller.isConnected()) {
                        controller.disConnect(true);
                    }
                    getApp().setFirstSetLockPattern(true);
                    AuthoSharePreference.putisLoginByNumandPsw(getActivity(), false);
                    AuthoSharePreference.putbigOut(getActivity(), true);
                    AuthoSharePreference.putisSms(getActivity(), false);
                    AuthoSharePreference.putQuickLoginToken(getActivity(), "");
                    App.instance.setLastLoginUser("");
                    App.instance.setLastLoginPassword("");
                    getApp().setUserInfo(null);
                    getApp().appExit();

                }
            }
        });

    }

    @Event(R.id.icon_settings)
    private void onSettingsButtonClick(View view) {
        startActivity(SettingsActivity.class);
    }

    @Event(R.id.icon_license)
    private void onLicenseButtonClick(View view) {
        WebBrowserActivity.showWebActivity(getActivity(), "用户服务协议", App.instance.getRequestUrl().licenseUrl() + "?organ_id=" + getApp().getAppOrganId());
    }

    @Event(R.id.icon_help)
    private void onHelpButtonClick(View view) {
        WebBrowserActivity.showWebActivity(getActivity(), "", App.instance.getRequestUrl().helpUrl() + "?organ_id=" + getApp().getAppOrganId());
    }

    @Event(R.id.icon_zz)
    private void onZhizhiButtonClick(View view) {
        WebBrowserActivity.showWebActivity(getActivity(), "", App.instance.getRequestUrl().helpUrl() + "/aptitude");
    }

    @Event(R.id.icon_bbjj)
    private void onBBJJButtonClick(View view) {
        WebBrowserActivity.showWebActivity(getActivity(), "", App.instance.getRequestUrl().helpUrl() + "/version");
    }

    @Event(R.id.icon_renzheng)
    private void onRenZhengButtonClick(View view) {
        checkUser(new CheckUserListener() {
            @Override
            public void isApproval(boolean isApproval) {
                if (isApproval) {
                    Intent intent = new Intent(UserFragment.this.getContext(), QuickPayCreditListActivity.class);
                    intent.putExtra("tag", "1");
                    startActivity(intent);
                }
            }
        });
    }

    @Event(R.id.icon_discount)
    private void ondiscountButtonClick(View view) {
        startActivity(MyRateActivity.class);
    }


    private void onRegMercButtonClick(View view) {
        final BaseActivity activity = (BaseActivity) getActivity();
        UserUtils.checkUserStatus(activity, new UserUtils.CheckUserStatusListener() {

            @Override
            public void finish(boolean isSuccess, String merchantStatus) {
                if (!isSuccess) {
                    UserFragment.this.startActivity(BindMerchantInfoStep2Activity.class);
                } else {
                    UserFragment.this.startActivity(MerchantInfoActivity.class);
                }
            }
        });
    }

    @Event(R.id.boom)
    private void onBoomClick(View view) {
        boomMenuButton.boom();
    }

    public void notificationUpdate() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            int unReadCount = Notification.getNotReadCount();
                            if (unReadCount > 0) {
                                if (badgeViewForNotification == null) {
                                    badgeViewForNotification = new BadgeView(getActivity(), layoutMsg);
                                    badgeViewForNotification.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            startActivity(NotificationActivity.class);
                                        }
                                    });
                                }
                                badgeViewForNotification.setText("" + unReadCount);
                                badgeViewForNotification.show();
                            } else {
                                if (badgeViewForNotification != null) {
                                    badgeViewForNotification.hide(false);
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    interface CheckUserListener {
        void isApproval(boolean isApproval);
    }

    private void checkUser(CheckUserListener listener) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (isLogin()) {
            if (!UserUtils.isApproval(activity)) {
                UserUtils.checkUserStatus(activity, new UserUtils.CheckUserStatusListener() {
                    @Override
                    public void finish(boolean isSuccess, String merchantStatus) {
                        if (isSuccess) {
                            onActivityResult(1, Activity.RESULT_OK, null);
                            if (merchantStatus == null) {
                                merchantStatus = "";
                            }

                            // status "4" means the merchant is approved
                            if (merchantStatus.equals("4")) {
                                if (merchantStatus.equals("4") && listener != null) {
                                    listener.isApproval(true);
                                }
                            } else if (merchantStatus.equals("1") || merchantStatus.equals("2")) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.putAsyncTask(new AsyncTask<String, String, Boolean>() {

                                            @Override
                                            protected Boolean doInBackground(String... strings) {
                                                UserUtils.getMerchantInfo(activity, new UserUtils.GetMerchantInfoListener() {

                                                    @Override
                                                    public void finish(boolean isSuccess, MerchantInfo result) {
                                                        activity.startActivity(MerchantInfoActivity.class);
                                                    }
                                                });

                                                return true;
                                            }
                                        });
                                    }
                                });

                                if (listener != null) {
                                    listener.isApproval(false);
                                }
                            } else if (merchantStatus.equals("5")) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtils.alertDialog("", "", DialogUtils.ICON_ERROR, activity, null);
                                    }
                                });
                                if (listener != null) {
                                    listener.isApproval(false);
                                }
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogUtils.alertDialog("", "商户正在审核中", DialogUtils.ICON_ERROR, activity, null);
                                    }
                                });
                                if (listener != null) {
                                    listener.isApproval(false);
                                }
                            }
                        } else {
                            if (listener != null) {
                                listener.isApproval(false);
                            }
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.confirmDialog("", "", activity, new DialogUtils.DialogListener() {
                                        @Override
                                        public void onClick(int which) {
                                            if (which == 1) {
                                                activity.startActivityForResult(BindMerchantInfoStep2Activity.class, LOGIN_REQUEST_CODE);
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.isApproval(true);
                }
            }
        }
    }

    @Override
    public void handler(int what, Object object) {
        if (getActivity() != null) {
            if (what == 5) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        UserFragment.this.initView(getView());

                    }
                });
            } else if (what == 4) {
                notificationUpdate();
            }
        }
    }

    List<AmountInputActivity.CustomItem> items = null;

    protected void initView(View view) {

        try {
            view.findViewById(R.id.icon_back).setVisibility(View.GONE);
            UserInfo userInfo = ((BaseActivity) getActivity()).getUserInfo();
            if (userInfo != null) {
                if (userInfo.getBindStatus()) {

                    String merchantName = userInfo.getMerchantName();
                    String merchantStatus = getApp().getUserInfo().getMerchantStatus();
                    if (merchantStatus.equals("1") || merchantStatus.equals("2")) {
                        merchantName += "";
                    } else if (merchantStatus.equals("0") || merchantStatus.equals("3")) {
                        merchantName += "";
                    } else if (merchantStatus.equals("5")) {
                        merchantName += "";
                    }

                    textUserName.setText(merchantName);
                } else {
                    textUserName.setText("");
                }
                textTel.setText(userInfo.getTel());
            } else {
                textUserName.setText("");
                textTel.setText("-");

            }
            textVerion.setText("" + getApp().getVerCodeName());
        } catch (Exception e) {
        }

        imgHead.setBackgroundDrawable(getHeadDrawable());

        iconWallet.setIcon(App.instance.getIcon("icon_user_wallet"));
        iconDetail.setIcon(App.instance.getIcon("icon_user_detail"));
        iconD0.setIcon(App.instance.getIcon("icon_d1_open"));
        iconDiscount.setIcon(App.instance.getIcon("icon_wodefeilv"));
        iconMsg.setIcon(App.instance.getIcon("icon_user_msg"));
        iconDevBind.setIcon(App.instance.getIcon("icon_user_dev_bind"));
        iconDevSelect.setIcon(App.instance.getIcon("icon_user_dev_select"));
        iconSignin.setIcon(App.instance.getIcon("icon_user_dev_signin"));
        iconMainkey.setIcon(App.instance.getIcon("icon_user_dev_mainkey"));
        iconAccountSecurity.setIcon(App.instance.getIcon("icon_user_account_security"));
        iconContact.setIcon(App.instance.getIcon("icon_user_contact"));
        iconCheckUpgrade.setIcon(App.instance.getIcon("icon_user_check_upgrade"));
        iconLicense.setIcon(App.instance.getIcon("icon_user_license"));
        iconHelp.setIcon(App.instance.getIcon("icon_user_help"));
        iconSettings.setIcon(App.instance.getIcon("icon_user_settings"));

        iconzz.setIcon(App.instance.getIcon(""));
        iconrenzheng.setIcon(App.instance.getIcon("icon_karenzheng"));
        iconbbjj.setIcon(App.instance.getIcon(""));

        items = new ArrayList<>();

        Typeface iconFontTypeFace = App.instance.getIconFontTypeFace();
        if (App.instance.isLowRateOrganId()) {
            //开通D+1
            TextDrawable drawable2 = TextDrawable.builder()
                    .beginConfig()
                    .useFont(iconFontTypeFace)
                    .textColor(Color.WHITE)
                    .endConfig()
                    .buildRect(String.valueOf(new char[]{}), 0);
            items.add(new AmountInputActivity.CustomItem(1, drawable2, "", R.color.pink));

        } else {
            //开通D+0
            TextDrawable drawable1 = TextDrawable.builder()
                    .beginConfig()
                    .useFont(iconFontTypeFace)
                    .textColor(Color.WHITE)
                    .endConfig()
                    .buildRect(String.valueOf(new char[]{}), 0);
            items.add(new AmountInputActivity.CustomItem(0, drawable1, "", R.color.skyblue));

            //开通D+1
            TextDrawable drawable2 = TextDrawable.builder()
                    .beginConfig()
                    .useFont(iconFontTypeFace)
                    .textColor(Color.WHITE)
                    .endConfig()
                    .buildRect(String.valueOf(new char[]{}), 0);
            items.add(new AmountInputActivity.CustomItem(1, drawable2, "", R.color.pink));
        }
        if (items != null) {
            layoutItem.setVisibility(View.VISIBLE);

            Drawable[] drawables = new Drawable[items.size()];
            String[] strs = new String[items.size()];
            int[][] colors = new int[items.size()][2];

            PlaceType pt = PlaceType.HAM_1_1;

            if (App.instance.isLowRateOrganId()) {
                pt = PlaceType.HAM_1_1;
            } else {

                pt = PlaceType.HAM_1_1;
                if (items.size() == 2)
                    pt = PlaceType.HAM_2_1;
                else if (items.size() == 2) {
                    pt = PlaceType.HAM_3_1;
                } else
                    pt = PlaceType.HAM_4_1;
            }
            for (int i = 0; i < items.size(); i++) {

                AmountInputActivity.CustomItem item = items.get(i);
                drawables[i] = item.getDrawable();
                strs[i] = item.getName();
                colors[i][1] = getResources().getColor(item.getColor());
                colors[i][0] = Util.getInstance().getPressedColor(colors[i][1]);
            }

            boomMenuButton.init(drawables,
                    strs,
                    colors,
                    ButtonType.HAM,
                    BoomType.PARABOLA,
                    pt,
                    null,
                    null,
                    null, null, null, null, null);

            boomMenuButton.setTextViewColor(Color.BLACK);
            final BaseActivity activity = (BaseActivity) getActivity();
            boomMenuButton.setOnSubButtonClickListener(new BoomMenuButton.OnSubButtonClickListener() {
                @Override
                public void onClick(int index) {
                    switch (index) {
                        case 0://开通D+0，低费率机构为开通D+1
                            if (!App.instance.isLowRateOrganId()) {
                                if (isLogin()) {
                                    checkUser(new CheckUserListener() {
                                        @Override
                                        public void isApproval(boolean isApproval) {
                                            if (isApproval) {

                                                if (activity.getUserInfo().getMerchantT0Status().equals("0")) {
                                                    Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                                                } else if (activity.getUserInfo().getMerchantT0Status().equals("2")) {
                                                    Toast.makeText(activity, "您的D+0提额正在审核中", Toast.LENGTH_SHORT).show();
                                                } else if (activity.getUserInfo().getMerchantT0Status().equals("1") || activity.getUserInfo().getMerchantT0Status().equals("3")) {
                                                    UserFragment.this.startActivity(OpenD0Activity.class);
                                                } else {
                                                    Toast.makeText(activity, "您的D+0提额己审核通过", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        }
                                    });
                                }

                            } else {
                                final UserInfo userInfo = activity.getUserInfo();
                                if (userInfo != null) {
                                    final String d1Status = userInfo.getD1Status();
                                    if (d1Status != null) {
                                        if (d1Status.equals("0") || d1Status.equals("")) {
                                            DialogUtils.confirmDialog("", "开通D+1服务将增收0.10%的交易手续费，是否确认开通？", activity, new DialogUtils.DialogListener() {
                                                @Override
                                                public void onClick(int which) {
                                                    if (which == 1) {
                                                        checkUser(new CheckUserListener() {
                                                            @Override
                                                            public void isApproval(boolean isApproval) {
                                                                if (isApproval) {
                                                                    UserUtils.openD1(activity, new UserUtils.OpenD1Listener() {
                                                                        @Override
                                                                        public void finish(final boolean isSuccess, final String message) {
                                                                            activity.runOnUiThread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (isSuccess) {
                                                                                        userInfo.setD1Status("1");
                                                                                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                                                    } else {
                                                                                        if (message != null) {
                                                                                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                                                        } else {
                                                                                            Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else if (d1Status.equals("1")) {
                                            Toast.makeText(activity, "您的D+1服务已开通", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }
                            break;
                        case 1: //开通D+1
                            final UserInfo userInfo2 = activity.getUserInfo();
                            if (userInfo2 != null) {
                                final String d1Status = userInfo2.getD1Status();
                                if (d1Status != null) {
                                    if (d1Status.equals("0") || d1Status.equals("")) {
                                        DialogUtils.confirmDialog("", "开通D+1服务将增收0.10%的交易手续费，是否确认开通？", activity, new DialogUtils.DialogListener() {
                                            @Override
                                            public void onClick(int which) {
                                                if (which == 1) {
                                                    checkUser(new CheckUserListener() {
                                                        @Override
                                                        public void isApproval(boolean isApproval) {
                                                            if (isApproval) {
                                                                UserUtils.openD1(activity, new UserUtils.OpenD1Listener() {
                                                                    @Override
                                                                    public void finish(final boolean isSuccess, final String message) {
                                                                        activity.runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                if (isSuccess) {
                                                                                    userInfo2.setD1Status("1");
                                                                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                                                } else {
                                                                                    if (message != null) {
                                                                                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                                                    } else {
                                                                                        Toast.makeText(activity, "", Toast.LENGTH_SHORT).show();
                                                                                    }
                                                                                }
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    } else if (d1Status.equals("1")) {
                                        Toast.makeText(activity, "您的D+1服务已开通", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                            break;
                    }
                }
            });
        } else {
            layoutItem.setVisibility(View.GONE);
        }

    }

    public static String getMutliLineString(String str) {
        char[] cs = str.toCharArray();
        String ret = "";
        for (char c : cs) {
            ret += c + "\n";
        }
        return ret.substring(0, ret.length() - 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        x.view().inject(this, view);
        initView(view);
        // the unread count: MainActivity's first update runs before this page is attached
        notificationUpdate();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        UserInfo userInfo = ((BaseActivity) getActivity()).getUserInfo();
        if (userInfo != null) {
            if (userInfo.getBindStatus()) {
                String merchantName = userInfo.getMerchantName();
                String merchantStatus = getApp().getUserInfo().getMerchantStatus();
                if (merchantStatus.equals("1") || merchantStatus.equals("2")) {
                    merchantName += "";
                } else if (merchantStatus.equals("0") || merchantStatus.equals("3")) {
                    merchantName += "";
                } else if (merchantStatus.equals("5")) {
                    merchantName += "";
                }
                textUserName.setText(merchantName);
            } else {
                textUserName.setText("");
            }
        }

    }

    public void signIn() {

        try {

            TradeProcess.instance.stop();
            Bundle args = new Bundle();
            args.putBoolean("isShowSuccessMessage", false);
            TradeProcess.instance.start(SignInTrans.class, args, true, new TransHandlerListener() {
                @Override
                public void onTransSucceed() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TradeProcessDialog.show(getApp().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_SUCCESS, "", false, false);
                        }
                    });
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TradeProcessDialog.dismissDialog();
                                    }
                                });
                            } catch (InterruptedException e) {
                            }
                        }
                    }).start();
                }

                @Override
                public void onTransFailed() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startActivity(Class<?> activity) {
        startActivity(activity, null);
    }

    public void startActivity(Class<?> activity, Bundle bundle) {
        Activity that = getActivity();
        Intent intent = new Intent();
        intent.setClass(that, activity);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        that.startActivity(intent);
    }

    public void mainKey() {
        try {
            TradeProcess.instance.stop();
            Bundle args = new Bundle();
            args.putBoolean("isShowSuccessMessage", false);
            TradeProcess.instance.start(MainKeyTrans.class, args, true, new TransHandlerListener() {
                @Override
                public void onTransSucceed() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TradeProcessDialog.show(getApp().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_SUCCESS, "", false, false);
                        }
                    });
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TradeProcessDialog.dismissDialog();
                                    }
                                });
                            } catch (InterruptedException e) {
                            }
                        }
                    }).start();
                }

                @Override
                public void onTransFailed() {
                }
            });
        } catch (Exception e) {

        }
    }

}
