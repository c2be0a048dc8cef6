/*
 * Binds MyTermDirectMemberInfo entries into item_mytermdirectmemberinfo_detail rows with the
 * member name, total trading volume and total income. Views are inflated once for each new row and
 * recovered later through the ViewHolder in the view tag. Exceptions while binding are printed,
 * and the row is still returned.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.MyTermDirectMemberInfo;

import java.util.ArrayList;

public class MyTermDirectMemberInfoAdapter extends
		AbstractListAdapter<MyTermDirectMemberInfo> {
	public MyTermDirectMemberInfoAdapter(Context context,
			ArrayList<MyTermDirectMemberInfo> list) {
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
					R.layout.item_mytermdirectmemberinfo_detail, parent, false);
			holder.text_remark = (TextView) convertView
					.findViewById(R.id.text_remark);
			holder.remarkimg = (TextView) convertView
					.findViewById(R.id.remarkimg);
			holder.text_amount = (TextView) convertView
					.findViewById(R.id.text_amount);
			convertView.setTag(holder);
		}
		try {
			MyTermDirectMemberInfo item = mList.get(position);
			holder.remarkimg.setText(item.getMemberName());
			String totalIncome = item.getTotalIncome();
			String totalTradingVolume = item.getTotalTradingVolume();
			// text_remark receives the trading volume and text_amount the income, each followed by
			// "元". Because String.valueOf is used, a null value appears as "null元".
			holder.text_remark.setText(new StringBuilder(String
					.valueOf(totalTradingVolume)).append("元").toString());
			holder.text_amount.setText(new StringBuilder(String
					.valueOf(totalIncome)).append("元").toString());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView text_remark;
		TextView text_amount;
		TextView remarkimg;

	}
}
