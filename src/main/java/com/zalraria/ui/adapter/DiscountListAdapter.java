/*
 * Inflates item_discount rows and caches their views in a ViewHolder kept in the view tag: a
 * recommend icon, a circle chart and seven text fields. The bind step fetches the Discount for the
 * position, but no holder field is set from it. So each row shows what the item_discount layout
 * itself defines.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.Discount;
import com.zalraria.widget.charts.view.CircleChartView;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.List;

public class DiscountListAdapter extends AbstractListAdapter<Discount> {
    public DiscountListAdapter(Context context, List<Discount> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView != null)
            holder = (ViewHolder) convertView.getTag();
        else {
            // The holder is built only for a freshly inflated row. A recycled row reuses the
            // lookups stored in its tag, so no findViewById runs again.
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_discount, parent, false);
            holder.imgRecommend = (IconFontView) convertView.findViewById(R.id.img_recommend);
            holder.chart = (CircleChartView) convertView.findViewById(R.id.chart);
            holder.textProjectName = (TextView) convertView.findViewById(R.id.text_name);
            holder.textProfit = (TextView) convertView.findViewById(R.id.text_profit);
            holder.textCycleTime = (TextView) convertView.findViewById(R.id.text_cycle_time);
            holder.textMinPurchaseAmount = (TextView) convertView.findViewById(R.id.text_min_purchase_amount);
            holder.textCappedAmount = (TextView) convertView.findViewById(R.id.text_capped_amount);
            holder.textIncreasingAmount = (TextView) convertView.findViewById(R.id.text_increasing_amount);
            holder.textEndDate = (TextView) convertView.findViewById(R.id.text_end_date);

            convertView.setTag(holder);
        }

        try {
            // The lookup sits inside try, so an out-of-range position is absorbed and the row is
            // still returned.
            Discount discount = mList.get(position);
        } catch (Exception e) {
        }

        return convertView;
    }

    /**
     * Holds the nine views found at inflation, one field per view, so rebinding a recycled row
     * needs no search of the view tree.
     */
    public static class ViewHolder {
        CircleChartView chart;
        IconFontView imgRecommend;
        TextView textProjectName;
        TextView textProfit;
        TextView textCycleTime;
        TextView textMinPurchaseAmount;
        TextView textCappedAmount;
        TextView textIncreasingAmount;
        TextView textEndDate;

    }
}
