/*
 * Hosts the app's main screen: a ViewPager of two or three fragments (home, an optional financing
 * page, user) with a bottom tab bar whose text colors, icons and sliding indicator follow the
 * selected page. onCreate inflates the layout and injects views and click handlers through xUtils,
 * then initView opens the shared database, registers two broadcast receivers and builds the tabs.
 * Callers switch pages through handler and its RequestCode values. The activity sends
 * notification, user-status and activity-result events back to every fragment through the same
 * FragmentHandlerListener interface. Destroying the activity ends the whole process.
 */
package com.zalraria.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.adapter.ViewPagerAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.UserUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@SuppressWarnings("unused")
public class MainActivity extends BaseActivity implements FragmentHandlerListener {

    public static final String KEY_TITLE = "title";

    /**
     * Intent extra names that MessageReceiver reads to build the dialog body.
     */
    public static final String KEY_MESSAGE = "message";

    public static final String KEY_EXTRAS = "extras";

    /**
     * True between onResume and onPause; it is static so it can be read without a reference to the
     * activity.
     */
    public static boolean isForeground = false;

    @ViewInject(R.id.id_viewpager)
    private ViewPager viewPager;

    @ViewInject(R.id.iv_tabline)
    private View mTabLine;

    @ViewInject(R.id.layout_home)

    private LinearLayout homeLinearLayout;
    @ViewInject(R.id.layout_financing)
    private LinearLayout financingLinearLayout;
    @ViewInject(R.id.layout_discount)
    private LinearLayout discountLinearLayout;
    @ViewInject(R.id.layout_user)
    private LinearLayout userLinearLayout;

    @ViewInject(R.id.layout_home_content)
    private LinearLayout cHomeLinearLayout;
    @ViewInject(R.id.layout_financing_content)
    private LinearLayout cMoreLinearLayout;
    @ViewInject(R.id.layout_discount_content)
    private LinearLayout cDiscountLinearLayout;
    @ViewInject(R.id.layout_user_content)
    private LinearLayout cUserLinearLayout;

    @ViewInject(R.id.text_home)
    private TextView homeTextView;
    @ViewInject(R.id.text_financing)
    private TextView financingTextView;
    @ViewInject(R.id.text_discount)
    private TextView discountTextView;
    @ViewInject(R.id.text_user)
    private TextView userTextView;

    @ViewInject(R.id.text_home_icon)
    private IconFontView textHomeIcon;
    @ViewInject(R.id.text_financing_icon)
    private IconFontView textFinancingIcon;
    @ViewInject(R.id.text_discount_icon)
    private IconFontView textDiscountIcon;
    @ViewInject(R.id.text_user_icon)
    private IconFontView textUserIcon;

    private ViewPagerAdapter viewPagerAapter;
    /**
     * Built in initTab and null until then; its order fixes the page indices: home, then financing
     * if enabled, then user.
     */
    List<Fragment> fragmentList;

    /**
     * Pixel width of one tab and of the indicator: screen width divided by the page count (3 with
     * financing, 2 without), also used as the step for the indicator's left margin.
     */
    private int widthScreen1_4;

    private MessageReceiver mMessageReceiver;
    private TradeProcess.HeadsetPlugReceiver headsetPlugReceiver;

