/*
 * Shows RankingInfo entries as ranked rows, reusing the item_redpackage_detail layout. Each row
 * has the contact name with phone, a friend count, and the member-count ranking as text on a grey
 * badge button. Views are inflated once for each new row and reused through the ViewHolder in the
 * view tag. Exceptions are printed, and the row is still returned.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.RankingInfo;

import java.util.ArrayList;

public class RankAdapter extends AbstractListAdapter<RankingInfo> {
	public RankAdapter(Context context, ArrayList<RankingInfo> list) {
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
			RankingInfo item = mList.get(position);
			String linkman=item.getLinkman();
			
			String tel=item.getTel();
			holder.text_remark.setText(new StringBuilder(String.valueOf(linkman)).append("(").append(tel).append(")").toString());
			// The friend count sits between fixed text, so a count of 12 reads "好友12人".
			holder.text_amount.setText("好友"+item.getMemberCount()+"人");
			
			String memberCountRanking=item.getMemberCountRanking();
			holder.remarkimg.setText(memberCountRanking);
			// Unlike the red-package adapters, every rank here gets the same grey badge with its
			// number, ranks 1 to 3 included.
			holder.remarkimg.setBackgroundResource(R.drawable.grey);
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
