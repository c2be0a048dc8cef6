/*
 * Runs an on-screen six-digit PIN pad whose digit labels are shuffled once when the screen opens.
 * Key presses build value, which valueChange mirrors into the password field. Next requires
 * exactly six digits, then either encrypts the PIN through the controller on a background thread
 * or sends the raw digit bytes to TradeProcess as message 29. Back sends message 31. A watcher
 * thread (run) polls the controller's connection every second and closes the screen when it is
 * gone. The bCheckDeviceStatus flag ends that polling loop and is cleared by Next, back, onDestroy
 * and the watcher itself.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.DialogUtils;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.Random;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class PwdInputActivity extends BaseActivity implements Runnable {

    public static final String KEY_AMOUNT_LABEL = "amountLabelTextKey";
    public static final String KEY_ENCRYPT_PIN = "encryptPin";

    @Override
    protected boolean canSetCurrentActivity() {
        return false;
    }
    /**
     * Loop flag for the connection watcher in run(); once it is cleared, the thread leaves its
     * loop within about one second.
     */
    boolean bCheckDeviceStatus = true;
    @ViewInject(R.id.et_pwd)
    private EditText mPwdEditText;
    @ViewInject(R.id.text_num0)
    private TextView btn0;
    @ViewInject(R.id.text_num1)
    private TextView btn1;
    @ViewInject(R.id.text_num2)
    private TextView btn2;
    @ViewInject(R.id.text_num3)
    private TextView btn3;
    @ViewInject(R.id.text_num4)
    private TextView btn4;
    @ViewInject(R.id.text_num5)
    private TextView btn5;
    @ViewInject(R.id.text_num6)
    private TextView btn6;
    @ViewInject(R.id.text_num7)
    private TextView btn7;
    @ViewInject(R.id.text_num8)
    private TextView btn8;
    @ViewInject(R.id.text_num9)
    private TextView btn9;
    @ViewInject(R.id.icon_del)
    private IconFontView iconDel;
    @ViewInject(R.id.text_clear)
    private TextView btn_clear;
    @ViewInject(R.id.btn_next)
    private Button btnNext;
    /**
     * Set in initView from the KEY_ENCRYPT_PIN extra (default true); decides whether Next encrypts
     * the PIN or sends plain digit bytes.
     */
    boolean isEncryptPin = true;
    /**
     * Digits entered so far; the keypad, delete and clear listeners edit it, and valueChange
     * copies it into mPwdEditText.
     */
    private String value = "";
    /**
     * Upper bound on value's length; Next separately requires exactly six characters.
     */
    private int length = 6;
    @ViewInject(R.id.layout_amount)
    private LinearLayout amountLayout;
    @ViewInject(R.id.view_amount_line)
    private View viewAmountLine;
    @ViewInject(R.id.text_amount)
    private TextView mAmountTextView;
    @ViewInject(R.id.content_scroll_view)
    private ScrollView mContentScrollView;
    @ViewInject(R.id.text_card_no)
    private TextView mcardNoTexView;
    @ViewInject(R.id.text_amount_label)
    private TextView textAmountLabel;

    @Event(R.id.btn_next)
    private void onNextButtonClick(View view) {

        // Checks the edit text, which mirrors value: five digits show the toast, six go on.
        if (mPwdEditText.getText().length() != 6) {
            DialogUtils.showToast(PwdInputActivity.this, "请输入正确的密码");
        } else {
            // Clears the watcher flag before closing so the polling loop ends instead of
            // scheduling another finish.
            bCheckDeviceStatus = false;
            // finish() only schedules the close; the edit text is still read below and inside the
            // encryption thread.
            finish();
            if (isEncryptPin) {
                TradeProcessDialog.show(getApp().getCurrentActivity(), TradeProcessDialog.TradeStatus.NETWORK, "正在加密数据");
                // PIN encryption runs off the UI thread, using the card number from the "cardNo"
                // extra. A failure ends the trade as failed (49), as the controllers do.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TradeProcess p = TradeProcess.instance;
                            p.getController().encryptPin(p, PwdInputActivity.this.getIntent().getStringExtra("cardNo"), mPwdEditText.getText().toString());
                        } catch (Exception ex) {
                            TradeProcess.instance.sendEmptyMessage(49);
                        }
                    }
                }).start();

            } else {
                // Without encryption, message 29 carries the entered digits as bytes in obj, e.g.
                // "123456" becomes six bytes.
                Message msg = TradeProcess.instance.obtainMessage(29);
                msg.obj = mPwdEditText.getText().toString().getBytes();
                msg.sendToTarget();
            }

        }
    }

    @Event(R.id.btn_back)
    private void onBackButtonClick(View view) {
        // Back reports message 31 to TradeProcess and stops the watcher before the screen closes.
        TradeProcess.instance.sendEmptyMessage(31);
        bCheckDeviceStatus = false;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwd_keyboard);

        x.view().inject(this);

        initView();
    }

    // 随机数
    private int[] getRandomNum() {
        // Builds a shuffled 0-9 layout: each slot retries draws until it gets a nonzero digit not
        // yet in the array, or the first 0 drawn, which leaves the array's default 0 in that slot.
        // Unfilled slots still hold 0, so a drawn 0 never counts as unique. For example, if slots
        // 0-8 receive 1-9, slot 9 loops until a 0 is drawn and keeps its 0. The result is a
        // permutation of the ten digits.
        Random rand = new Random();
        boolean flag = true;
        boolean flag2 = true;
        boolean unique = false;
        int[] rands = new int[10];
        for (int i = 0; i < rands.length; i++) {

            flag = true;
            while (flag) {
                int rand_temp = rand.nextInt(10);
                // the first zero drawn keeps the array's default 0 at this position
                if (rand_temp == 0 && flag2) {
                    flag2 = false;
                    flag = false;
                }
                // Scans all ten slots, unfilled zeros included; unique ends true only when no slot
                // matches the draw.
                for (int temp : rands) {
                    if (rand_temp == temp) {
                        unique = false;
                        break;
                    } else {
                        unique = true;
                    }

                }
                if (unique) {
                    rands[i] = rand_temp;

                    break;
                }
            }
        }
        return rands;
	}
	/*
	 * 页面初始化
	 */
	@Override
	protected void initView () {
		super.initView();

        // Appends the pressed button's current label rather than a fixed digit, so input follows
        // the shuffled layout; presses beyond six digits are ignored.
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView tView = (TextView) v;
                String nubString = tView.getText().toString();
                if (value.length() < length) {// 输入长度限制
                    value += nubString;
                    valueChange();
                }

            }
        };

        btn0.setOnClickListener(listener);
        btn1.setOnClickListener(listener);
        btn2.setOnClickListener(listener);
        btn3.setOnClickListener(listener);
        btn4.setOnClickListener(listener);
        btn5.setOnClickListener(listener);
        btn6.setOnClickListener(listener);
        btn7.setOnClickListener(listener);
        btn8.setOnClickListener(listener);
        btn9.setOnClickListener(listener);

        iconDel.setIcon(App.instance.getIcon("icon_del"));
        iconDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Removes the last digit; a press on empty input changes nothing.
                if (value.length() > 0) {
                    value = value.substring(0, value.length() - 1);
                    valueChange();
                }

            }
        });

        btn_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clear empties the whole entry at once and refreshes the field.
                value = "";
                valueChange();
            }
        });

        isEncryptPin = getIntent().getBooleanExtra(KEY_ENCRYPT_PIN, true);

        // Without an "amount" extra, the amount row and its divider are hidden; with one, the
        // label text is replaced only by a non-empty KEY_AMOUNT_LABEL extra.
        if (getIntent().getStringExtra("amount") == null) {
            amountLayout.setVisibility(View.GONE);
            viewAmountLine.setVisibility(View.GONE);
        } else {
            String amountLabelText = getIntent().getStringExtra(KEY_AMOUNT_LABEL);
            if (amountLabelText != null && !amountLabelText.equals("")) {
                textAmountLabel.setText(amountLabelText);
            }
            mAmountTextView.setText(getIntent().getStringExtra("amount"));
        }

        mcardNoTexView.setText(getIntent().getStringExtra("cardNo"));
        // Shuffles the digit labels once per screen, so the layout stays fixed while it is open.
        updateKeyBoard();

        // Starts the connection watcher in run() on its own thread; it polls until
        // bCheckDeviceStatus is cleared.
        new Thread(this).start();
	}

    private void updateKeyBoard() {
        int[] rands = getRandomNum();
        // Button n shows rands[n]; e.g. rands beginning {7, 2, ...} labels btn0 as 7 and btn1 as
        // 2.
        btn0.setText(rands[0] + "");
        btn1.setText(rands[1] + "");
        btn2.setText(rands[2] + "");
        btn3.setText(rands[3] + "");
        btn4.setText(rands[4] + "");
        btn5.setText(rands[5] + "");
        btn6.setText(rands[6] + "");
        btn7.setText(rands[7] + "");
        btn8.setText(rands[8] + "");
        btn9.setText(rands[9] + "");
    }

    private void valueChange() {
        mPwdEditText.setText(value);

    }

    @Override
    protected void onDestroy() {
        // Stops the watcher loop on any teardown, including when the system destroys the screen.
        bCheckDeviceStatus = false;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key is handled like the back button and consumed by returning true;
        // other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            TradeProcess.instance.sendEmptyMessage(31);
            bCheckDeviceStatus = false;
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void run() {
        while (bCheckDeviceStatus) {
            try {
                // A missing controller counts as disconnected; either way, the flag is cleared and
                // the close is posted to the UI thread, ending the loop at its next check.
                if (TradeProcess.instance.getController() == null || !TradeProcess.instance.getController().isConnected()) {
                    bCheckDeviceStatus = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    });
                }
                // Polls once per second; exceptions, including an interrupted sleep, are ignored,
                // and the loop goes on while the flag is set.
                Thread.sleep(1000);
            } catch (Exception ex) {
            }
        }
    }
}
