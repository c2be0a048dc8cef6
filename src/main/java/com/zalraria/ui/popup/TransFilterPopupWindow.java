/*
 * Shows a full-screen filter popup with two radio groups, one setting a transaction-type code and
 * one a time-range code, and reports the chosen pair to a listener when submit is pressed.
 * initViews looks up the views, initEvents wires the click and check-change listeners, and init
 * preselects rb_trans_all and rb_time_onemonth. init and initEvents use fields that only initViews
 * assigns, so initViews has to run before them. The check-change listeners keep transType and
 * timeType in step with the groups, and setFilter works by checking buttons so that those
 * listeners update the fields.
 */
package com.zalraria.ui.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zalraria.R;
import com.zalraria.ui.base.BasePopupWindow;

public class TransFilterPopupWindow extends BasePopupWindow {

	/**
	 * Receives the codes held when submit is pressed, in the same form setFilter accepts; for
	 * example "2" and "0" mean rb_trans_pos and rb_time_onehour were checked.
	 */
	public interface OnFilterListener {
		void onFilter(String transType, String timeType);
	}

	private LinearLayout mLayoutRoot;
	private RadioGroup rgTransType;
	private RadioGroup rgTime;
	private Button mBtnSubmit;
	private Button mBtnCancel;

	/**
	 * These start at "0" and "3", the codes of the buttons init checks, so submitting before any
	 * change still reports the pair shown on screen.
	 */
	String transType = "0";
	String timeType = "3";

	private OnFilterListener onFilterListener;

	public OnFilterListener getOnFilterListener() {
		return onFilterListener;
	}

	public TransFilterPopupWindow(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.include_dialog_trans_filter, null),

		ViewGroup.LayoutParams.MATCH_PARENT,

		ViewGroup.LayoutParams.MATCH_PARENT);

		setAnimationStyle(R.style.Popup_Animation_PushDownUp);
	}

	@Override
	public void init() {
		rgTransType.check(R.id.rb_trans_all);
		rgTime.check(R.id.rb_time_onemonth);
	}

	@Override
	public void initEvents() {
		// A tap on the root layout closes the popup without reporting anything, the same as
		// cancel.
		mLayoutRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is dismissed first and then the codes held at that moment are
				// reported; with no listener set, the choice is dropped.
				dismiss();
				if (onFilterListener != null) {
					onFilterListener.onFilter(transType, timeType);
				}
			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		rgTransType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id not listed here leaves transType unchanged, so a cleared group (checkedId
				// -1) keeps the last code.
				if (checkedId == R.id.rb_trans_all) {
					transType = "0";
				} else if (checkedId == R.id.rb_trans_online) {
					transType = "1";
				} else if (checkedId == R.id.rb_trans_pos) {
					transType = "2";
				} else if (checkedId == R.id.rb_trans_weixin) {
					transType = "3";
				} else if (checkedId == R.id.rb_trans_quickpay) {
					transType = "4";
				} else if (checkedId == R.id.rb_trans_multi) {
					transType = "5";
				} else if (checkedId == R.id.rb_trans_alipay) {
					transType = "6";
				}
			}
		});
		rgTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Unlike the type group, any other id falls through to "3", the rb_time_onemonth
				// code; this includes -1 from a cleared group.
				if (checkedId == R.id.rb_time_onehour) {
					timeType = "0";
				} else if (checkedId == R.id.rb_time_oneday) {
					timeType = "1";
				} else if (checkedId == R.id.rb_time_oneweek) {
					timeType = "2";
				} else {
					timeType = "3";
				}
			}
		});
	}

	@Override
	public void initViews() {
		mLayoutRoot = (LinearLayout) this.findViewById(R.id.dialog_nearby_layout_root);
		LinearLayout layoutTransType = (LinearLayout) this.findViewById(R.id.layout_trans_type);
		rgTransType = (RadioGroup) this.findViewById(R.id.rg_trans_type);
		rgTime = (RadioGroup) this.findViewById(R.id.rg_time);
		mBtnSubmit = (Button) this.findViewById(R.id.btn_submit);
		mBtnCancel = (Button) this.findViewById(R.id.btn_cancel);
	}

	/**
	 * Maps codes back to buttons; checking a different button fires the change listeners above,
	 * which set the fields once initEvents has run. An unknown transType leaves its group as it
	 * is, any unknown timeType selects rb_time_onemonth, and a null argument throws
	 * NullPointerException.
	 */
	public void setFilter(String transType, String timeType) {
		if (transType.equals("0")) {
			rgTransType.check(R.id.rb_trans_all);
		} else if (transType.equals("1")) {
			rgTransType.check(R.id.rb_trans_online);
		} else if (transType.equals("2")) {
			rgTransType.check(R.id.rb_trans_pos);
		} else if (transType.equals("3")) {
			rgTransType.check(R.id.rb_trans_weixin);
		} else if (transType.equals("4")) {
			rgTransType.check(R.id.rb_trans_quickpay);
		} else if (transType.equals("5")) {
			rgTransType.check(R.id.rb_trans_multi);
		} else if (transType.equals("6")) {
			rgTransType.check(R.id.rb_trans_alipay);
		}
		if (timeType.equals("0")) {
			rgTime.check(R.id.rb_time_onehour);
		} else if (timeType.equals("1")) {
			rgTime.check(R.id.rb_time_oneday);
		} else if (timeType.equals("2")) {
			rgTime.check(R.id.rb_time_oneweek);
		} else {
			rgTime.check(R.id.rb_time_onemonth);
		}
	}

	public void setOnFilterListener(OnFilterListener onFilterListener) {
		this.onFilterListener = onFilterListener;
	}
}
