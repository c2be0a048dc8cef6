/*
 * Renders each ShopOrder as an order row with the goods image, name, creation time, unit price,
 * total price, quantity, order id and a status label. Both prices are converted by PayUtils and
 * end in 元. getView reuses rows through the ViewHolder tag, and the holder also remembers the
 * status view's original ColorStateList so a recycled row can have its color put back.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.ShopOrder;
import com.zalraria.utils.PayUtils;

import java.util.ArrayList;

import org.xutils.x;

public class ShopOrderListAdapter extends AbstractListAdapter<ShopOrder> {

    public ShopOrderListAdapter(Context context, ArrayList<ShopOrder> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view != null)
            holder = (ViewHolder) view.getTag();
        else {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_order_detail, parent, false);
            holder.imgGoods = (ImageView) view.findViewById(R.id.img_goods);
            holder.textGoodsName = (TextView) view.findViewById(R.id.text_goods_name);
            holder.textTransTime = (TextView) view.findViewById(R.id.text_trans_time);
            holder.textPrice = (TextView) view.findViewById(R.id.text_price);
            holder.textTotalPrice = (TextView) view.findViewById(R.id.text_total_price);
            holder.textOrderStatus = (TextView) view.findViewById(R.id.text_order_status);
            // Captured once at inflation, before any setTextColor call, so it holds the layout's
            // own colors for the cancelled-order branch to restore.
            holder.defaultStatusColors = holder.textOrderStatus.getTextColors();
            holder.textOrderId = (TextView) view.findViewById(R.id.text_order_id);
            holder.textGoodsNum = (TextView) view.findViewById(R.id.text_goods_num);
            view.setTag(holder);
        }
        // Any exception in binding is caught and dropped, so the fields not yet set keep whatever
        // a recycled row showed before.
        try {
            ShopOrder model = mList.get(position);
            model.getPayStatus();
            String sendStatus = model.getSendStatus();
            model.getPayType();

            // Bound without custom ImageOptions, so the loader's defaults apply.
            x.image().bind(holder.imgGoods, model.getGoodsImageUrl());
            holder.textGoodsName.setText(model.getGoodsName());

            try {
                // Every "T" in the creation date becomes a space, which turns an ISO-style
                // date-time into a readable one. A null date throws, and the inner catch then
                // shows an empty time instead of a previous order's time.
                holder.textTransTime.setText(model.getCreateDate().replace("T", " "));
            } catch (Exception e) {
                holder.textTransTime.setText("");
            }
            // The price goes through formatAmountFTY and then formatAmount with a null second
            // argument. The unit price gets both a ￥ prefix and a 元 suffix, while the total below
            // gets only the 元 suffix.
            holder.textPrice.setText("￥" + PayUtils.formatAmount(PayUtils.formatAmountFTY(model.getPrice()), null) + "元");

            holder.textTotalPrice.setText(PayUtils.formatAmount(PayUtils.formatAmountFTY(model.getTotalPrice()), null) + "元");

            holder.textGoodsNum.setText("数量：" + model.getGoodsNumber());
            holder.textOrderId.setText(model.getOrderId());

            // An orderStatus of "1" (cancelled) takes precedence over shipping state, and this
            // branch restores the layout's text color. Otherwise a null or "0" sendStatus means not
            // shipped, and any other value means shipped.
            if (model.getOrderStatus() != null && model.getOrderStatus().equals("1")) {
                holder.textOrderStatus.setText("订单取消");
                holder.textOrderStatus.setTextColor(holder.defaultStatusColors);
            } else if (sendStatus == null || sendStatus.equals("0")) {
                holder.textOrderStatus.setText("包邮，未发货");
                holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.gray));
            } else {
                holder.textOrderStatus.setText("包邮，已发货");
                holder.textOrderStatus.setTextColor(mContext.getResources().getColor(R.color.green));
            }
        } catch (Exception e) {
        }
        return view;
    }


    public static class ViewHolder {
        ImageView imgGoods;
        TextView textGoodsName;
        TextView textTransTime;
        TextView textPrice;
        TextView textTotalPrice;
        TextView textOrderStatus;
        ColorStateList defaultStatusColors;
        TextView textOrderId;
        TextView textGoodsNum;
    }

}
