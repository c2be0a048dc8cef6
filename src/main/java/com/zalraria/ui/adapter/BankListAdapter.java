/*
 * Lists bank branch entries by name, one item_bank row per BranchBean.Branch. Rows are recycled,
 * with the row's holder stored in the view tag under the layout id as key.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.BranchBean;

public class BankListAdapter extends AbstractListAdapter<BranchBean.Branch> {

    public BankListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A new row is inflated without a parent, and its holder is tagged under
        // R.layout.item_bank. A recycled row must be read back with that same key, or the cast
        // yields null.
        if (convertView == null) {

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bank, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(R.layout.item_bank, holder);
        } else
            holder = (ViewHolder) convertView.getTag(R.layout.item_bank);

        holder.setData((BranchBean.Branch) getItem(position));

        return convertView;
    }

    private class ViewHolder {
        TextView tvTitle;

        public ViewHolder(View convertView) {
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        }

        public void setData(BranchBean.Branch data) {
            if (data != null) {
                // A null name shows as an empty string. A null item leaves the recycled row's
                // previous text in place.
                tvTitle.setText(data.name == null ? "" : data.name);
            }
        }
    }
}
