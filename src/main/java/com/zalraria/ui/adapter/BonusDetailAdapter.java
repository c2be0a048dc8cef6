/*
 * Renders BonusDetail records as rows with a remark, a formatted creation time and a signed,
 * coloured amount. Rows are recycled through a ViewHolder kept in the view tag. Each bind first
 * clears the three texts, and any exception is swallowed. So a failure partway through leaves
 * blank fields rather than a previous row's values.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.BonusDetail;
import com.zalraria.utils.MathExtend;
import com.zalraria.utils.PayUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BonusDetailAdapter extends AbstractListAdapter<BonusDetail> {


    public BonusDetailAdapter(Context context, ArrayList<BonusDetail> list) {
        super(context, list);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_wallet_detail, parent, false);
            holder.text_remark = (TextView) convertView.findViewById(R.id.text_remark);
            holder.text_date = (TextView) convertView.findViewById(R.id.text_date);
            holder.text_amount = (TextView) convertView.findViewById(R.id.text_amount);
            convertView.setTag(holder);
        }

        holder.text_remark.setText("");
        holder.text_date.setText("");
        holder.text_amount.setText("");
        try {
            BonusDetail detail = mList.get(position);
            holder.text_remark.setText(detail.getRemarks());
            SimpleDateFormat sdfd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // createDate uses a 'T' between date and time. Replacing it with a space lets the
            // yyyy-MM-dd HH:mm:ss pattern parse the text before PayUtils.showTime formats it for
            // display.
            holder.text_date.setText(PayUtils.showTime(sdfd.parse(detail.getCreateDate().replace("T", " ")), null));
            // The bonus is rounded to two decimals by MathExtend, then divided by 100 for display,
            // e.g. a bonus of 1250 shows as +12.5.
            double bonus = Double.parseDouble(MathExtend.round(detail.getBonus(), 2));
            // A null or "0" detail type is shown as income, with a plus sign in orange. Any other
            // type is shown as an outgoing amount, with a minus sign in green.
            if (detail.getDetailType() == null || detail.getDetailType().equals("0")) {
                holder.text_amount.setText("+" + bonus / 100d);
                holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
            } else {
                holder.text_amount.setText("-" + bonus / 100d);
                holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
            }

        } catch (Exception e) {
        }

        return convertView;
    }

    public static class ViewHolder {
        TextView text_remark;
        TextView text_date;
        TextView text_amount;
    }
}
