/*
 * Fills a detail screen for one transaction, taken from the app object where the list screen
 * stored it. initView labels the payment channel from chType and sets the status text, using a
 * different status scheme for each channel. It hides terminal, card and batch rows for non-POS
 * channels and shows or hides the order and revoke buttons. The order button opens the voucher
 * page. The back and revoke buttons end the screen with RESULT_CANCELED or RESULT_OK so the caller
 * can tell them apart.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalraria.Constants;
import com.zalraria.R;
import com.zalraria.model.TransDetail;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.widget.iconfont.IconFontView;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class TransInfoActivity extends BaseActivity {
	@ViewInject(R.id.layout_terminal_id)
	LinearLayout layoutTerminalNo;
	@ViewInject(R.id.layout_card_no)
	LinearLayout layoutCardNo;
	@ViewInject(R.id.layout_batch_no)
	LinearLayout layoutBatchNo;
	@ViewInject(R.id.layout_trace_no)
	LinearLayout layoutTraceNo;
	@ViewInject(R.id.text_amount)
	TextView textAmount;
	@ViewInject(R.id.text_batch_no)
	TextView textBatchNo;
	@ViewInject(R.id.text_card_no)
	TextView textCardNo;
	@ViewInject(R.id.text_merchant_name)
	TextView textMerchantName;
	@ViewInject(R.id.text_trans_time)
	TextView textTransTime;
	@ViewInject(R.id.text_trace_no)
	TextView textTraceNo;
	@ViewInject(R.id.text_ref_no)
	TextView textRefNo;
	@ViewInject(R.id.text_terminal_id)
	TextView textTerminalId;
	@ViewInject(R.id.text_status)
	TextView textStatus;
	@ViewInject(R.id.text_ch_type)
	TextView textChType;
	@ViewInject(R.id.image_flag)
	IconFontView imageFlag;
	@ViewInject(R.id.text_merchant_no)
	TextView textMerchantNo;
	@ViewInject(R.id.btn_order)
	Button btnOrder;
	@ViewInject(R.id.btn_revoke)
	Button btnRevoke;
	
	@Event(R.id.btn_back)
	private void onBackButtonClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Event(R.id.btn_order)
	private void onOrderButtonClick(View v){
		// transDetail is assigned in initView, so this click handler depends on initView having
		// run.
		String url = Constants.getVoucherUrl(transDetail.getId(), transDetail.getChType());
		Intent intent = new Intent(TransInfoActivity.this,OrderActivity.class);
		intent.putExtra("orderUrl", url);
		// The voucher page is opened with withdrawal turned off.
		intent.putExtra("canWithdraw", false);
		startActivity(intent);
	}
	
	@Event(R.id.btn_revoke)
	private void onRevokeButtonClick(View v){
		setResult(RESULT_OK);
		finish();
	}
	
	public static final int REVOKE_REQUEST_CODE = 10010;
	/**
	 * Intent extra that allows the revoke button; when the extra is absent it defaults to false
	 * and the button is hidden.
	 */
	public static final String CAN_REVOKE_KEY = "revokeKey";
	
	TransDetail transDetail;
	
	@Override
	protected void initView() {
		super.initView();
		if (!isLoginAndLoadConfig()) {
			finish();
		}
		
		// initView is called from onCreate on the UI thread, where runOnUiThread runs the block at
		// once, so the fields are filled before the animation below starts.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				getApp().getUserInfo();
				transDetail = getApp().getTransDetail();
				textMerchantName.setText(transDetail.getMerchantName());
				textMerchantNo.setText(transDetail.getMerchantId());
				textTerminalId.setText(transDetail.getTerminalId());
				textCardNo.setText(transDetail.getMaskCardNo());
				textTransTime.setText(transDetail.getTransDate());
				textBatchNo.setText(transDetail.getBatchNo());
				textTraceNo.setText(transDetail.getTraceNo());
				textRefNo.setText(transDetail.getRefNo());
				
				// A null or "0" chType is labelled as POS; codes "1" to "5" get their own labels,
				// and any other code leaves the label as the layout sets it.
				if (transDetail.getChType() != null && !transDetail.getChType().equals("0")) {
					if (transDetail.getChType().equals("1")) {
						textChType.setText("手机支付");
					}else if (transDetail.getChType().equals("2")) {
						textChType.setText("微信支付");
					}else if (transDetail.getChType().equals("3")) {
						textChType.setText("极速收款");
					}else if (transDetail.getChType().equals("4")) {
						textChType.setText("行业收款");
					}else if (transDetail.getChType().equals("5")) {
						textChType.setText("支付宝支付");
					}
				}else{
					textChType.setText("POS支付");
				}
				
				textAmount.setText(transDetail.getFormatTxAmt());
				
				String status = transDetail.getStatus();
				// The status scheme depends on the channel: for "1" success is "2", for "2" and
				// "5" success is "3", and for "3", other codes and POS, "1" means success while
				// anything else shows success followed by revocation.
				if (transDetail.getChType() != null && !transDetail.getChType().equals("0")) {
					if (transDetail.getChType().equals("1")) {
						layoutTerminalNo.setVisibility(View.GONE);
						layoutBatchNo.setVisibility(View.GONE);
						// status must be non-null here and below, since equals is called on it
						// directly.
						if (status.equals("1")) {
							textStatus.setText("受理中");
							btnOrder.setVisibility(View.GONE);
						}else if (status.equals("2")) {
							textStatus.setText("支付成功");
						}else {
							textStatus.setText("支付失败");
							btnOrder.setVisibility(View.GONE);
						}
					}else if (transDetail.getChType().equals("2")) {
						layoutTerminalNo.setVisibility(View.GONE);
						layoutCardNo.setVisibility(View.GONE);
						layoutBatchNo.setVisibility(View.GONE);
						btnOrder.setVisibility(View.GONE);
						if (status.equals("1")) {
							textStatus.setText("受理中");
						}else if (status.equals("3")) {
							textStatus.setText("支付成功");
						}else {
							textStatus.setText("支付失败");
						}
					}else if (transDetail.getChType().equals("3")) {// 极速收款
						layoutTerminalNo.setVisibility(View.GONE);
						layoutCardNo.setVisibility(View.GONE);
						layoutBatchNo.setVisibility(View.GONE);
						if (status.equals("1")) {
							textStatus.setText("支付成功");
						}else {
							textStatus.setText("支付成功，撤销成功");
						}
					}else if (transDetail.getChType().equals("5")) {
						layoutTerminalNo.setVisibility(View.GONE);
						layoutCardNo.setVisibility(View.GONE);
						layoutBatchNo.setVisibility(View.GONE);
						btnOrder.setVisibility(View.GONE);
						if (status.equals("1")) {
							textStatus.setText("受理中");
						}else if (status.equals("3")) {
							textStatus.setText("支付成功");
						}else {
							textStatus.setText("支付失败");
						}
					}else{
						layoutTerminalNo.setVisibility(View.GONE);
						layoutCardNo.setVisibility(View.GONE);
						layoutBatchNo.setVisibility(View.GONE);
						if (status.equals("1")) {
							textStatus.setText("支付成功");
						}else {
							textStatus.setText("支付成功，撤销成功");
						}
					}
				}else{
					if (status.equals("1")) {
						textStatus.setText("支付成功");
					}else {
						textStatus.setText("支付成功，撤销成功");
					}
				}
				
				// The revoke button appears only when status is "1" and the caller passed
				// CAN_REVOKE_KEY as true; for chType "1" that status reads as in progress.
				if (status.equals("1")) {
					if (getIntent().getBooleanExtra(CAN_REVOKE_KEY, false)) {
						btnRevoke.setVisibility(View.VISIBLE);
					}else {
						btnRevoke.setVisibility(View.GONE);
					}
				}else if (status.equals("2")){
					if (transDetail.getChType() != null && !transDetail.getChType().equals("0")) {
						
					}
				}
			}
		});
		
		// Starts the scale animation on the flag icon once the text fields are set.
		Animation scanAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_scale);
		imageFlag.startAnimation(scanAnimation);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trans_info);
		
		x.view().inject(this);
		
		initView();
	}
}
