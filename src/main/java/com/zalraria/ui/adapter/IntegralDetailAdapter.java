/*
 * Shows IntegralDetail records as rows built from item_wallet_detail, reusing views through a
 * ViewHolder kept in each row's tag. getView sets the remark, turns the create date into display
 * text with PayUtils.showTime, and then signs and colors the amount by detail type. A date parse
 * error is caught on its own so the amount still shows. Any other exception is swallowed silently,
 * and the row is returned as far as it was bound.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.IntegralDetail;
import com.zalraria.utils.PayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class IntegralDetailAdapter extends AbstractListAdapter<IntegralDetail> {
	public IntegralDetailAdapter(Context context, ArrayList<IntegralDetail> list) {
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
					R.layout.item_wallet_detail, parent, false);
			holder.text_remark = (TextView) convertView
					.findViewById(R.id.text_remark);
			holder.text_date = (TextView) convertView
					.findViewById(R.id.text_date);
			holder.text_amount = (TextView) convertView
					.findViewById(R.id.text_amount);
			convertView.setTag(holder);
		}
		try {
			IntegralDetail item = mList.get(position);
			holder.text_remark.setText(item.getRemarks());
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Replacing "T" turns "yyyy-MM-ddTHH:mm:ss" into the pattern above. A parse failure
			// leaves the date empty, and the amount below is still set.
			try {
				holder.text_date.setText(PayUtils.showTime(format.parse(item
						.getCreateDate().replace("T", " ")), null));
			} catch (Exception e) {
				holder.text_date.setText("");
			}
			// A null or "0" detail type counts as a credit and gets a "+" prefix in orange. Any
			// other value, for example "1", gets "-" in green. In both cases the sign is followed
			// by the formatted integral and "元".
			if (item.getDetailType() == null || item.getDetailType().equals("0")) {
				holder.text_amount.setText("+"
						+ PayUtils.formatAmountFTY(item.getIntegral()) + "元");
				holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
			} else {
				holder.text_amount.setText("-"
						+ PayUtils.formatAmountFTY(item.getIntegral()) + "元");
				holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
			}
			

		} catch (Exception e) {
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView text_remark;
		TextView text_date;
		TextView text_amount;
	}
}
