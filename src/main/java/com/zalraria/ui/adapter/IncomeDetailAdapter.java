/*
 * Binds IncomeDetail records to list rows, one inflated item_income_detail view per visible row.
 * getView reuses a recycled convertView when it gets one and reads its ViewHolder back from the
 * view tag. It inflates the layout and looks up the five TextViews only when no view is supplied.
 * Each field is copied from the item with no formatting. Any exception while binding is printed,
 * and the row is still returned.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.IncomeDetail;

import java.util.ArrayList;

public class IncomeDetailAdapter extends AbstractListAdapter<IncomeDetail> {
	public IncomeDetailAdapter(Context context, ArrayList<IncomeDetail> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_income_detail, parent, false);
			holder.text_remark = (TextView) convertView
					.findViewById(R.id.text_remark);
			holder.remarkimg = (TextView) convertView
					.findViewById(R.id.remarkimg);
			holder.text_amount = (TextView) convertView
					.findViewById(R.id.text_amount);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			convertView.setTag(holder);
		}
		// The income string goes to the amount view unformatted, unlike the adapters here that
		// pass amounts through PayUtils.formatAmountFTY.
		try {
			IncomeDetail item = mList.get(position);
			holder.time.setText(item.getCreateDate());
			holder.remarkimg.setText(item.getMemberName());
			holder.text_remark.setText(item.getSourceRemarks());
			holder.type.setText(item.getIncomeSource());
			String income = item.getIncome();
			holder.text_amount.setText(income);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView text_remark;
		TextView text_amount;
		TextView remarkimg;
		TextView time;
		TextView type;

	}
}
