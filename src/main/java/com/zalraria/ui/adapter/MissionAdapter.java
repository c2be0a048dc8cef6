/*
 * Lists MissionInfo tasks in item_mission_detail rows. Each row has a running number, a title,
 * remarks and an action area whose label and background follow the task's status code. Views are
 * inflated and looked up once for each new row, and later found again through the ViewHolder
 * stored as the view tag. Exceptions during binding are swallowed, so a row that fails to bind is
 * returned with whatever it last showed.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.MissionInfo;

import java.util.ArrayList;

public class MissionAdapter extends AbstractListAdapter<MissionInfo> {
	public MissionAdapter(Context context, ArrayList<MissionInfo> list) {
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
					R.layout.item_mission_detail, parent, false);
			holder.text_content = (TextView) convertView
					.findViewById(R.id.text_content);
			holder.text_num = (TextView) convertView
					.findViewById(R.id.text_num);

			holder.getmission_layout = (LinearLayout) convertView
					.findViewById(R.id.getmission_layout);
			holder.status_tip = (TextView) convertView
					.findViewById(R.id.status_tip);
			holder.text_title = (TextView) convertView
					.findViewById(R.id.text_title);
			convertView.setTag(holder);
		}
		try {
			MissionInfo item = mList.get(position);
			// Numbers count from one, based on the list position: position 0 shows "1" and
			// position 9 shows "10".
			holder.text_num.setText(new StringBuilder(
					String.valueOf(position + 1)).toString());
            holder.text_title.setText(item.getName());
            holder.text_content.setText(item.getRemarks());

			// A null status clears the label and background so a recycled row shows no action.
			String status = item.getStatus();
			if (status == null) {
				holder.status_tip.setText("");
				holder.getmission_layout.setBackgroundResource(0);
			} else if (status.equals("0")) {
				holder.status_tip.setText("不可\n领取 ");
				holder.getmission_layout.setBackgroundResource(R.drawable.gray);
			} else if (status.equals("1")) {
				holder.getmission_layout
						.setBackgroundResource(R.drawable.mission_orange_bg);
				holder.status_tip.setText("领取\n任务");
			} else if (status.equals("2")) {
				holder.getmission_layout
						.setBackgroundResource(R.drawable.mission_orange_bg);
				holder.status_tip.setText("任务\n简介");
			} else if (status.equals("3")) {
				holder.getmission_layout
						.setBackgroundResource(R.drawable.green_backguound);
				holder.status_tip.setText("领取\n奖励");
			} else if (status.equals("4")) {
				holder.getmission_layout.setBackgroundResource(R.drawable.gray);
				holder.status_tip.setText("已领\n奖励");
			}
		} catch (Exception e) {
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView text_num;
		TextView text_title;
		TextView text_content;
		LinearLayout getmission_layout;
		TextView status_tip;

	}
}
