/*
 * Lists direct members by name. Each row reuses the item_search_history layout and writes the
 * member's name into its contentTextView.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.MyTermDirectMemberInfo;

import java.util.ArrayList;

public class FriendListAdapter extends AbstractListAdapter<MyTermDirectMemberInfo> {
    public static class ViewHolder {
        Button remarkimg;
        TextView text_amount;
        TextView text_remark;
    }

    /**
     * Hands the member list to the base class, which the view code reads back by position.
     */
    public FriendListAdapter(Context context, ArrayList<MyTermDirectMemberInfo> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_search_history, parent, false);
            // The layout's contentTextView is held in the holder's text_remark field, the only
            // field this adapter looks up.
            holder.text_remark = ((TextView) convertView.findViewById(R.id.contentTextView));
            convertView.setTag(holder);
        }

        try {
            MyTermDirectMemberInfo model = mList.get(position);
            holder.text_remark.setText(model.getMemberName());
        } catch (Exception e) {
            // A bind failure, such as a position past the end of the list, is logged, and the row
            // is returned as it is.
            e.printStackTrace();
        }

        return convertView;
    }
}
