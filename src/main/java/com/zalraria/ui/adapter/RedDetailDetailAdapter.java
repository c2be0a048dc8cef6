/*
 * Lists BonusDetail records in item_red_detail rows with the create date and the claimed bonus.
 * Views are inflated once for each new row and reused through the ViewHolder in the view tag.
 * Exceptions while binding are printed, and the row is still returned.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.BonusDetail;
import com.zalraria.utils.PayUtils;

import java.util.ArrayList;

public class RedDetailDetailAdapter extends AbstractListAdapter<BonusDetail> {
	public RedDetailDetailAdapter(Context context, ArrayList<BonusDetail> list) {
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
					R.layout.item_red_detail, parent, false);
			holder.text_date = (TextView) convertView
					.findViewById(R.id.text_date);
			holder.text_amount = (TextView) convertView
					.findViewById(R.id.text_amount);
			convertView.setTag(holder);
		}
		try {
			BonusDetail item = mList.get(position);
			// The create date is shown as stored, without the parsing used by the notification and
			// integral adapters. The bonus is formatted by PayUtils.formatAmountFTY and wrapped as
			// "领取" + amount + "元".
			holder.text_date.setText(item.getCreateDate());
			String s=PayUtils.formatAmountFTY(item.getBonus());
			holder.text_amount.setText("领取"+s+"元");
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView text_date;
		TextView text_amount;

	}
}
