/*
 * Shows the user's bank cards, one item_bank row each, as a masked account name followed by a
 * masked card number. It uses the same tag-keyed holder recycling as the branch list.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.CardInfo;
import com.zalraria.utils.PayUtils;

import java.util.List;

/**
 * 我的银行卡列表
 *
 */
public class CardInfoListAdapter extends AbstractListAdapter<CardInfo> {

    public CardInfoListAdapter(Context context) {
        super(context);
    }

    public CardInfoListAdapter(Context context, List<CardInfo> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {

            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_bank, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(R.layout.item_bank, holder);
        } else
            holder = (ViewHolder) convertView.getTag(R.layout.item_bank);

        holder.setData((CardInfo) getItem(position));

        return convertView;
    }

    private class ViewHolder {
        TextView tvTitle;

        public ViewHolder(View convertView) {
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        }

        public void setData(CardInfo data) {
            if (data != null) {
                // Prepending "" makes a null result from formatMaskName display as the text "null"
                // rather than throw.
                String mask = "" + PayUtils.formatMaskName(data.getAccName());
                // Pads the masked name with ideographic spaces (U+3000) to at least four
                // characters to keep the card numbers in a column, e.g. a two-character name gets
                // two pad spaces before the tab.
                while (mask.length() < 4) {
                    mask = mask + "\u3000";
                }
                mask = mask + "\t" + PayUtils.formatMaskCardNo(data.getCardNo());

                tvTitle.setText(mask);
            }
        }
    }
}
