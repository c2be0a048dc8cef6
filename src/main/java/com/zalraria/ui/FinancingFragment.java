/*
 * Hosts the financing screen: a two-page ViewPager with a list tab and an account tab, a sliding
 * underline under the tab titles, a dismissible help tip, and an overlay that covers the content
 * while the merchant is not approved. initView shows the overlay when the local approval check
 * fails. Tapping the overlay runs checkUser, which first makes sure a user is logged in and then
 * asks the server for the merchant's status, opening the matching screen or dialog. handler hides
 * the overlay on notification 5 and forwards every notification to both child pages. Tab title
 * clicks switch pages, and page changes move the underline and recolour the titles.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.MerchantInfo;
import com.zalraria.ui.adapter.ViewPagerAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class FinancingFragment extends Fragment implements FragmentHandlerListener {


    /**
     * Both the lock-pattern screen and the login screen use this code; its value is the same 1
     * that checkUser uses for the merchant binding screen.
     */
    public static final int LOGIN_REQUEST_CODE=0x1;

    // 不用主页 ViewPager 的 id：两层页面同在 Activity 的 FragmentManager，页面标签按容器 id 区分
    @ViewInject(R.id.financing_viewpager)
    private ViewPager viewPager;
    // 两个标题
    @ViewInject(R.id.text_financing)
    private TextView financingTextView;
    @ViewInject(R.id.layout_financing_list)
    private LinearLayout financingLinearLayout;
    @ViewInject(R.id.text_help)
    private TextView text_help;

    @ViewInject(R.id.text_user)
    private TextView userTextView;
    @ViewInject(R.id.layout_user)
    private LinearLayout userLinearLayout;

    // 底部分割线
    @ViewInject(R.id.iv_tabline)
    private View mTabLine;
    // 屏幕的1/2
    private int widthScreen1_2;

    /**
     * Index order matters: position 0 is the list page and 1 the account page, matching the tab
     * clicks and onPageSelected. Every entry must implement FragmentHandlerListener, because
     * handler casts each one. Filled in initTab.
     */
    List<Fragment> fragmentList ;

    private ViewPagerAdapter viewPagerAapter;
    @ViewInject(R.id.layout_no_data)
    private RelativeLayout layout_no_data;
    @ViewInject(R.id.financing_tip_layout)
    private LinearLayout financingtiplayout;
    @ViewInject(R.id.financing_tip_img)
    private ImageView financing_tip_img;


    FragmentHandlerListener fragmentlistener;

    public FinancingFragment() {
    }

    public FinancingFragment( FragmentHandlerListener fragmentlistener) {
        this.fragmentlistener = fragmentlistener;
    }

    /**
     * The listener receives true when the merchant is approved and false on every other server
     * outcome. It is not called at all when no user is logged in, because isLogin then only
     * launches the login flow.
     */
    private void checkUser(CheckUserListener listener) {
        final BaseActivity activity = (BaseActivity) getActivity();
        if (isLogin()) {
            // The local approval flag skips the server round trip; only a merchant not yet marked
            // approved is checked remotely.
            if (!UserUtils.isApproval(activity)) {
                //向服务校验是否已经验证通过
                UserUtils.checkUserStatus(activity, new UserUtils.CheckUserStatusListener() {
                    @Override
                    public void finish(boolean success, String status) {
                        if (success) {//认证通过跳转

                            // Reports a successful result for request code 1 to this fragment's
                            // own onActivityResult before the status is examined.
                            onActivityResult(1, Activity.RESULT_OK, null);

                            // A null status is treated as empty, which falls through to the final
                            // else and shows the under-review dialog.
                            if (status == null) {
                                status = "";
                            }

                            // "4" is the only status reported as approved. "1" and "2" lead to the
                            // merchant info screen, "5" to the deregistered dialog, and any other
                            // value to the under-review dialog, all of which report false.
                            if (status.equals("4")) {
                                if (listener != null) {
                                    listener.isApproval(true);
                                }
                            } else {
                                if (status.equals("1") || status.equals("2")) {

                                    // Each branch posts its UI work with runOnUiThread, so dialogs
                                    // and the task start on the UI thread whichever thread the
                                    // status callback runs on.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The merchant info lookup runs inside an AsyncTask
                                            // handed to the activity's putAsyncTask;
                                            // MerchantInfoActivity is opened from the lookup's
                                            // callback whatever its success flag.
                                            activity.putAsyncTask(new AsyncTask<String, String, Boolean>() {
                                                @Override
                                                protected Boolean doInBackground(String... params) {
                                                    UserUtils.getMerchantInfo(activity, new UserUtils.GetMerchantInfoListener() {
                                                        @Override
                                                        public void finish(boolean success, MerchantInfo obj) {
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
                                        @Override
                                        public void run() {
                                            DialogUtils.alertDialog("提示信息", "商户已注销，请联系客服", DialogUtils.ICON_ERROR, activity, null);
                                        }
                                    });

                                } else {//其他
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogUtils.alertDialog("提示信息", "商户正在审核中", DialogUtils.ICON_ERROR, activity, null);

                                        }
                                    });

                                }
                                if (listener != null) {
                                    listener.isApproval(false);
                                }
                            }
                        } else {
                            // When the server check fails, the caller gets false first. A confirm
                            // dialog then asks for real-name verification, and only button
                            // position 1 opens the binding screen, with request code 1.
                            if (listener != null) {
                                listener.isApproval(false);
                            }

                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogUtils.confirmDialog("信息提示", "请实名认证开通POS收款", activity, new DialogUtils.DialogListener() {
                                        @Override
                                        public void onClick(int position) {
                                            if (position == 1) {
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
                // Already approved locally, so no request is sent and no dialog appears.
                if (listener != null) {
                    listener.isApproval(true);
                }
            }
        }
    }

    /**
     * Result callback for checkUser; true means the merchant is approved.
     */
    interface CheckUserListener {
        void isApproval(boolean status);
    }

    /**
     * Returns true only when the activity holds user info. Otherwise it returns false at once
     * after starting a login flow: the lock-pattern screen if the pattern switch is on and a
     * non-empty pattern is stored, else LoginActivity, both with LOGIN_REQUEST_CODE.
     */
    private boolean isLogin() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity.getUserInfo() == null) {
            boolean lockPatternFlag = activity.getApp().getLockPatternFlag();
            String lockPatternString = activity.getApp().getLockPattern();
            // 开关合法，手势密码合法
            if (lockPatternFlag && lockPatternString != null && !lockPatternString.equals("")) {
                Intent lockPatternIntent = new Intent(getActivity(), LockPatternActivity.class);
                lockPatternIntent.putExtra("LOCK_PATTERN_STATUS", true);
                // Started from the fragment, so its result comes back to this fragment's
                // onActivityResult, whereas the login screen below is started through the
                // activity.
                startActivityForResult(lockPatternIntent, LOGIN_REQUEST_CODE);
            } else {
                activity.startActivityForResult(LoginActivity.class,LOGIN_REQUEST_CODE);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The overlay hides only when checkUser reports approval; for every other outcome it stays on
     * screen.
     */
    @Event(value = R.id.layout_no_data)
    private void onLayoutnodataClick(View view) {
        checkUser(new CheckUserListener() {
            @Override
            public void isApproval(boolean status) {
                if (status) {
                    layout_no_data.setVisibility(View.GONE);
                }
            }
        });
    }

    @Event(value = R.id.layout_financing_list)
    private void onFinancingLayoutClick(View view) {
        viewPager.setCurrentItem(0, true);
    }

    @Event(value = R.id.layout_user)
    private void onFinancingUserLayoutClick(View view) {

        viewPager.setCurrentItem(1, true);
    }
    /**
     * Dismissing the tip clears the stored guide flag, so initView keeps the tip hidden the next
     * time the view is built.
     */
    @Event(value = R.id.financing_tip_img)
    private void onfinancingtipimgClick(View view) {
        financingtiplayout.setVisibility(View.GONE);
        AuthoSharePreference.putGuide(getActivity(),false);
    }
    /**
     * The help link dismisses the tip for good, just as the tip image does, and then opens the
     * financing help page in the in-app browser.
     */
    @Event(value = R.id.text_help)
    private void onTextHelpButtonClick(View view) {
        financingtiplayout.setVisibility(View.GONE);
        AuthoSharePreference.putGuide(getActivity(),false);
        WebBrowserActivity.showWebActivity(getActivity(),"理财帮助", App.instance.getRequestUrl().financinghelpUrl());
    }

    @Override
    public void handler(int tag, final Object field) {
         // Nothing happens once the fragment is detached; otherwise the work is posted to the UI
         // thread.
         if (getActivity()!= null)
         {
             getActivity().runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     // 5：商户审核状态通知
                     if (tag == 5) {
                         if (UserUtils.isApproval(getActivity())) {
                             layout_no_data.setVisibility(View.GONE);
                         }
                     }
                     // Every tag, including 5, is passed on to both pages in list order.
                     for (Fragment fragment : fragmentList) {
                         FragmentHandlerListener fragmentHandler = (FragmentHandlerListener) fragment;
                         fragmentHandler.handler(tag,field);
                     }

                 }
             });
         }
    }

    // 选项卡
    private void initTab() {
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(new FinancingListFragment(this));
        fragmentList.add(new FinancingAccountFragment(this));
        // support-v4 r7 没有 getChildFragmentManager，用所在 Activity 的 FragmentManager；
        // 内层页面待外层事务执行完后再添加（r7 不允许嵌套执行事务）
        viewPagerAapter = new ViewPagerAdapter(
                this.getFragmentManager(), fragmentList);
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(viewPagerAapter);
            }
        });
        // 添加页面切换监听器
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams) mTabLine
                        .getLayoutParams();
                // 以1/2平滑等分速度滑动
                layout.leftMargin = (int) ((position + positionOffset) * widthScreen1_2);
                // 重新更新视图
                mTabLine.setLayoutParams(layout);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // 重置TextView的颜色
                resetTextViewColor();
                // 取得当前的TextView,并修改颜色
                TextView tv = null;
                switch (position) {
                    case 0:
                        tv = financingTextView;
                        break;
                    case 1:
                        tv = userTextView;
                        break;
                }
                if (tv != null) {
                    tv.setTextColor(getActivity().getResources().getColor(
                            R.color.app_main_color));
                }
            }
        });

        /**
         * 根据屏幕宽度给指标线设置长度
         */
        Display display = getActivity().getWindow().getWindowManager()
                .getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        // The underline is as wide as one tab, which is half the display width, and this same
        // value is the step that onPageScrolled multiplies by the page position.
        widthScreen1_2 = dm.widthPixels / 2;
        ViewGroup.LayoutParams lp = mTabLine.getLayoutParams();
        lp.width = widthScreen1_2;
        mTabLine.setLayoutParams(lp);

        viewPager.setCurrentItem(0);
    }

    // 重置颜色
    private void resetTextViewColor() {
        financingTextView.setTextColor(getActivity().getResources().getColor(
                R.color.app_disabled_color));
        userTextView.setTextColor(getActivity().getResources().getColor(
                R.color.app_disabled_color));


    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // 加载布局
        View view = inflater.inflate(R.layout.fragment_financing,
                container, false);
        // 注解注入
        x.view().inject(this, view);

        // 初始化视图
        initView(view);

        return view;
    }

    protected void initView(View view) {
        // 根据引导标志显示提示框
        if (AuthoSharePreference.getGuide(getActivity())){
            financingtiplayout.setVisibility(View.VISIBLE);
        }else {
            financingtiplayout.setVisibility(View.GONE);
        }

        // An unapproved merchant sees the overlay over the tabs until checkUser or a tag 5
        // notification confirms approval.
        if (!UserUtils.isApproval(getActivity())){//商户未认证审核通过时，提示商户没认证
            layout_no_data.setVisibility(View.VISIBLE);
        }
        // initTab uses the injected ViewPager and tab views, so it can only run after the
        // injection in onCreateView.
        initTab();

    }

}
