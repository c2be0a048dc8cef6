/*
 * Home screen of a merchant app. It picks one of two layouts from the user's direct-mode value,
 * injects views with xUtils, sets icon glyphs, starts a rotating icon animation, and fetches
 * banner lists on background threads, handing results back through runOnUiThread. Taps reach
 * onButtonClick. It sends logged-out users to a lock-pattern or login screen and holds certain
 * tiles behind merchant approval, then homeItemClick opens an activity, a web page or an
 * "unavailable" toast, depending on app flags and control bits. A popup offers more services
 * through popclickListener. A runtime-registered broadcast receiver reloads the home-message
 * banner, and the owning listener gets message 3 while this class handles message 5.
 */
package com.zalraria.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.device.DeviceConnectType;
import com.zalraria.model.BannerBean;
import com.zalraria.model.DeviceParams;
import com.zalraria.model.FinancingProject;
import com.zalraria.model.MerchantInfo;
import com.zalraria.model.UserInfo;
import com.zalraria.trades.GetParamTrans;
import com.zalraria.trades.QueryTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.animation.RandomRotateAnimation;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.base.BaseFragment;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.ui.view.BannerSlideShowView;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DeviceUtils;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.utils.json.JsonUtil;
import com.zalraria.utils.jsonUtil;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * The lint suppression is needed because the only constructor takes a listener argument.
 */
