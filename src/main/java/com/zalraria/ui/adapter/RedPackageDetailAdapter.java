/*
 * Binds RedPackageDetail entries into item_redpackage_detail rows with the contact name and phone,
 * a green bonus amount, and a badge whose look depends on the entry's id. The binding matches
 * MyTeamAdapter line for line. Views are created once for each new row and reused through the
 * ViewHolder in the view tag. Any exception is printed, and the row is returned as bound so far.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.RedPackageDetail;
import com.zalraria.utils.PayUtils;

import java.util.ArrayList;

public class RedPackageDetailAdapter extends AbstractListAdapter<RedPackageDetail> {
	public RedPackageDetailAdapter(Context context, ArrayList<RedPackageDetail> list) {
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
					R.layout.item_redpackage_detail, parent, false);
			holder.text_remark = (TextView) convertView
					.findViewById(R.id.text_remark);
			holder.remarkimg = (Button) convertView
					.findViewById(R.id.remarkimg);
			holder.text_amount = (TextView) convertView
					.findViewById(R.id.text_amount);
			convertView.setTag(holder);
		}
		try {
			RedPackageDetail item = mList.get(position);
			String linkman=item.getLinkman();
			String tel=item.getTel();
			holder.text_remark.setText(new StringBuilder(String.valueOf(linkman)).append("(").append(tel).append(")").toString());
			// The bonus is formatted by PayUtils.formatAmountFTY and followed by "元". The green
			// color is set again on every bind.
			String s=PayUtils.formatAmountFTY(item.getBonus());
			holder.text_amount.setText(new StringBuilder(String.valueOf(s)).append("元").toString());
			holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
			String id=item.getId();
			// Ids "1" to "3" take the gold, silver and bronze backgrounds with their text cleared,
			// so a reused row loses any old number. Other ids, e.g. "12", show the grey background
			// with the id as text. A null id throws and ends binding in the catch.
			if(id.equals("1")){
				holder.remarkimg.setBackgroundResource(R.drawable.gold);
				holder.remarkimg.setText("");
				
			}else if(id.equals("2")){
				holder.remarkimg.setBackgroundResource(R.drawable.silver);
				holder.remarkimg.setText("");
			}else if(id.equals("3")){
				holder.remarkimg.setBackgroundResource(R.drawable.bronze);
				holder.remarkimg.setText("");
			}else{
				holder.remarkimg.setBackgroundResource(R.drawable.grey);
				holder.remarkimg.setText(id);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView text_remark;
		TextView text_amount;
		Button remarkimg;

	}
}
