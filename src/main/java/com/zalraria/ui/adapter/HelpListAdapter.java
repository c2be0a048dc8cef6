/*
 * Lists help entries, showing the question of each HelpActivity.HelpContent in an
 * item_help_content row.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.ui.HelpActivity;

public class HelpListAdapter extends AbstractListAdapter<HelpActivity.HelpContent> {
    public static class ViewHolder {
        TextView textContent;
    }

    /**
     * Takes only a context. Unlike the other adapters here, no list is passed at construction.
     */
    public HelpListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_help_content, parent, false);
            holder.textContent = (TextView) convertView.findViewById(R.id.text_content);
            convertView.setTag(holder);
        }

        try {
            HelpActivity.HelpContent content = mList.get(position);
            // Only the question is shown. An exception is swallowed, leaving a recycled row with
            // its earlier text.
            holder.textContent.setText(content.getQuestion());
        } catch (Exception e) {
        }

        return convertView;
    }
}
