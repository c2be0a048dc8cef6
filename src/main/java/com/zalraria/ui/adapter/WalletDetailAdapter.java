/*
 * Renders wallet entries with remark, formatted time and signed amount, reusing row views through
 * a ViewHolder. Each bind first blanks the texts and then fills them inside one try, so a bad
 * entry shows partial or empty text instead of failing.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.WalletDetail;
import com.zalraria.utils.PayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * 钱包收支明细：支出（detailType "2"）绿色“-”，其余为收入，橙色“+”，金额由分转元
 */
public class WalletDetailAdapter extends AbstractListAdapter<WalletDetail> {

	public WalletDetailAdapter(Context context, ArrayList<WalletDetail> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled row already carries its holder in the tag, set when it was first inflated.
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wallet_detail, parent, false);
			holder.text_remark = (TextView) convertView.findViewById(R.id.text_remark);
			holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
			holder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);
			convertView.setTag(holder);
		}
		// Blanking first prevents a recycled row from showing the previous entry's text if parsing
		// below fails.
		holder.text_remark.setText("");
		holder.text_date.setText("");
		holder.text_amount.setText("");
		try {
			WalletDetail item = mList.get(position);
			holder.text_remark.setText(item.getRemarks());
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The 'T' separator is replaced by a space so that the text matches the pattern's
			// "yyyy-MM-dd HH:mm:ss" layout before parsing.
			holder.text_date.setText(PayUtils.showTime(format.parse(item.getCreateDate().replace("T", " ")), null));
			// Only "2" counts as an expense; any other value, null included, is shown as income.
			if ("2".equals(item.getDetailType())) {
				holder.text_amount.setText("-" + PayUtils.formatAmountFTY(item.getAmount()) + "元");
				holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
			} else {
				holder.text_amount.setText("+" + PayUtils.formatAmountFTY(item.getAmount()) + "元");
				holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
			}
		} catch (Exception e) {
		}
		return convertView;
	}

	/**
	 * Caches the row's three TextViews so findViewById runs only when a row is first inflated.
	 */
	public static class ViewHolder {
		TextView text_remark;
		TextView text_date;
		TextView text_amount;
	}
}
