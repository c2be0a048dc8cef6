/*
 * Starts three trades from buttons (sign-in, main key and IC parameters) and closes itself on
 * back. Each button hands a trade class to the shared TradeProcess.instance together with a
 * listener. For sign-in and main key, the bundle sets isShowSuccessMessage to false. Their
 * listener then shows a success dialog on the app's current activity and dismisses it two seconds
 * later. initView closes the screen when isLoginAndLoadConfig reports false.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.view.View;

import com.zalraria.R;
import com.zalraria.trades.ICParamsTrans;
import com.zalraria.trades.MainKeyTrans;
import com.zalraria.trades.SignInTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;

import org.xutils.x;
import org.xutils.view.annotation.Event;

public class OtherActivity extends BaseActivity {

	@Event(R.id.button_sign_in)
	private void onSignInButtonClick(View v) {
		signIn();
	}
	@Event(R.id.button_main_key)
	private void onMainKeyButtonClick(View v) {
		mainKey();
	}
	@Event(R.id.button_ic_params)
	private void onIcParamsButtonClick(View v) {
		icParams();
	}
	@Event(R.id.button_reset_device)
	private void onResetDeviceButtonClick(View v) {

	}

	@Event(R.id.btn_back)
	private void onBackButtonClick(View v) {
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other);
		// Binds the @Event click handlers above to their views; it has to follow setContentView so
		// the view ids exist in the inflated layout.
		x.view().inject(this);
		initView();
	}


	@Override
	protected void initView () {
		super.initView();

        // A failed check only calls finish(); no other setup is done here afterwards.
        if(!this.isLoginAndLoadConfig()){
            this.finish();
        }
	}

	public void signIn(){
		try {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isShowSuccessMessage", false);
			// The trade runs under TradeProcess; this listener only reacts to its outcome, and a
			// failure shows nothing from this screen.
			TradeProcess.instance.start(SignInTrans.class, bundle, true, new TransHandlerListener(){
				@Override
				public void onTransSucceed() {
					// Posting through runOnUiThread keeps the dialog on the main thread whatever
					// thread delivers the callback; it targets the activity the app reports as
					// current, which need not be this one.
					OtherActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TradeProcessDialog.show(getApp().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_SUCCESS,"签到成功",false,false);

						}
					});
					// A separate thread waits 2000 ms so the success dialog stays up about two
					// seconds, then posts the dismissal back to the UI thread; if the sleep is
					// interrupted, the dismissal is skipped.
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								OtherActivity.this.runOnUiThread(new Runnable() {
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

	public void mainKey() {
		try {
			Bundle bundle = new Bundle();
			bundle.putBoolean("isShowSuccessMessage", false);
			// Same flow as signIn, with MainKeyTrans and its own success text; here an exception
			// thrown by start is dropped without a stack trace.
			TradeProcess.instance.start(MainKeyTrans.class, bundle, true, new TransHandlerListener(){
				@Override
				public void onTransSucceed() {
					OtherActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TradeProcessDialog.show(getApp().getCurrentActivity(), TradeProcessDialog.TradeStatus.TRADE_SUCCESS,"主密钥成功",false,false);
						}
					});
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								OtherActivity.this.runOnUiThread(new Runnable() {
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

	public void icParams() {
		try {
			// IC parameters start with no bundle, false as the third argument, and a listener that
			// ignores both outcomes.
			TradeProcess.instance.start(ICParamsTrans.class, null, false, new TransHandlerListener(){
				@Override
				public void onTransSucceed() {

				}
				@Override
				public void onTransFailed() {

				}
			});
		} catch (Exception e) {

		}
	}
}
