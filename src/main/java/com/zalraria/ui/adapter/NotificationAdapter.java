/*
 * Shows MessageInfo push messages in item_notification_detail rows with the message body and a
 * formatted time. Views are looked up once for each new row and reused through the ViewHolder kept
 * in the view tag. Exceptions are swallowed silently, so a failing row is returned with whatever
 * was set before the failure.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.MessageInfo;
import com.zalraria.utils.PayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotificationAdapter extends AbstractListAdapter<MessageInfo> {
	public NotificationAdapter(Context context, ArrayList<MessageInfo> list) {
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
					R.layout.item_notification_detail, parent, false);
			holder.text_title = (TextView) convertView
					.findViewById(R.id.text_title);
			holder.text_date = (TextView) convertView
					.findViewById(R.id.text_date);
			holder.text_content = (TextView) convertView
					.findViewById(R.id.text_content);
			convertView.setTag(holder);
		}
		try {
			MessageInfo item = mList.get(position);
			holder.text_content.setText(item.getPushMessage());
			// The date is cleared before parsing, so if the parse or showTime throws, a recycled
			// row shows no date instead of another message's. The "T" in the create date is
			// replaced by a space to fit the pattern below.
			holder.text_date.setText("");
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			holder.text_date.setText(PayUtils.showTime(format.parse(item.getCreateDate().replace("T", " ")), null));
		} catch (Exception e) {
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView text_title;
		TextView text_content;
		TextView text_date;
	}
}