@SuppressLint("ValidFragment") public class HomeFragment extends BaseFragment
    implements FragmentHandlerListener {

  /**
   * Shared request code for the lock-pattern, login and merchant-binding screens. It is also fed
   * to onActivityResult with RESULT_OK after a successful status check.
   */
  public static final int LOGIN_REQUEST_CODE = 1;
  /**
   * Request code sent with the location permission request in CheckPermission.
   */
  public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1001;
  /**
   * Registered in initView and unregistered in onDestroy. initView also unregisters any previous
   * instance first, so a second initView call does not leave two receivers registered.
   */
  private BroadcastReceiver receiveBroadCast;
  @ViewInject(R.id.text_user_name) TextView textUserName;
  @ViewInject(R.id.text_dev_info) TextView textDevInfo;
  /**
   * Banner filled by loadData from the banner URL; its tap callback does nothing.
   */
  @ViewInject(R.id.slide_show) BannerSlideShowView slideShowView;
  /**
   * Banner filled by getHomeMsg; taps either switch the main activity to its financing layout or
   * look up a financing project.
   */
  @ViewInject(R.id.slide_show2) BannerSlideShowView slideShowView2;
  @ViewInject(R.id.grid_cards) private GridView gridCard;

  /**
   * Parsed from the user's direct mode in onCreateView. 0 selects fragment_home, the first
   * animation icon set and share_pop_layout; any other value selects fragment_home_style2, the
   * second icon set and share_pop_layout40.
   */
  int modelContoral = 0;
  /**
   * Rotates the icon ids listed in initView; built anew on each initView call.
   */
  RandomRotateAnimation randomRotateAnimation;

  /**
   * Only message id 5 is acted on, and it re-renders the user name label; every other id is
   * ignored.
   */
  @Override public void handler(int messageId, Object object) {
    switch (messageId) {
      case 5:
        refreshUserInfo();
        break;
    }
  }

  @ViewInject(R.id.icon_pos_pay) IconFontView iconPosPay; //二维码收款

  @ViewInject(R.id.icon_quick_pay) IconFontView iconQuickPay; //刷卡收款

  @ViewInject(R.id.icon_weixin_pay) IconFontView iconWeixinPay; //微信扫码

  @ViewInject(R.id.icon_alipay_pay) IconFontView iconAlipayPay; //支付宝扫码

  @ViewInject(R.id.icon_card0) IconFontView iconCard0; //闹钟

  @ViewInject(R.id.icon_card1) IconFontView iconCard1; //惠买单

  @ViewInject(R.id.icon_card2) IconFontView iconCard2; //推荐有礼

  @ViewInject(R.id.icon_card3) IconFontView iconCard3; //我的商城

  @ViewInject(R.id.icon_card4) IconFontView iconCard4; //我要贷款

  @ViewInject(R.id.icon_card5) IconFontView iconCard5; //滴滴出行

  @ViewInject(R.id.icon_card6) IconFontView iconCard6; //E代驾

  @ViewInject(R.id.icon_card7) IconFontView iconCard7; //机票

  @ViewInject(R.id.icon_card8) IconFontView iconCard8; //电影票

  @ViewInject(R.id.icon_card9) IconFontView iconCard9; //信用卡申请

  @ViewInject(R.id.icon_card10) IconFontView iconCard10; //违章查询

  @ViewInject(R.id.icon_card11) IconFontView iconCard11; //快递查询

  @ViewInject(R.id.icon_card12) IconFontView iconCard12; //更多选项

  @ViewInject(R.id.icon_card100) IconFontView iconCard100; //取消

  @ViewInject(R.id.icon_card101) IconFontView iconCard101; //取消

  @ViewInject(R.id.icon_card1_wyzq) IconFontView iconcard1wyzq; //我要挣钱

  @ViewInject(R.id.icon_card1_wdsy) IconFontView iconcard1wdsy; //我的收益

  @ViewInject(R.id.icon_card1_wdtd) IconFontView iconcard1wdtd; //我的团队

  @ViewInject(R.id.icon_card1_phb) IconFontView iconcard1phb; //排行榜

  @ViewInject(R.id.icon_cardcp) IconFontView iconcardcp; //彩票

  @ViewInject(R.id.icon_card_kaniu) IconFontView iconcardkaniu; //卡牛极速贷

  @ViewInject(R.id.icon_card_jiufu) IconFontView iconcardjiufu; //社保服务

  @ViewInject(R.id.icon_card_hd) IconFontView iconcardhd; //好贷金融

  @ViewInject(R.id.icon_card_redranking) IconFontView iconcardredranking; //红包排行

  @ViewInject(R.id.layout_naozhong_content) RelativeLayout layoutnaozhongcontent; //闹钟

  @ViewInject(R.id.layout_naozhong) LinearLayout layoutnaozhong; //闹钟

  /**
   * Maps a layout id to its action. Some ids always open a screen or web page. Others first check
   * an app variant flag and/or a control bit from UserUtils.checkControlFlag, and show the
   * "service adjusted, not available" toast when a check fails. Any id not listed also ends in
   * that toast.
   */
  private void homeItemClick(int itemId) {
    BaseActivity activity = (BaseActivity) getActivity();
    if (itemId == R.id.layout_pos_pay
        || itemId == R.id.layout_weixin_pay
        || itemId == R.id.layout_alipay_pay) {
      // Any one of the three control bits is enough to open the scan-code payment screen.
      if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.POS_PAY)
          || UserUtils.checkControlFlag(activity, Constants.ControlBitmap.ONLINE_PAY)
          || UserUtils.checkControlFlag(activity, Constants.ControlBitmap.WEIXIN_PAY)) {
        activity.startActivity(ScanCodePaymentActivity.class);
      } else {
        Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
      }
    } else if (itemId == R.id.layout_quick_pay) {
      activity.startActivity(SwingCardActivity.class);
    } else if (itemId == R.id.layout_wallet) {
      // Wallet flow: with online pay the wallet opens. Otherwise T0 status "4" goes straight to
      // withdrawal, and any other status is re-fetched and routed by getRefreshUserStatus.
      if (getApp().isHavOnlinePay()) {
        activity.startActivity(WalletActivity.class);
      } else {
        if (activity.getUserInfo().getMerchantT0Status().equals("4")) {
          activity.startActivity(WithdrawActivity.class);
        } else {
          getRefreshUserStatus(activity);
        }
      }
    } else if (itemId == R.id.layout_loan) {
      if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.LOAN)) {
        WebBrowserActivity.showWebActivity(activity, null, "http://daikuan.merchant-portal.example");
      } else {
        Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
      }
    } else if (itemId == R.id.layout_shop) {
      // The shop needs both the financing variant and the SHOP control bit; missing either gives
      // the same toast.
      if (getApp().isFinancing()) {
        if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.SHOP)) {
          activity.startActivity(ShopMainActivity.class);
        } else {
          Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
      }
    } else if (itemId == R.id.layout_wyzq) {
      WebBrowserActivity.showRecommendWebActivity(getActivity(), "我要赚钱",
          App.instance.getRequestUrl().WyzqinviteUrl());
    } else if (itemId == R.id.layout_wdsy) {
      startActivity(new Intent(getActivity(), MyIncomeActivity.class));
    } else if (itemId == R.id.layout_wdtd) {
      startActivity(new Intent(getActivity(), MyTeamActivity.class));
    } else if (itemId == R.id.layout_phb) {
      startActivity(new Intent(getActivity(), RankingListActivity.class));
    } else if (itemId == R.id.layout_weizhang) {
      WebBrowserActivity.showWebActivity(getActivity(), "违章", "http://m.weizhang8.cn/");
    } else if (itemId == R.id.layout_recommend) {
      // The invite page gets the merchant number appended as a merchantId query parameter.
      // Financing and ZhiXinZhiFu variants both need the RECOMMEND bit; other variants get the
      // toast.
      if (getApp().isFinancing()) {
        if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.RECOMMEND)) {
          WebBrowserActivity.showRecommendWebActivity(getActivity(), "推荐有礼",
              App.instance.getRequestUrl().inviteUrl() + "?merchantId=" + getApp().getUserInfo()
                  .getMerchantNo());
        } else {

          Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
        }
      } else if (getApp().isZhiXinZhiFuApp()) {
        if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.RECOMMEND)) {
          WebBrowserActivity.showRecommendWebActivity(getActivity(), "推荐有礼",
              App.instance.getRequestUrl().inviteUrl() + "?merchantId=" + getApp().getUserInfo()
                  .getMerchantNo());
        } else {
          Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
      }
    } else if (itemId == R.id.layout_huimaidan) {
      if (getApp().isYinShouBaoApp()) {
        // In the YinShouBao variant, only this exact package name is refused. Other packages in
        // that variant, and all other variants, open the page.
        if (getActivity().getPackageName().equals("com.zalraria.oem.yinshoubao")) {
          Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
        } else {
          WebBrowserActivity.showWebActivity(getActivity(), "惠买单",
              "http://www.hybchina.com.cn/WeChatConsole/html/hyb-webApp.html ");
        }
      } else {
        WebBrowserActivity.showWebActivity(getActivity(), "惠买单",
            "http://www.hybchina.com.cn/WeChatConsole/html/hyb-webApp.html ");
      }
    } else if (itemId == R.id.layout_didichuxing) {
      WebBrowserActivity.showWebActivity(getActivity(), "滴滴出行",
          "http://common.diditaxi.com.cn/general/webEntry");
    } else if (itemId == R.id.layout_edaijia) {
      WebBrowserActivity.showWebActivity(getActivity(), "E代驾",
          "http://h5.edaijia.cn/app/index.html");
    } else if (itemId == R.id.layout_jipiao) {
      WebBrowserActivity.showWebActivity(getActivity(), "机票", "http://m.ctrip.com/html5/flight/");
    } else if (itemId == R.id.layout_dianyingpiao) {
      WebBrowserActivity.showWebActivity(getActivity(), "电影票",
          "https://h5.m.taobao.com/app/movie/pages/index/index.html");
    } else if (itemId == R.id.layout_caipiao) {
      WebBrowserActivity.showWebActivity(getActivity(), "彩票",
          "https://yun.haodai.com/Lottery/to?ref=YOUR_REF_ID");
    } else if (itemId == R.id.layout_baojie) {
      WebBrowserActivity.showWebActivity(getActivity(), "信用卡申请",
          "http://portal.merchant-portal.example:18081/bms/a/credit");
    } else if (itemId == R.id.layout_kuaidichaxun) {
      WebBrowserActivity.showWebActivity(getActivity(), "快递服务",
          "http://wap.guoguo-app.com/?togoList=1");
    } else if (itemId == R.id.layout_haodai) {
      WebBrowserActivity.showWebActivity(getActivity(), "金融超市",
          "http://portal.merchant-portal.example:18081/bms/a/webApp/finance");
    } else if (itemId == R.id.layout_kaniu) {
      WebBrowserActivity.showWebActivity(getActivity(), "极速贷款",
          "https://www.cardniu.com/loan/wx/speed-loan.html?channel=YOUR_CHANNEL_ID");
    } else if (itemId == R.id.layout_jiufu) {
      WebBrowserActivity.showWebActivity(getActivity(), "社保服务",
          "http://portal.merchant-portal.example:18081/bms/a/webApp/socialSecurity");
    } else if (itemId == R.id.layout_redranking) {
      if (getApp().isFinancing()) {
        activity.startActivity(RedPackgetDetailActivity.class);
      } else {
        Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
      }
    } else if (itemId == R.id.layout_gengduoxuanxiang) {
      // The "more options" tile opens the service popup instead of a screen.
      showPopupWindow();
    } else {
      Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * xUtils binds this handler to each listed resource id. It passes 1 as a fallback id and an
   * empty amount; the fallback is used only when the clicked view has no id.
   */
  @Event({
      2131427910, 2131427606, 2131427913, 2131427915, 2131427955, 2131427485, 2131427808,
      2131427809, 2131427905, 2131427907, 2131427917, 2131427918, 2131427921, 2131427939,
      2131427649, 2131427924, 2131427927, 2131427937, 2131427935, 2131427933, 2131427922,
      2131427941, 2131427943, 2131427947, 2131427925, 2131427919, 2131427929, 2131427931
  }) private void onButtonClick(View view) {
    onButtonClick(view, 1, "");
  }

  /**
   * Set only by the constructor, so the fragment must be built through it. It receives message 3
   * when the user name is tapped.
   */
  FragmentHandlerListener fragmentlistener;

  public HomeFragment(FragmentHandlerListener listener) {
    this.fragmentlistener = listener;
  }

  /**
   * True on API 23 and above, where Activity.checkSelfPermission and requestPermissions exist.
   * CheckPermission is only called behind this check.
   */
  private boolean canMakeSmores() {
    return (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
  }

  /**
   * Installs a thread policy for the calling thread that detects every StrictMode violation and
   * only logs it.
   */
  public static void closeStrictMode() {
    StrictMode.setThreadPolicy(
        new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
  }

  /**
   * Runs on a new thread: it posts cmd getHomeMsg with the merchant number to the web-app URL.
   * When "success" is true it parses "data" into banners and, if any exist, fills the second
   * banner on the UI thread. Any parse or network exception is only printed, so the banner just
   * stays unchanged.
   */
  private void getHomeMsg() {
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          Map<String, String> map = new HashMap<>();
          map.put("cmd", "getHomeMsg");
          map.put("merchantId", getApp().getUserInfo().getMerchantNo());
          String html = HttpUtils.httpPost(App.instance.getRequestUrl().webappUrl(), map);
          // A null or empty body is skipped without parsing.
          if (html != null && !html.equals("")) {
            System.err.println(html);
            JSONObject jsonObject = new JSONObject(html);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
              final List<BannerBean.Banner> bannerList =
                  jsonUtil.getList(jsonObject.getString("data"), BannerBean.Banner.class);
              if (bannerList.size() > 0) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override public void run() {
                    slideShowView2.setImageUrls(bannerList,
                        new BannerSlideShowView.BannerSelectMainBottonButton() {
                          @Override public void setSelectBottomButton(int itemIndex, String itemId) {
                            // Index 0 is special: it switches the main activity to its financing
                            // layout. Every other index looks up the project whose id the banner
                            // carries, starting from offset 0.
                            if (itemIndex == 0) {
                              App.instance.getMainActivity().selectonFinancingLayout();
                            } else {
                              getFinancingProject("0", itemId);
                            }
                          }
                        });
                    // The alarm content panel is shown as soon as one banner has readed equal to
                    // "false"; the loop stops at that first hit.
                    for (BannerBean.Banner banner : bannerList) {
                      if (banner.getReaded().equals("false")) {
                        layoutnaozhongcontent.setVisibility(View.VISIBLE);
                        break;
                      }
                    }
                  }
                });
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Paging offset shared by all getFinancingProject calls. Type "0" resets it, "1" advances it by
   * LIMIT, and any other type leaves it as is. Example: "0" then "1" then "1" sends start 0, 2000
   * and 4000.
   */
  private int idx = 0;

  private static final int LIMIT = 2000;
  /**
   * Static, so the project last chosen stays visible to other classes. It is overwritten only when
   * a matching id is found.
   */
  public static FinancingProject selectFinancingProject;

  /**
   * Fetches one page of projects on a new thread and scans "root" on the UI thread for the first
   * project whose id equals Id. That project is stored in selectFinancingProject and passed under
   * the "object" key to FinancingProjectInfoActivity. If nothing matches, nothing happens. The
   * type argument only steers the shared offset.
   */
  public void getFinancingProject(final String type, final String Id) {
    try {
      new Thread(new Runnable() {
        @Override public void run() {

          if (type.equals("0")) {
            idx = 0;
          } else if (type.equals("1")) {
            idx += LIMIT;
          }
          Map<String, String> map = new HashMap<String, String>();
          map.put("cmd", "getProject");
          map.put("start", idx + "");
          map.put("limit", LIMIT + "");

          final String html =
              HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), map);

          // A null response ends the lookup with no message to the user.
          if (html != null) {
            try {
              JSONObject jsonObject = new JSONObject(html);

              if (jsonObject != null) {

                boolean success = jsonObject.getBoolean("success");
                String message = jsonObject.getString("message");
                if (success) {
                  JSONObject data =
                      jsonObject.getJSONObject("data");
                  int start = data.getInt("start");
                  int limit = data.getInt("limit");
                  int totalProperty = data.getInt("totalProperty");
                  if (jsonObject != null) {

                    final JSONArray root = data.getJSONArray("root");
                    if (root != null) {

                      getActivity().runOnUiThread(new Runnable() {
                        @Override public void run() {
                          try {
                            for (int j = 0; j < root.length(); j++) {
                              FinancingProject financingProject = JsonUtil.fromJson(
                                  root.getJSONObject(j),
                                  FinancingProject.class);
                              // Null results from JsonUtil.fromJson are skipped, and the loop
                              // stops at the first match, so at most one info screen is opened.
                              if (financingProject != null && financingProject.getId().equals(Id)) {
                                selectFinancingProject = financingProject;
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("object", selectFinancingProject);
                                ((BaseActivity) getActivity()).startActivity(
                                    FinancingProjectInfoActivity.class, bundle);
                                break;
                              }
                            }
                          } catch (Exception e) {
                            e.printStackTrace();
                            // A JSON error while scanning the page prints the trace and shows a
                            // short failure toast.
                            Toast.makeText(getActivity(), "获取项目信息失败", Toast.LENGTH_SHORT).show();
                          }
                        }
                      });
                    }
                  }
                }
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }).start();
    } catch (Exception e) {
    }
  }

  /**
   * Same background-fetch pattern as getHomeMsg, but it posts an empty parameter map to the banner
   * URL. The results go into the first banner, and its callback ignores taps.
   */
  private void loadData() {
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          Map<String, String> map = new HashMap<>();

          String html = HttpUtils.httpPost(App.instance.getRequestUrl().bannerUrl(), map);

          if (html != null && !html.equals("")) {
            System.err.println(html);
            JSONObject jsonObject = new JSONObject(html);
            boolean success = jsonObject.getBoolean("success");
            if (success) {
              final List<BannerBean.Banner> bannerList =
                  jsonUtil.getList(jsonObject.getString("data"), BannerBean.Banner.class);
              if (bannerList.size() > 0) {
                getActivity().runOnUiThread(new Runnable() {
                  @Override public void run() {
                    slideShowView.setImageUrls(bannerList,
                        new BannerSlideShowView.BannerSelectMainBottonButton() {
                          @Override public void setSelectBottomButton(int itemIndex, String itemId) {
                          }
                        });
                  }
                });
              }
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }).start();
  }

  /**
   * Tapping the alarm entry shows the content panel; tapping the panel itself or the cancel layout
   * hides it again.
   */
  @Event({ R.id.layout_naozhong, R.id.layout_naozhong_content, R.id.canclebn_layout })
  private void onlayout_naozhong_contentButtonClick(
      View view) {
    switch (view.getId()) {
      case R.id.layout_naozhong:
        layoutnaozhongcontent.setVisibility(View.VISIBLE);

        break;
      case R.id.layout_naozhong_content:
        layoutnaozhongcontent.setVisibility(View.GONE);

        break;
      case R.id.canclebn_layout:
        layoutnaozhongcontent.setVisibility(View.GONE);

        break;
      default:
        break;
    }
  }

  /**
   * Entry point for every tile tap. With no user, it checks for a lock pattern: if the flag is on
   * and a non-empty pattern is stored, LockPatternActivity opens with LOCK_PATTERN_STATUS true;
   * otherwise LoginActivity opens, both for LOGIN_REQUEST_CODE. With a user, the ids listed below
   * need merchant approval first. Every other id is dispatched straight away.
   */
  private void onButtonClick(View view, int viewId, String amount) {
    BaseActivity activity = (BaseActivity) getActivity();
    if (activity.getUserInfo() == null) {
      boolean isLockPattern = getApp().getLockPatternFlag();

      String lockPattern = getApp().getLockPattern();
      if (isLockPattern && lockPattern != null && !lockPattern.equals("")) {
        //验证模式密码
        Intent intent = new Intent(getActivity(), LockPatternActivity.class);
        intent.putExtra("LOCK_PATTERN_STATUS", true);

        startActivityForResult(intent, LOGIN_REQUEST_CODE);
      } else {
        activity.startActivityForResult(LoginActivity.class, LOGIN_REQUEST_CODE);
      }
    } else {
      //以下功能需商户审核通过后才能使用
      if (view.getId() == R.id.layout_huimaidan
          || view.getId() == R.id.layout_pos_pay
          || view.getId() == R.id.layout_quick_pay
          || view.getId() == R.id.layout_recommend
          || view.getId() == R.id.layout_shop || view.getId() == R.id.layout_redranking
          || view.getId() == R.id.layout_wyzq
          || view.getId() == R.id.layout_wdsy
          || view.getId() == R.id.layout_wdtd
          || view.getId() == R.id.layout_phb) {

        // Unapproved merchants get a server status check. Its callback chooses between showing
        // merchant info, showing a notice dialog, re-running the tap, or offering identity
        // verification.
        if (!UserUtils.isApproval(activity)) {
          UserUtils.checkUserStatus(activity, new UserUtils.CheckUserStatusListener() {
            @Override public void finish(boolean result, String status) {
              if (result) {
                // Passes an OK result for LOGIN_REQUEST_CODE to this fragment's onActivityResult,
                // as if a login screen had returned.
                onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
                // A null status becomes empty, which falls to the final else and shows the "under
                // review" dialog.
                if (status == null) {
                  status = "";
                }
                if (!status.equals("4")) {
                  // Statuses "1" and "2" load merchant info in a background task held by the
                  // activity, then open MerchantInfoActivity whatever the lookup returned.
                  if (status.equals("1") || status.equals("2")) {
                    activity.runOnUiThread(new Runnable() {
                      @Override public void run() {
                        activity.putAsyncTask(new AsyncTask<String, String, Boolean>() {
                          @Override protected Boolean doInBackground(String... params) {
                            UserUtils.getMerchantInfo(activity,
                                new UserUtils.GetMerchantInfoListener() {
                                  @Override public void finish(boolean result, MerchantInfo info) {
                                    activity.startActivity(MerchantInfoActivity.class);
                                  }
                                });
                            return true;
                          }
                        });
                      }
                    });
                  } else if (status.equals("5")) {
                    activity.runOnUiThread(new Runnable() {
                      @Override public void run() {
                        DialogUtils.alertDialog("提示信息", "商户已注销，请联系客服", DialogUtils.ICON_ERROR,
                            activity, null);
                      }
                    });
                  } else {
                    activity.runOnUiThread(new Runnable() {
                      @Override public void run() {
                        DialogUtils.alertDialog("提示信息", "商户正在审核中", DialogUtils.ICON_ERROR,
                            activity, null);
                      }
                    });
                  }
                } else if (status.equals("4")) {
                  // Status "4" sends the original tap again through the single-argument handler,
                  // which restarts this whole check.
                  onButtonClick(view);
                }
              } else {
                activity.runOnUiThread(new Runnable() {
                  @Override public void run() {
                    // A failed status check asks the user to verify identity; only button 1 opens
                    // the binding screen, for LOGIN_REQUEST_CODE.
                    DialogUtils.confirmDialog("信息提示", "请实名认证开通POS收款", activity,
                        new DialogUtils.DialogListener() {
                          @Override public void onClick(int button) {
                            if (button == 1) {
                              activity.startActivityForResult(BindMerchantInfoStep2Activity.class,
                                  LOGIN_REQUEST_CODE);
                            }
                          }
                        });
                  }
                });
              }
            }
          });
        } else {
          int id = view.getId();
          // -1 is View.NO_ID; in that case the fallback viewId passed by the caller is used.
          if (id != -1) {
            viewId = id;
          }

          switch (viewId) {
            case R.id.text_user_name:
              // The user name label sends message 3 to the owning listener instead of going
              // through homeItemClick.
              fragmentlistener.handler(3, null);

              break;
            default:
              homeItemClick(viewId);
              break;
          }
        }
      } else {
        // This branch handles ids that need no approval and uses the same id fallback and dispatch
        // as above.
        int id = view.getId();
        if (id != -1) {
          viewId = id;
        }

        switch (viewId) {
          case R.id.text_user_name:
            fragmentlistener.handler(3, null);
            break;
          default:
            homeItemClick(viewId);
            break;
        }
      }
    }
  }

  /**
   * Disconnects only a controller that exists and is connected, and then clears it from
   * TradeProcess. The device label is hidden in every case.
   */
  @Event(value = R.id.button_disconnect) private void onDisconnectDeviceButtonClick(View view) {
    if (TradeProcess.instance.getController() != null
        && TradeProcess.instance.getController().isConnected()) {
      TradeProcess.instance.getController().disConnect(true);
      TradeProcess.instance.setController(null);
    }
    if (textDevInfo != null) {
      textDevInfo.setVisibility(View.INVISIBLE);
    }
  }

  private static final int PAGE_SIZE = 2000;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    if (getApp().getUserInfo() != null
        && getApp().getUserInfo().getDirectMode() != null && !getApp().getUserInfo()
        .getDirectMode()
        .equals("")) {
      // directMode must hold an integer string; any other text throws NumberFormatException here.
      // A null or empty value keeps the default 0.
      modelContoral = Integer.parseInt(getApp().getUserInfo().getDirectMode());
    }
    View view = null;

    if (modelContoral == 0) {
      view = inflater.inflate(R.layout.fragment_home, container, false);
    } else {
      view = inflater.inflate(R.layout.fragment_home_style2, container, false);
    }
    // Injection must come before initView, which reads the injected fields right away.
    x.view().inject(this, view);

    initView(view);
    AuthoSharePreference.getisSms(getActivity());
    if (canMakeSmores()) {
      CheckPermission();
    }

    return view;
  }

  /**
   * Created anew on each showPopupWindow call and dismissed by popclickListener before it acts.
   */
  PopupWindow popupWindow = null;

  /**
   * Checks ACCESS_FINE_LOCATION on the host activity and requests it with
   * WRITE_EXTERNAL_STORAGE_REQUEST_CODE when not granted. The request goes through the activity,
   * so its result reaches the activity's callback, not this fragment's.
   */
  public void CheckPermission() {
    int writeExternalStorage = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    if (writeExternalStorage != PackageManager.PERMISSION_GRANTED) {
      getActivity().requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
          WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
    }
  }

  /**
   * Inner class, so it reads the fragment's app through getApp. It reloads the home message only
   * in the financing variant, and exceptions are swallowed.
   */
  public class ReceiveBroadCast extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
      try {
        if (getApp().isFinancing()) {
          getHomeMsg();
        }
      } catch (Exception e) {
      }
    }
  }

  @ViewInject(R.id.icon_card13) IconFontView iconCard13; //余额查询

  @ViewInject(R.id.icon_card14) IconFontView iconCard14; //红包排行

  @ViewInject(R.id.icon_card15) IconFontView iconCard15; //抢购

  @ViewInject(R.id.icon_card16) IconFontView iconCard16; //便民服务

  /**
   * Re-registers the receiver for the custom "uchangeaction" broadcast, starts the icon animation
   * for the current layout and sets each icon glyph. It then shows the user name and, in the
   * financing variant, fetches home messages and shows the alarm entry. Banners load in both
   * layouts.
   */
  protected void initView(View view) {
    if (receiveBroadCast != null) {
      getActivity().unregisterReceiver(receiveBroadCast);
    }
    receiveBroadCast = new ReceiveBroadCast();
    IntentFilter filter = new IntentFilter();
    filter.addAction("android.intent.action.uchangeaction");
    //接收动态注册
    getActivity().registerReceiver(receiveBroadCast, filter);
    // The two layouts hold different tiles, so each passes its own fourteen icon ids to the
    // animation.
    if (modelContoral == 0) {
      randomRotateAnimation =
          new RandomRotateAnimation(getActivity(), view, R.id.icon_pos_pay, R.id.icon_quick_pay,
              R.id.icon_card_kaniu, R.id.icon_card_jiufu, R.id.icon_card_hd, R.id.icon_cardcp,
              R.id.icon_card_redranking, R.id.icon_card1, R.id.icon_card2, R.id.icon_card3,
              R.id.icon_card7, R.id.icon_card8, R.id.icon_card9, R.id.icon_card12);
    } else {
      randomRotateAnimation =
          new RandomRotateAnimation(getActivity(), view, R.id.icon_card1_wyzq, R.id.icon_card1_wdsy,
              R.id.icon_card1_wdtd, R.id.icon_card1_phb, R.id.icon_card_kaniu, R.id.icon_card_jiufu,
              R.id.icon_card_hd, R.id.icon_cardcp, R.id.icon_pos_pay, R.id.icon_quick_pay,
              R.id.icon_card1, R.id.icon_card3, R.id.icon_card9, R.id.icon_card12);
    }
    randomRotateAnimation.start();

    iconcard1wyzq.setIcon(App.instance.getIcon("icon_wyzq"));
    iconcard1wdsy.setIcon(App.instance.getIcon("icon_wdsy"));
    iconcard1wdtd.setIcon(App.instance.getIcon("icon_wdtd"));
    iconcard1phb.setIcon(App.instance.getIcon("icon_phb"));
    iconcardcp.setIcon(App.instance.getIcon("icon_cp"));
    iconcardhd.setIcon(App.instance.getIcon("icon_hd"));
    iconcardkaniu.setIcon(App.instance.getIcon("icon_kaniu"));
    iconcardjiufu.setIcon(App.instance.getIcon("icon_9f"));
    iconCard2.setIcon(App.instance.getIcon("icon_tuijianyouli"));
    iconCard5.setIcon(App.instance.getIcon("icon_didichuxing"));
    iconCard6.setIcon(App.instance.getIcon("icon_edaijia"));
    iconCard10.setIcon(App.instance.getIcon("icon_weizhang"));
    iconcardredranking.setIcon(App.instance.getIcon("icon_hongbaopaihang"));
    iconPosPay.setIcon(App.instance.getIcon("icon_erweima"));
    iconQuickPay.setIcon(App.instance.getIcon("icon_shuakashoukuan"));
    iconWeixinPay.setIcon(App.instance.getIcon("icon_home_weixin_pay"));
    iconAlipayPay.setIcon(App.instance.getIcon("icon_home_alipay"));
    iconCard100.setIcon(App.instance.getIcon("icon_cancle"));
    iconCard0.setIcon(App.instance.getIcon("icon_naozhong"));
    iconCard1.setIcon(App.instance.getIcon("icon_huimaidan"));
    iconCard3.setIcon(App.instance.getIcon("icon_wodeshangcheng"));
    iconCard4.setIcon(App.instance.getIcon("icon_woyaodaikuan"));
    iconCard7.setIcon(App.instance.getIcon("icon_jipiao"));
    iconCard8.setIcon(App.instance.getIcon("icon_dianyingpiao"));
    iconCard9.setIcon(App.instance.getIcon("icon_xinyongka"));
    iconCard11.setIcon(App.instance.getIcon("icon_kuaidichaxun"));
    iconCard12.setIcon(App.instance.getIcon("icon_gengduoxuanxiang"));
    // The label is rendered before any network fetch starts, so the user name shows at once.
    refreshUserInfo();
    // The alarm entry is visible only in the financing variant, which is also the only one that
    // loads home messages here.
    if (getApp().isFinancing()) {
      getHomeMsg();
      layoutnaozhong.setVisibility(View.VISIBLE);
    } else {
      layoutnaozhong.setVisibility(View.GONE);
    }

    if (modelContoral == 0) {
      loadData();
    } else {
      loadData();
    }
  }

  /**
   * With a connected controller, RevokeActivity opens straight away. Otherwise it requests device
   * parameters with an empty callback and runs GetParamTrans. Success opens RevokeActivity and
   * dismisses the trade dialog; failure shows a failure dialog on the app's current activity.
   * Exceptions are swallowed.
   */
  private void revoke() {
    final BaseActivity activity = (BaseActivity) getActivity();
    try {
      if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController()
          .isConnected()) {
        activity.startActivity(RevokeActivity.class);
        TradeProcessDialog.dismissDialog();
      } else {

        TradeProcess.instance.getDeviceParams(new DeviceUtils.GetDeviceParamsListener() {
          @Override public void result(DeviceParams deviceParams, String errorMessage) {
          }
        });

        TradeProcess.instance.start(GetParamTrans.class, null, true, new TransHandlerListener() {
          @Override public void onTransFailed() {
            TradeProcessDialog.show(getApp().getCurrentActivity(),
                TradeProcessDialog.TradeStatus.TRADE_FAILED, "获取参数失败", true, true);
          }

          @Override public void onTransSucceed() {
            activity.startActivity(RevokeActivity.class);
            TradeProcessDialog.dismissDialog();
          }
        });
      }
    } catch (Exception e) {

    }
  }

  /**
   * Inflates the popup layout for the current mode and attaches popclickListener to each service
   * item and to the background and cancel layouts. It then shows a full-screen popup centred over
   * the window.
   */
  private void showPopupWindow() {
    View view = null;
    if (modelContoral != 0) {
      view =
          LayoutInflater.from(getActivity()).inflate(R.layout.share_pop_layout40, null);
    } else {
      view =
          LayoutInflater.from(getActivity()).inflate(R.layout.share_pop_layout, null);
    }

    LinearLayout canclebn_layout = (LinearLayout) view.findViewById(R.id.canclebn_layout);
    LinearLayout mainlayout = (LinearLayout) view.findViewById(R.id.mainlayout);
    LinearLayout layout_40newadd = (LinearLayout) view.findViewById(R.id.layout_40newadd);
    LinearLayout layout_yukuanchaxun = (LinearLayout) view.findViewById(R.id.layout_yukuanchaxun);
    LinearLayout layout_qianggou = (LinearLayout) view.findViewById(R.id.layout_qianggou);
    LinearLayout layout_hongbaopaihang = (LinearLayout) view.findViewById(R.id.layout_hongbaopaihang);
    LinearLayout layout_jipiao = (LinearLayout) view.findViewById(R.id.layout_jipiao);
    LinearLayout layout_services = (LinearLayout) view.findViewById(R.id.layout_services);
    LinearLayout layout_weizhang = (LinearLayout) view.findViewById(R.id.layout_weizhang);
    LinearLayout layout_kuaidichaxun = (LinearLayout) view.findViewById(R.id.layout_kuaidichaxun);
    LinearLayout layout_didichuxing = (LinearLayout) view.findViewById(R.id.layout_didichuxing);
    LinearLayout layout_edaijia = (LinearLayout) view.findViewById(R.id.layout_edaijia);
    LinearLayout layout_dianyingpiao = (LinearLayout) view.findViewById(R.id.layout_dianyingpiao);
    // The background layout and the cancel layout have no case in popclickListener, so tapping
    // them only dismisses the popup.
    mainlayout.setOnClickListener(popclickListener);
    layout_yukuanchaxun.setOnClickListener(popclickListener);
    layout_qianggou.setOnClickListener(popclickListener);
    layout_hongbaopaihang.setOnClickListener(popclickListener);
    layout_jipiao.setOnClickListener(popclickListener);
    layout_dianyingpiao.setOnClickListener(popclickListener);
    layout_services.setOnClickListener(popclickListener);
    layout_weizhang.setOnClickListener(popclickListener);
    layout_kuaidichaxun.setOnClickListener(popclickListener);
    layout_didichuxing.setOnClickListener(popclickListener);
    layout_edaijia.setOnClickListener(popclickListener);
    canclebn_layout.setOnClickListener(popclickListener);

    // From here these icon fields point at views inside the popup, no longer at any views injected
    // from the home layout.
    iconCard11 = (IconFontView) view.findViewById(R.id.icon_card11);
    iconCard5 = (IconFontView) view.findViewById(R.id.icon_card5);
    iconCard6 = (IconFontView) view.findViewById(R.id.icon_card6);
    iconCard7 = (IconFontView) view.findViewById(R.id.icon_card7);
    iconCard8 = (IconFontView) view.findViewById(R.id.icon_card8);
    iconCard10 = (IconFontView) view.findViewById(R.id.icon_card10);

    iconCard11.setIcon(App.instance.getIcon("icon_kuaidichaxun"));
    iconCard5.setIcon(App.instance.getIcon("icon_didichuxing"));
    iconCard6.setIcon(App.instance.getIcon("icon_edaijia"));
    iconCard7.setIcon(App.instance.getIcon("icon_jipiao"));
    iconCard8.setIcon(App.instance.getIcon("icon_dianyingpiao"));
    iconCard10.setIcon(App.instance.getIcon("icon_weizhang"));

    iconCard13 = (IconFontView) view.findViewById(R.id.icon_card13);
    iconCard14 = (IconFontView) view.findViewById(R.id.icon_card14);
    iconCard15 = (IconFontView) view.findViewById(R.id.icon_card15);
    iconCard16 = (IconFontView) view.findViewById(R.id.icon_card16);
    iconCard101 = (IconFontView) view.findViewById(R.id.icon_card101);
    iconCard13.setIcon(App.instance.getIcon("icon_yukuanchaxun"));
    iconCard14.setIcon(App.instance.getIcon("icon_hongbaopaihang"));
    iconCard15.setIcon(App.instance.getIcon("icon_qianggou"));
    iconCard16.setIcon(App.instance.getIcon("icon_bianmingfuwu"));
    iconCard101.setIcon(App.instance.getIcon("icon_cancle"));
    popupWindow = new PopupWindow(getActivity());
    popupWindow.setBackgroundDrawable(null);
    popupWindow.setTouchable(true);
    // Outside-touchable plus focusable lets the popup take key input and touches beyond its
    // content.
    popupWindow.setOutsideTouchable(true);
    popupWindow.setFocusable(true);

    //设置PopupWindow的View
    popupWindow.setContentView(view);
    //设置PopupWindow的宽和高
    popupWindow.setWidth(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    popupWindow.setHeight(android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    //设置PopupWindow的动画
    popupWindow.setAnimationStyle(R.style.mystyle);

    //在屏幕中央显示PopupWindow
    popupWindow.showAtLocation(textUserName, Gravity.CENTER, 0, 0);
  }

  /**
   * Dismisses the popup first, then acts on the tapped item. Balance query needs the QUERY_BALANCE
   * bit; red-packet ranking needs the financing variant; convenience services need both the
   * financing variant and the CONVENIENT_LIFE bit. Flash sale always gives the toast, and ids with
   * no case just close the popup.
   */
  public View.OnClickListener popclickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      if (popupWindow.isShowing()) {
        popupWindow.dismiss();
      }
      final BaseActivity activity = (BaseActivity) getActivity();
      int id = v.getId();
      switch (id) {
        case R.id.layout_yukuanchaxun:
          if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.QUERY_BALANCE)) {
            query();
          } else {
            Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.layout_qianggou:
          Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
          break;
        case R.id.layout_hongbaopaihang:
          if (getApp().isFinancing()) {
            activity.startActivity(RedPackgetDetailActivity.class);
          } else {
            Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.layout_services:
          if (getApp().isFinancing()) {
            if (UserUtils.checkControlFlag(activity, Constants.ControlBitmap.CONVENIENT_LIFE)) {
              WebBrowserActivity.showWebActivity(getActivity(), "便民服务",
                  App.instance.getRequestUrl().convenienceUrl());
            } else {
              Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(getActivity(), "系统业务调整，暂不提供该服务", Toast.LENGTH_LONG).show();
          }
          break;
        case R.id.layout_weizhang:
          WebBrowserActivity.showWebActivity(getActivity(), "违章", "http://m.weizhang8.cn/");
          break;
        case R.id.layout_kuaidichaxun:
          WebBrowserActivity.showWebActivity(getActivity(), "快递服务",
              "http://wap.guoguo-app.com/?togoList=1");
          break;
        case R.id.layout_didichuxing:
          WebBrowserActivity.showWebActivity(getActivity(), "滴滴出行",
              "http://common.diditaxi.com.cn/general/webEntry");
          break;
        case R.id.layout_edaijia:
          WebBrowserActivity.showWebActivity(getActivity(), "E代驾",
              "http://h5.edaijia.cn/app/index.html");
          break;
        case R.id.layout_jipiao:
          WebBrowserActivity.showWebActivity(getActivity(), "机票",
              "http://m.ctrip.com/html5/flight/");
          break;
        case R.id.layout_dianyingpiao:
          WebBrowserActivity.showWebActivity(getActivity(), "电影票",
              "https://h5.m.taobao.com/app/movie/pages/index/index.html");
          break;
      }
    }
  };

  /**
   * Unregisters the receiver that initView registered; without this the activity would keep a live
   * receiver after the fragment is gone.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    if (receiveBroadCast != null) {
      getActivity().unregisterReceiver(receiveBroadCast);
    }
  }

  /**
   * Runs on the UI thread and resets the label to "not logged in" first, so a swallowed exception
   * leaves that text. A bound user gets the merchant name plus a status suffix: "1"/"2" audit
   * failed, "0"/"3" under review, "5" cancelled, anything else no suffix. Example: status "3"
   * gives name + "（审核中）". An unbound user gets the phone number plus a verification prompt.
   */
  public void refreshUserInfo() {
    if (getActivity() != null) {
      final BaseActivity activity = (BaseActivity) getActivity();
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          try {
            textUserName.setText("未登录");
            UserInfo userInfo = getApp().getUserInfo();
            if (userInfo != null) {
              if (UserUtils.isBindStatus(activity)) {
                String name = userInfo.getMerchantName();
                // The name comes from the app's user info but the status from the activity's user
                // info.
                String status = activity.getUserInfo().getMerchantStatus();
                if (status == null) {
                  status = "";
                }

                if (status.equals("1") || status.equals("2")) {
                  name += "（审核失败）";
                } else if (status.equals("0") || status.equals("3")) {
                  name += "（审核中）";
                } else if (status.equals("5")) {
                  name += "（已注销）";
                }

                textUserName.setText(name);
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

  /**
   * The device label shows "disconnect device:" with the last device name only for a connected
   * Bluetooth controller; any other state hides it.
   */
  @Override public void onResume() {
    super.onResume();
    if (TradeProcess.instance.getController() != null
        && TradeProcess.instance.getController().isConnected()
        && getApp().getDeviceConnectType() == DeviceConnectType.BLUETOOTH) {
      if (textDevInfo != null) {
        textDevInfo.setText("断开设备：" + getApp().getLastConnectDeviceName());
        textDevInfo.setVisibility(View.VISIBLE);
      }
    } else {
      if (textDevInfo != null) {
        textDevInfo.setVisibility(View.INVISIBLE);
      }
    }
  }

  /**
   * Starts the balance-query transaction; a toast reports failure only if start itself throws.
   */
  public void query() {
    final BaseActivity activity = (BaseActivity) getActivity();
    try {

      TradeProcess.instance.start(QueryTrans.class);
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(activity, "余额查询失败", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Re-fetches the user status, then branches on the T0 status on the UI thread. "0" means not
   * eligible and "2" under review, both shown as toasts. "1" asks before opening OpenD0Activity,
   * "3" opens it directly, and any other value opens WithdrawActivity. A failed refresh shows a
   * network toast.
   */
  public void getRefreshUserStatus(final BaseActivity activity) {
    UserUtils.refreshUserStatus(activity, new UserUtils.RefreshUserStatusListener() {
      @Override public void finish(boolean isSuccess) {
        activity.runOnUiThread(new Runnable() {
          @Override public void run() {
            if (isSuccess) {
              if (activity.getUserInfo().getMerchantT0Status().equals("0")) {
                Toast.makeText(activity, "您尚未满足开通线下D+0服务的条件!", Toast.LENGTH_SHORT)
                    .show();
              } else if (activity.getUserInfo().getMerchantT0Status().equals("2")) {
                Toast.makeText(activity, "线下D+0服务正在审核中，请耐心等待!", Toast.LENGTH_SHORT)
                    .show();
              } else if (activity.getUserInfo().getMerchantT0Status().equals("1")) {
                DialogUtils.confirmDialog("是否开通", "您当前未开通线下D+0服务，是否立即开通？",
                    activity, new DialogUtils.DialogListener() {
                      @Override public void onClick(int button) {
                        if (button == 1) {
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
              Toast.makeText(activity, "获取商户D+0服务状态失败，请检测网络", Toast.LENGTH_SHORT)
                  .show();
            }
          }
        });
      }
    });
  }
}