    /**
     * Builds the fragments and adapter, wires page-change callbacks that recolor the tabs and
     * slide the indicator, sizes the indicator to one tab, then shows page 0 and highlights the
     * home tab by hand, so it is highlighted even without a page-selected callback.
     */
    private void initTab(){
        final int selectColor = getResources().getColor(R.color.app_main_color);
        fragmentList = new ArrayList<Fragment>();
        fragmentList.add(new HomeFragment(this));
        if(getApp().isFinancing()){
            fragmentList.add(new FinancingFragment(this));
        }
        fragmentList.add(new UserFragment(this));

        viewPagerAapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(viewPagerAapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                resetTextViewColor();
                // Page indices shift when the financing page is absent, so each layout maps
                // positions separately: with financing 0/1/2 are home/financing/user, without it
                // 0/1 are home/user.
                if(getApp().isFinancing()){
                    switch (arg0) {
                        case 0:
                            homeTextView.setTextColor(selectColor);
                            textHomeIcon.setIcon(App.instance.getIconValue("icon_home_selected"), 20, selectColor);
                            break;
                        case 1:
                            financingTextView.setTextColor(selectColor);
                            textFinancingIcon.setIcon(App.instance.getIconValue("icon_financing_selected"), 20, selectColor);
                            break;
                        case 2:
                            userTextView.setTextColor(selectColor);
                            textUserIcon.setIcon(App.instance.getIconValue("icon_user_selected"), 20, selectColor);
                            break;
                    }
                }else{
                    switch (arg0) {
                        case 0:
                            homeTextView.setTextColor(selectColor);
                            textHomeIcon.setIcon(App.instance.getIconValue("icon_home_selected"), 20, selectColor);
                            break;
                        case 1:
                            userTextView.setTextColor(selectColor);
                            textUserIcon.setIcon(App.instance.getIconValue("icon_user_selected"), 20, selectColor);
                            break;
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                // move the tab indicator along with the page scroll
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLine.getLayoutParams();
                // Position plus the fractional offset gives a continuous page position; for
                // example, with financing on a 1080 px screen (tab width 360), halfway from page 1
                // to page 2 gives 1.5 × 360 = 540 px.
                lp.leftMargin = (int)((position+positionOffset)*widthScreen1_4);
                mTabLine.setLayoutParams(lp);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });


        // the tab indicator is as wide as one tab
        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The divisor must match the number of pages added above, or the indicator width and its
        // travel no longer line up with the tabs.
        if(getApp().isFinancing()){
            widthScreen1_4 = outMetrics.widthPixels / 3;
        }else{
            widthScreen1_4 = outMetrics.widthPixels / 2;
        }
        ViewGroup.LayoutParams lp = mTabLine.getLayoutParams();
        lp.width = widthScreen1_4;
        mTabLine.setLayoutParams(lp);

        viewPager.setCurrentItem(0);
        resetTextViewColor();
        homeTextView.setTextColor(selectColor);
        textHomeIcon.setIcon(App.instance.getIconValue("icon_home_selected"), 20, selectColor);
    }

    @Event(R.id.layout_financing)
    private void onFinancingLayoutClick(View view) {
        viewPager.setCurrentItem(1, true);

    }

    @Event(R.id.layout_home)
    private void onHomeLayoutClick(View view) {

        viewPager.setCurrentItem(0, true);


    }

    @Event(R.id.layout_discount)
    private void onDiscountLayoutClick(View view) {
        viewPager.setCurrentItem(2, true);

    }

    @Event(R.id.layout_user)
    private void onUserLayoutClick(View view) {
        viewPager.setCurrentItem(3, true);

    }
    /**
     * Maps the page-select RequestCode values to the tab click handlers; data is ignored and any
     * other code does nothing.
     */
    @Override
    public void handler(int what, Object data) {
        switch (what){
            case RequestCode.SELECT_HOME_PAGE:
                onHomeLayoutClick(null);
                break;
            case RequestCode.SELECT_FINANCING_PAGE:
                onFinancingLayoutClick(null);
                break;
            case RequestCode.SELECT_DISCOUNT_PAGE:
                onDiscountLayoutClick(null);
                break;
            case RequestCode.SELECT_USER_PAGE:
                onUserLayoutClick(null);
                break;
        }
    }

    /**
     * Called from onCreate only after views are injected, because initTab reads the injected
     * fields.
     */
    @Override
    protected void initView() {
        super.initView();
        getApp().setMainActivity(this);
        // Opens the xUtils database at schema version 2 and turns on write-ahead logging each time
        // it is opened; the manager is stored on the application object for other screens.
        DbManager dbManager = x.getDb(new DbManager.DaoConfig()
                .setDbVersion(2)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        db.getDatabase().enableWriteAheadLogging();
                    }
                })
                .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                    @Override
                    public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                    }
                }));
        getApp().setDb(dbManager);

        // Both receivers registered here are unregistered in onDestroy.
        registerMessageReceiver();
        registerHeadsetPlugReceiver();
        UserUtils.getShareContent(this, null);
        // initTab must run before notificationUpdate, which iterates fragmentList.
        initTab();
        notificationUpdate();
        onHomeLayoutClick(null);
    }
    /**
     * Hands system headset plug and unplug broadcasts to the trade module's receiver.
     */
    private void registerHeadsetPlugReceiver() {
        headsetPlugReceiver = new TradeProcess.HeadsetPlugReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, intentFilter);
    }

    /**
     * Codes 0-3 ask the activity to switch pages through handler; codes 4-6 go from the activity
     * to each fragment's handler.
     */
    public static class RequestCode {
        public static final int SELECT_HOME_PAGE = 0;
        public static final int SELECT_FINANCING_PAGE = 1;
        public static final int SELECT_DISCOUNT_PAGE = 2;
        public static final int SELECT_USER_PAGE = 3;

        public static final int UPDATE_NOTIFICATION = 4;
        public static final int USER_STATUS_CHANGE = 5;
        public static final int ON_ACTIVITY_RESULT = 6;
    }


    /**
     * Sends UPDATE_NOTIFICATION to each fragment on a new thread; every fragment must implement
     * FragmentHandlerListener, or the cast throws ClassCastException.
     */
    public void notificationUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Fragment fragment : fragmentList) {
                    ((FragmentHandlerListener) fragment).handler(RequestCode.UPDATE_NOTIFICATION, null);
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each fragment receives the result, wrapped in an ActivityResultObject, before the
        // superclass handles it.
        for (Fragment fragment : fragmentList) {
            ((FragmentHandlerListener) fragment).handler(RequestCode.ON_ACTIVITY_RESULT, new ActivityResultObject(requestCode, resultCode, data));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception during setup closes all activities, shuts down the trade controller and
        // kills the process instead of leaving a half-built screen.
        try{
            super.onCreate(savedInstanceState);
            // Window features must be requested before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_main);
            AuthoSharePreference.putbigOut(this,false);
            // Injects views and @Event handlers before initView, which reads those fields.
            x.view().inject(this);
            initView();
        }catch (Exception e){
            try{
                getApp().killAllActivity();
                if(TradeProcess.instance.getController()!=null){
                    TradeProcess.instance.getController().onDestroy();
                }
                Process.killProcess(Process.myPid());
            }catch(Exception ee){
                ee.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        try {
            Log.d(getClass().getName(), "onDestroy");
            // Any exception here, such as one from a receiver that was never registered, is
            // swallowed so the teardown below still runs.
            unregisterReceiver(mMessageReceiver);
            unregisterReceiver(headsetPlugReceiver);
        }catch (Exception e){

        }
        try{
            // Tears down the whole app in order: every activity, the trade controller, this
            // package's background processes and finally this process.
            getApp().killAllActivity();
            if(TradeProcess.instance.getController()!=null){
                TradeProcess.instance.getController().onDestroy();
            }
            ActivityManager am = (ActivityManager) this
                    .getSystemService(Context.ACTIVITY_SERVICE);
            am.killBackgroundProcesses(this.getPackageName());
            Process.killProcess(Process.myPid());
        }catch(Exception e){

        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        isForeground = true;
        super.onResume();
    }

    /**
     * Returns all four tabs, including ones that may have no page, to the disabled color and
     * unselected icons at size 20 before one is highlighted.
     */
    private void resetTextViewColor(){
        int color = getResources().getColor(R.color.app_disabled_color);
        homeTextView.setTextColor(color);
        financingTextView.setTextColor(color);
        discountTextView.setTextColor(color);
        userTextView.setTextColor(color);

        textHomeIcon.setIcon(App.instance.getIconValue("icon_home"), 20, color);
        textFinancingIcon.setIcon(App.instance.getIconValue("icon_financing"), 20 ,color);
        textDiscountIcon.setIcon(App.instance.getIconValue("icon_discount"), 20 ,color);
        textUserIcon.setIcon(App.instance.getIconValue("icon_user"), 20 ,color);
    }

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second press within 2000 ms exits; for example, a press at t=10000 shows the
            // toast, and a press at t=11500 (1500 ms later) finishes and exits the process.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(MainActivity.this, "再按一次退出程序",Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                finish();
                System.exit(0);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends USER_STATUS_CHANGE to every fragment on a new thread, with the same cast requirement
     * as notificationUpdate.
     */
    public void refreshUserInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (Fragment fragment : fragmentList) {
                    ((FragmentHandlerListener) fragment).handler(RequestCode.USER_STATUS_CHANGE, null);
                }
            }
        }).start();
    }

    /**
     * Registers at high priority for the app's own message action.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, filter);
        }
    }

    public static final String MESSAGE_RECEIVED_ACTION = "COM.ZALRARIA.MESSAGE_RECEIVED_ACTION";

    /**
     * Shows each received message, plus any extras, in an alert dialog on this activity.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append(messge + "\n");
                // Extras get their own line only when present and non-empty.
                if (!(extras == null || "".equals(extras))) {
                    showMsg.append(extras + "\n");
                }
                DialogUtils.alertDialog("通知", showMsg.toString(), DialogUtils.ICON_ALARM, MainActivity.this, null);
            }
        }
    }

    /**
     * Jumps to page 1 without animation and highlights the financing tab directly.
     */
    public void selectonFinancingLayout() {
        final int selectColor = getResources().getColor(R.color.app_main_color);
        viewPager.setCurrentItem(1);
        resetTextViewColor();
        financingTextView.setTextColor(selectColor);
        textFinancingIcon.setIcon(App.instance.getIconValue("icon_financing_selected"), 20 ,selectColor);
    }

    /**
     * Carries the onActivityResult arguments to fragments as the data of an ON_ACTIVITY_RESULT
     * event.
     */
    public static class ActivityResultObject{
        private int requestCode;
        private int resultCode;
        private Intent data;

        public ActivityResultObject(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public Intent getData() {
            return data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public void setData(Intent data) {
            this.data = data;
        }

        public void setRequestCode(int requestCode) {
            this.requestCode = requestCode;
        }

        public void setResultCode(int resultCode) {
            this.resultCode = resultCode;
        }
    }
}
