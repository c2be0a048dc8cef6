/*
 * Shows a full-screen wallet-detail filter popup with two radio groups, one setting a detail-type
 * code and one a time-range code, and reports the pair to a listener on submit. initViews looks up
 * the views, initEvents wires the click and check-change listeners, and init preselects
 * rb_detail_all and rb_time_onemonth. Both init and initEvents depend on fields that only
 * initViews assigns. The change listeners keep detailType and timeType matching the checked
 * buttons, and setFilter moves the buttons so those listeners update the fields.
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

public class WalletFilterPopupWindow extends BasePopupWindow {

	/**
	 * Receives the codes held at submit; for example "1" and "2" mean rb_detail_income and
	 * rb_time_oneweek were checked.
	 */
	public interface OnFilterListener {
		void onFilter(String detailType, String timeType);
	}

	private LinearLayout mLayoutRoot;
	private RadioGroup rgDetailType;
	private RadioGroup rgTime;
	private Button mBtnSubmit;
	private Button mBtnCancel;

	/**
	 * The defaults "0" and "3" match the buttons init checks, so an untouched submit reports what
	 * is shown.
	 */
	String detailType = "0";
	String timeType = "3";

	private OnFilterListener onFilterListener;

	public OnFilterListener getOnFilterListener() {
		return onFilterListener;
	}

	public WalletFilterPopupWindow(Context context) {
		super(LayoutInflater.from(context).inflate(R.layout.include_dialog_wallet_detail_filter, null),

		ViewGroup.LayoutParams.MATCH_PARENT,

		ViewGroup.LayoutParams.MATCH_PARENT);

		setAnimationStyle(R.style.Popup_Animation_PushDownUp);
	}

	@Override
	public void init() {
		rgDetailType.check(R.id.rb_detail_all);
		rgTime.check(R.id.rb_time_onemonth);
	}

	@Override
	public void initEvents() {
		// A tap on the root layout dismisses the popup without calling the listener, just like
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
				// Dismisses first, then reports the current codes; nothing is reported if no
				// listener is set.
				dismiss();
				if (onFilterListener != null) {
					onFilterListener.onFilter(detailType, timeType);
				}
			}
		});
		mBtnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		rgDetailType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Ids other than these three leave detailType as it was, including -1 when the
				// group is cleared.
				if (checkedId == R.id.rb_detail_all) {
					detailType = "0";
				} else if (checkedId == R.id.rb_detail_income) {
					detailType = "1";
				} else if (checkedId == R.id.rb_detail_expend) {
					detailType = "2";
				}
			}
		});
		rgTime.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Every other id, -1 included, maps to "3", the code of rb_time_onemonth.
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
		rgDetailType = (RadioGroup) this.findViewById(R.id.rg_detail_type);
		rgTime = (RadioGroup) this.findViewById(R.id.rg_time);
		mBtnSubmit = (Button) this.findViewById(R.id.btn_submit);
		mBtnCancel = (Button) this.findViewById(R.id.btn_cancel);
	}

	/**
	 * An unknown detailType leaves its group unchanged, while an unknown timeType checks
	 * rb_time_onemonth; the fields change only through the change listeners, and a null argument
	 * throws NullPointerException.
	 */
	public void setFilter(String detailType, String timeType) {
		if (detailType.equals("0")) {
			rgDetailType.check(R.id.rb_detail_all);
		} else if (detailType.equals("1")) {
			rgDetailType.check(R.id.rb_detail_income);
		} else if (detailType.equals("2")) {
			rgDetailType.check(R.id.rb_detail_expend);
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

	/**
	 * Replaces any previous listener; null means submit only dismisses the popup.
	 */
	public void setOnFilterListener(OnFilterListener onFilterListener) {
		this.onFilterListener = onFilterListener;
	}
}
