/*
 * Shows a single, shared progress dialog for a card-payment trade and moves it through stages such
 * as connecting, reading the card, PIN entry and network work. Callers use the static show
 * overloads, which all reach the eight-argument version; it reuses the dialog in the static field,
 * or rebuilds it when the calling activity changes, then posts the view updates to that activity's
 * UI thread. The stage image depends on both the TradeStatus and the device type set in App.
 * startCountdown adds a timeout that acts like the OK button when it runs out. showDeviceSelect
 * swaps the image for a grid of device types; picking one stores the choice and asks TradeProcess
 * to reconnect.
 */
package com.zalraria.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.device.DeviceType;
import com.zalraria.model.DeviceTypeBean;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.adapter.DeviceGridViewAdapter;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.ArrayList;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import pl.droidsonroids.gif.GifImageView;

/**
 * A dialog shown with a transparent style whose views are bound by xUtils injection. Instances are
 * normally reached through the static field below and not held by callers.
 */
public class TradeProcessDialog extends Dialog {

    /**
     * The one dialog that every static method works on. show creates it on first use and replaces
     * it when a different activity calls show. It stays null until then, so getInstance and
     * startCountdown depend on show having run.
     */
    static TradeProcessDialog dialog;
    /**
     * Set to true by showDeviceSelect and back to false by dismissDialog, cancel, the back icon
     * and a grid item click.
     */
    public static boolean isShowDeviceList = false;
    @ViewInject(R.id.image_show)
    private GifImageView imageShow;

    /**
     * The activity that built this dialog. show compares it by identity to decide whether to reuse
     * the dialog, and it supplies the UI thread for the countdown and the device grid.
     */
    BaseActivity tradeContext;
    @ViewInject(R.id.btn_ok)
    private Button btnOk;
    @ViewInject(R.id.text_title)
    private TextView textTitle;
    @ViewInject(R.id.text_tip)
    private TextView textTip;
    @ViewInject(R.id.icon_back)
    private IconFontView iconBack;

    @ViewInject(R.id.layout_device_select)
    private View layoutDeviceSelect;
    @ViewInject(R.id.grid_devices)
    private GridView gridDevices;

