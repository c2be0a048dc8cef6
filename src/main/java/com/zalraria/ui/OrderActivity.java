/*
 * Shows an order image loaded from the "orderUrl" intent extra and can offer a withdrawal. The
 * next button opens WithdrawActivity, passing withdrawType 1 when chType is "0" and 0 for any
 * other non-null chType, and then closes this screen. The loading tip is hidden once the image
 * load finishes, whatever its outcome. initView runs after the image binding starts and sets the
 * tip image and button from the chType and canWithdraw extras.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;

import org.xutils.common.Callback;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 订单显示Activity
 */
public class OrderActivity extends BaseActivity {
	@ViewInject(R.id.image_tip)
	ImageView imageTip;
	@ViewInject(R.id.image_order)
	ImageView imageOrder;
	@ViewInject(R.id.btn_next)
	Button btnNext;
	@ViewInject(R.id.rl_tip)
	RelativeLayout rlTip;
	@ViewInject(R.id.tv_tip)
	TextView tvTip;

	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		finish();
	}

	@Event(R.id.btn_next)
	private void onNextButtonClick(View view) {
		// With no chType extra, the button does nothing.
		String chType = getIntent().getStringExtra("chType");
		if (chType != null) {
			if (chType.equals("0")) {
				Intent intent = new Intent(OrderActivity.this,
						WithdrawActivity.class);
				intent.putExtra("withdrawType", 1);
				// The withdrawal screen is started with request code 1001, and this screen
				// finishes right after starting it.
				startActivityForResult(intent, 1001);
				finish();
			} else {
				Intent intent = new Intent(OrderActivity.this,
						WithdrawActivity.class);
				intent.putExtra("withdrawType", 0);
				startActivityForResult(intent, 1001);
				finish();
			}
		}
	}

	@Override
	protected void initView() {
		super.initView();

		// finish() does not return, so the visibility setup below still runs.
		if (!isLoginAndLoadConfig()) {
			finish();
		}

		String chType = getIntent().getStringExtra("chType");
		// canWithdraw defaults to true when the extra is absent.
		boolean canWithdraw = getIntent().getBooleanExtra("canWithdraw", true);

		// For the com.zalraria.oem.yinshoubao package, the button and tip are always hidden. In
		// every other case they follow canWithdraw, but only when chType is present. When chType
		// is null, their visibility is left as the layout sets it.
		if (getApp().isYinShouBaoApp()) {
			if (getPackageName().equals("com.zalraria.oem.yinshoubao")) {
				btnNext.setVisibility(View.GONE);
				imageTip.setVisibility(View.GONE);
			} else {
				if (chType != null) {
					if (canWithdraw) {
						imageTip.setImageResource(R.drawable.withdraw_tip);
						imageTip.setVisibility(View.VISIBLE);
						btnNext.setText("立即提现");
						btnNext.setVisibility(View.VISIBLE);
					} else {
						imageTip.setVisibility(View.GONE);
						btnNext.setVisibility(View.GONE);
					}
				}
			}
		} else {
			if (chType != null) {
				if (canWithdraw) {
					imageTip.setImageResource(R.drawable.withdraw_tip);
					imageTip.setVisibility(View.VISIBLE);
					btnNext.setText("立即提现");
					btnNext.setVisibility(View.VISIBLE);
				} else {
					imageTip.setVisibility(View.GONE);
					btnNext.setVisibility(View.GONE);
				}

			}

		}
	}

	/**
	 * Tapping the tip image only hides it.
	 */
	@Event(R.id.image_tip)
	private void onImageTipButtonClick(View view) {
		imageTip.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		x.view().inject(this);

		String orderUrl = this.getIntent().getStringExtra("orderUrl");
		
		org.xutils.image.ImageOptions imageOptions = new org.xutils.image.ImageOptions.Builder()
				.setImageScaleType(ImageView.ScaleType.FIT_CENTER)
				.setPlaceholderScaleType(ImageView.ScaleType.FIT_CENTER).build();
		// onFinished follows success, error and cancel alike, so the loading tip is hidden in each
		// case.
		x.image().bind(imageOrder, orderUrl, imageOptions, new Callback.CommonCallback<Drawable>() {
			@Override
			public void onCancelled(Callback.CancelledException arg0) {

			}

			@Override
			public void onError(Throwable arg0, boolean arg1) {

			}

			@Override
			public void onFinished() {
				tvTip.setVisibility(View.GONE);
			}

			@Override
			public void onSuccess(Drawable arg0) {
            }
        });


        // initView is called after injection, because it uses the injected views.
        initView();
    }

}
