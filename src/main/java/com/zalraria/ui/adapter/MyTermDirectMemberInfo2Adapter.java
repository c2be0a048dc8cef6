/*
 * Binds MyTermDirectMemberInfo entries into item_mytermdirectmemberinfo_detail2 rows showing the
 * member name and two member counts. getView inflates the row and caches its three TextViews in a
 * ViewHolder only for a new row, then reuses the holder from the view tag. Exceptions during
 * binding are printed, and the row is returned as bound so far.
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

public class MyTermDirectMemberInfo2Adapter extends
		AbstractListAdapter<MyTermDirectMemberInfo> {
	public MyTermDirectMemberInfo2Adapter(Context context,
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
					R.layout.item_mytermdirectmemberinfo_detail2, parent, false);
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
			// The level-two count goes to text_remark and the level-three count to text_amount,
			// each with "人" appended. A count of 5 shows "5人".
			holder.text_remark.setText(new StringBuilder(String
					.valueOf(item.getLevelTwoMemberNum())).append("人")
					.toString());
			holder.text_amount.setText(new StringBuilder(String
					.valueOf(item.getLevelThreeMemberNum())).append("人")
					.toString());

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
