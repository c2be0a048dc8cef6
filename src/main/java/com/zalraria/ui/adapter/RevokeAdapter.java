/*
 * Binds each TransDetail in the inherited list to an item_revoke row showing the masked card
 * number, the transaction date and the formatted amount with a ￥ prefix. getView reuses a recycled
 * row through the ViewHolder kept in its tag, and it only inflates and looks up views when no row
 * is passed in.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.TransDetail;

import java.util.ArrayList;

public class RevokeAdapter extends AbstractListAdapter<TransDetail> {


	public RevokeAdapter(Context context, ArrayList<TransDetail> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder = null;
		if (view != null)
			holder = (ViewHolder) view.getTag();
		else {
			holder = new ViewHolder();
			view = LayoutInflater.from(mContext).inflate(R.layout.item_revoke, parent, false);
			holder.text_card_no = (TextView) view.findViewById(R.id.text_card_no);
			holder.text_trans_time = (TextView) view.findViewById(R.id.text_trans_time);
			holder.text_amount = (TextView) view.findViewById(R.id.text_amount);
			view.setTag(holder);
		}
		// Any exception while binding is caught and dropped, so a recycled row keeps the text it
		// showed before.
		try {
			TransDetail model = mList.get(position);
			holder.text_card_no.setText(model.getMaskCardNo());
			holder.text_trans_time.setText(model.getTransDate());
			holder.text_amount.setText("￥" + model.getFormatTxAmt());
		} catch (Exception e) {
		}
		return view;
	}


	/**
	 * Per-row cache of the looked-up views, stored as the row's tag so findViewById runs once per
	 * inflated row.
	 */
	public static class ViewHolder {
		TextView text_card_no;//卡号
		TextView text_trans_time;//交易时间
		TextView text_amount;//交易金额
	}

}