    /**
     * Safe to call before any show: a null or hidden dialog is skipped, and any exception from
     * dismiss is swallowed. The flag is cleared even when nothing is showing.
     */
    public static void dismissDialog() {
        try {
            isShowDeviceList = false;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null until show has built a dialog, and after show has dropped a dialog for another
     * activity it returns the new one.
     */
    public static TradeProcessDialog getInstance() {
        return dialog;
    }

    public TradeProcessDialog(BaseActivity context) {
        super(context, R.style.transparent);
        View view = LayoutInflater.from(context).inflate(R.layout.include_trade_process, null);
        setContentView(view);
        // Injection has to come before initView, because initView and the setters use the bound
        // views.
        x.view().inject(this, view);
        initView();
        tradeContext = context;
    }

    /**
     * Sets white drawing-cache settings on the stage image and installs the cancel behaviour.
     */
    private void initView() {
        imageShow = (GifImageView) findViewById(R.id.image_show);
        imageShow.setDrawingCacheBackgroundColor(Color.WHITE);
        imageShow.setDrawingCacheEnabled(true);
        imageShow.setDrawingCacheQuality(255);
        // Not cancellable by default. setBackButtonVisible(true) turns cancelling back on, and the
        // back key then stops the trade as the back icon does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // Runs only when cancelling is allowed, which setBackButtonVisible(true) turns on.
        // Cancelling then stops the trade the same way the back icon does.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                isShowDeviceList = false;
                TradeProcess.instance.stop();
            }
        });
    }

    /**
     * Stops the trade before dismissing, so closing the dialog this way always ends the trade
     * process.
     */
    @Event(R.id.icon_back)
    private void onBackButtonClick(View v) {
        isShowDeviceList = false;
        TradeProcess.instance.stop();
        dismiss();
    }

    /**
     * With a listener, the listener receives the OK button's id and the dialog stays open until
     * the listener acts. Without one, the trade is stopped and the dialog dismissed.
     */
    @Event(R.id.btn_ok)
    private void onOkClick(View v) {
        if (dialogListener != null) {
            dialogListener.onClick(v.getId());
        } else {
            TradeProcess.instance.stop();
            dismiss();
        }
    }

    /**
     * Each stage carries a default drawable and a default tip. The tip is used when show gets a
     * null tip, and the drawable is used when the device type has no image for that stage.
     */
    public static enum TradeStatus {
        WAIT_CONNECT_DEVICE(R.drawable.me11_connect, "等待设备连接"),
        SEARCH_DEVICE(R.drawable.me30_search, "正在搜索设备"),
        CONNECT_DEVICE(R.drawable.me30_connect, "正在连接设备"),
        CARD_READER(R.drawable.me30_cardreader, "正在读卡"),
        PIN(R.drawable.me30_pin, "请输入密码"),
        NETWORK(R.drawable.me30_network, "正在网络通讯中"),
        TRADE_FAILED(R.drawable.failed, "交易失败"),
        TRADE_SUCCESS(R.drawable.success, "交易成功");

        private int resId;
        private String tip;

        TradeStatus(int resId, String tip) {
            this.resId = resId;
            this.tip = tip;
        }

        public int getResId() {
            return resId;
        }

        public String getTip() {
            return tip;
        }

        /**
         * Enum constants are single shared instances, so these setters change the default for
         * every later show call in the process, not only the current one.
         */
        public void setResId(int resId) {
            this.resId = resId;
        }

        public void setTip(String tip) {
            this.tip = tip;
        }
    }

    /**
     * Replaced on every show call. A null listener makes OK and the countdown timeout fall back to
     * stopping the trade and dismissing.
     */
    DialogUtils.DialogListener dialogListener;
    /**
     * Cleared by show and set by startCountdown. A pending countdown tick checks it and stops when
     * it is false.
     */
    static boolean canCountdown = false;

    /**
     * Picks the stage image for the current device type and writes it into the static dialog, so
     * dialog must be set before this runs. For example, ME11 with PIN shows me11_cardreader, and
     * ME30 with TRADE_SUCCESS reaches the final else and shows the enum's success drawable.
     * TRADE_FAILED and TRADE_SUCCESS always take their enum drawables.
     */
    private static void setSatatusImageShow(TradeStatus status) {
        // The ME11 branch has no case for WAIT_CONNECT_DEVICE or SEARCH_DEVICE, so those stages
        // use the enum defaults, me11_connect and me30_search.
        if (App.instance.getDeviceType() == DeviceType.ME11) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.me11_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.me11_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.me11_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.me11_cardreader);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.ME30) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.me30_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.me30_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.me30_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.me30_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.me30_pin);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.me30_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.BBPOS) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.m198_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.m198_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.m198_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.m198_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.m198_pin);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.m198_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.P27) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.p27_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.p27_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.p27_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.p27_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.p27_cardreader);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.p27_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.M60A1) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.m60a1_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.m60a1_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.m60a1_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.m60a1_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.m60a1_cardreader);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.M60A2) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.m60a2_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.m60a2_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.m60a2_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.m60a2_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.m60a2_cardreader);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.m60a2_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.M60B1) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.m60b_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.m60b_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.m60b_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.m60b_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.m60b_pin);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.m60b_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.P8) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.p8_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.p8_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.p8_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.p8_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.p8_pin);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.p8_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.ANFPOS) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.g30_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.g30_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.g30_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.g30_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.g30_pin);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.g30_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else if (App.instance.getDeviceType() == DeviceType.I21B) {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.i21b_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.i21b_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.i21b_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.i21b_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.i21b_cardreader);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.i21b_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        } else {
            if (status == TradeStatus.CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.p27_connect);
            } else if (status == TradeStatus.WAIT_CONNECT_DEVICE) {
                dialog.setImageShow(R.drawable.p27_connect);
            } else if (status == TradeStatus.CARD_READER) {
                dialog.setImageShow(R.drawable.p27_cardreader);
            } else if (status == TradeStatus.NETWORK) {
                dialog.setImageShow(R.drawable.p27_network);
            } else if (status == TradeStatus.PIN) {
                dialog.setImageShow(R.drawable.p27_cardreader);
            } else if (status == TradeStatus.SEARCH_DEVICE) {
                dialog.setImageShow(R.drawable.p27_search);
            } else {
                dialog.setImageShow(status.resId);
            }
        }
    }

    /**
     * Shortcut with the fixed default title, a null tip (so the stage's own tip is used), both
     * buttons hidden, the default button text and no listener.
     */
    public static void show(BaseActivity context, final TradeStatus status) {
        show(context, status, "正在交易", null, false, false, null, null);
    }

    public static void show(BaseActivity context, final TradeStatus status, final String tip) {
        show(context, status, "正在交易", tip, false, false, null, null);
    }

    public static void show(BaseActivity context, final TradeStatus status, final String title, final String tip) {
        show(context, status, title, tip, false, false, null, null);
    }

    public static void show(BaseActivity context, final TradeStatus status, final String title, final String tip, final boolean isBackButtonVisible, final boolean isOkButtonVisible) {
        show(context, status, title, tip, isBackButtonVisible, isOkButtonVisible, null, null);
    }


    /**
     * Works out which dialog to use on the calling thread and then posts every view change to the
     * context's UI thread. Exceptions in both parts are caught, so a failed update leaves the
     * dialog in its previous state.
     */
    public static void show(BaseActivity context, final TradeStatus status, final String title, final String tip, final boolean isBackButtonVisible, final boolean isOkButtonVisible, String okButtonText, final DialogUtils.DialogListener dialogListener) {
        try {
            // Clearing the flag makes any countdown tick still pending return without acting, so
            // each new stage starts with no active timeout.
            canCountdown = false;
            // A dialog made for another activity is never reused; one still showing is dismissed
            // on its own activity's thread.
            if (dialog != null && dialog.tradeContext != context) {
                if (dialog.isShowing()) {
                    // keep a reference, the static field is replaced before the runnable runs
                    final TradeProcessDialog oldDialog = dialog;
                    dialog.tradeContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                oldDialog.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                // Clearing the field forces a new dialog bound to the current activity on the next
                // step.
                dialog = null;
            }
            if (dialog == null) {
                dialog = new TradeProcessDialog(context);
            }

            // A null text falls back to the fixed default label, so the button never shows stale
            // text from an earlier call.
            final String mButtonText = okButtonText == null ? "返回" : okButtonText;

            // The runnable reads the static dialog when it runs, not when it is posted, so if
            // another show replaces the dialog first, these updates go to the newer one.
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Hides the device grid that showDeviceSelect may have left visible.
                        dialog.showImageView();
                        // A null title leaves the title from the previous call in place, unlike
                        // the tip, which always changes.
                        if (title != null) {
                            dialog.setTitle(title);
                        }
                        setSatatusImageShow(status);
                        String tipText = tip;
                        if (tip == null) {
                            tipText = status.getTip();
                        }
                        dialog.setTip(tipText);
                        // The countdown text is hidden at every stage change; it only reappears
                        // through startCountdown called after show.
                        dialog.textCountdown.setVisibility(View.INVISIBLE);
                        dialog.setBackButtonVisible(isBackButtonVisible);
                        dialog.setOkButtonText(mButtonText);
                        dialog.setOkButtonVisible(isOkButtonVisible);
                        dialog.setDialogListener(dialogListener);
                        // Showing only when hidden lets repeated calls update the open dialog in
                        // place instead of opening it again.
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e){
            // Only the preparation stage reaches this handler; failures inside the posted runnable
            // are swallowed there.
            e.printStackTrace();
        }
    }

    /**
     * Same as the main show with the default title, no custom button text and no listener.
     */
    public static void show(BaseActivity context, final TradeStatus status, final String tip, final boolean isBackButtonVisible, final boolean isOkButtonVisible) {
        show(context, status, "正在交易", tip, isBackButtonVisible, isOkButtonVisible, null, null);
    }

    /**
     * Returns the activity this dialog was built for, which may differ from the one a later show
     * was called with.
     */
    public BaseActivity getActivity() {
        return tradeContext;
    }

    @ViewInject(R.id.text_timeout_cnt)
    TextView textCountdown;
    /**
     * Start value of the timeout in one-second ticks, reset on each startCountdown.
     */
    static int cnt = 65;
    /**
     * Counts startCountdown calls. A tick left from an earlier call stops, so only one loop runs.
     */
    static int countdownRun;

    /**
     * Dereferences the static dialog at once, so it must follow a show call. The first tick comes
     * one second after the runnable runs and the timeout action fires on the 66th tick, about 66
     * seconds later, unless show or a newer startCountdown ends the loop first.
     */
    public static void startCountdown() {
        dialog.tradeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                canCountdown = true;
                cnt = 65;
                // This run's token; a tick posted by an earlier call sees a different value and
                // exits.
                final int run = ++countdownRun;
                dialog.textCountdown.setVisibility(View.VISIBLE);
                dialog.textCountdown.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // show() clears this flag, which ends the loop without removing the posted
                        // callback. A later startCountdown ends it the same way.
                        if (!canCountdown || run != countdownRun) {
                            return;
                        }
                        // Decrement before display: the first tick shows 64, and a value below ten
                        // gets a leading zero, so 5 shows as "05".
                        cnt--;
                        if (cnt < 10) {
                            dialog.textCountdown.setText("0" + String.valueOf(cnt));
                        } else {
                            dialog.textCountdown.setText(String.valueOf(cnt));
                        }
                        // Reschedules while the count is zero or more; the tick that takes it to
                        // -1 triggers the timeout.
                        if (cnt >= 0) {
                            dialog.textCountdown.postDelayed(this, 1000);
                        }else {
                            // Timeout does what an OK click does: the listener gets the OK
                            // button's id, otherwise the trade stops and the dialog closes.
                            if (dialog.dialogListener != null) {
                                dialog.dialogListener.onClick(dialog.btnOk.getId());
                            } else {
                                TradeProcess.instance.stop();
                                dialog.dismiss();
                            }
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * Keeps the back icon and cancelling in step, so the back key works exactly when the icon can
     * be seen and calls the cancel listener that stops the trade.
     */
    public void setBackButtonVisible(boolean visible) {
        if (visible) {
            iconBack.setVisibility(View.VISIBLE);
            setCancelable(true);
        } else {
            iconBack.setVisibility(View.INVISIBLE);
            setCancelable(false);
        }
    }

    public void setDialogListener(DialogUtils.DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * Changes only the drawable; whether the image is visible is handled by showImageView and
     * showDeviceSelect.
     */
    public void setImageShow(int imageResId) {
        imageShow.setImageResource(imageResId);
    }

    public void setOkButtonText(String text) {
        btnOk.setText(text);
    }

    /**
     * INVISIBLE, not GONE, so the button keeps its space in the layout whether shown or not.
     */
    public void setOkButtonVisible(boolean visible) {
        if (visible) {
            btnOk.setVisibility(View.VISIBLE);
        } else {
            btnOk.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The tip is always replaced; show passes the stage's default tip when given none.
     */
    public void setTip(String tip) {
        textTip.setText(tip);
    }

    public void setTitle(String title) {
        textTitle.setText(title);
    }

    /**
     * Swaps the stage image for a grid of device types, disconnects any connected controller and
     * waits for the user to choose. The UI work runs on the static dialog's activity, not this
     * instance's, so it expects this instance to be that dialog.
     */
    public void showDeviceSelect() {
        isShowDeviceList = true;
        dialog.tradeContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutDeviceSelect.setVisibility(View.VISIBLE);
                imageShow.setVisibility(View.INVISIBLE);
                final ArrayList<DeviceTypeBean> mlist = new ArrayList<DeviceTypeBean>();
                final DeviceGridViewAdapter adapter = new DeviceGridViewAdapter(tradeContext, mlist);
                mlist.clear();

                DeviceType deviceType = App.instance.getDeviceType();
                // The bean matching the current device type gets its select flag set so the grid
                // can highlight it; other beans keep whatever flag they already had.
                for (DeviceTypeBean bean : App.instance.getDeviceTypeList()) {
                    if (deviceType == bean.getDeviceType()) {
                        bean.setSelect(true);
                    }
                    mlist.add(bean);
                }

                // A single device type gets one full-width column; two or more share a two-column
                // grid.
                if (mlist.size() == 1) {
                    gridDevices.setNumColumns(1);
                } else {
                    gridDevices.setNumColumns(2);
                }
                gridDevices.setAdapter(adapter);

                // Any live connection is dropped and the controller cleared, so the reconnect
                // after a choice starts fresh.
                if (TradeProcess.instance.getController() != null && TradeProcess.instance.getController().isConnected()) {
                    TradeProcess.instance.getController().disConnect(true);
                    TradeProcess.instance.setController(null);
                }
                // Clears every select flag, marks only the tapped item and redraws the grid before
                // acting on the choice.
                gridDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        isShowDeviceList = false;
                        for (DeviceTypeBean bean : mlist) {
                            bean.setSelect(false);
                        }
                        mlist.get(position).setSelect(true);
                        adapter.notifyDataSetChanged();

                        // The new type is stored first, because reconnect and saveConfig both run
                        // after it and the stage images depend on it too.
                        App.instance.setDeviceType(mlist.get(position).getDeviceType());
                        TradeProcess.instance.reConnect();
                        App.instance.saveConfig();
                    }
                });
            }
        });
    }

    /**
     * Reverses showDeviceSelect's layout change; GONE removes the grid from the layout entirely
     * instead of only hiding it.
     */
    public void showImageView() {
        layoutDeviceSelect.setVisibility(View.GONE);
        imageShow.setVisibility(View.VISIBLE);
    }
}
