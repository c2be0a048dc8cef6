/*
 * Lists payment transactions. Each TransDetail row shows the masked card number, the date, the
 * ￥-prefixed formatted amount, and a label naming the channel and its status, and the outcome also
 * sets the amount color. Across channels, orange marks revoked or pending, green marks success and
 * red marks failure. getView reuses rows through the ViewHolder tag, which also keeps the amount
 * view's original color list.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.TransDetail;

import java.util.ArrayList;

public class TransDetailAdapter extends AbstractListAdapter<TransDetail> {


    public TransDetailAdapter(Context context, ArrayList<TransDetail> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        if (view != null)
            holder = (ViewHolder) view.getTag();
        else {
            holder = new ViewHolder();
            view = LayoutInflater.from(mContext).inflate(R.layout.item_trans_detail, parent, false);
            holder.text_card_no = (TextView) view.findViewById(R.id.text_card_no);
            holder.text_trans_time = (TextView) view.findViewById(R.id.text_trans_time);
            holder.text_amount = (TextView) view.findViewById(R.id.text_amount);
            // Saved at inflation before any setTextColor call, so the unknown-channel branch can
            // restore the layout's color instead of keeping a previous transaction's color.
            holder.amountColors = holder.text_amount.getTextColors();
            holder.text_ch_type = (TextView) view.findViewById(R.id.text_ch_type);
            view.setTag(holder);
        }
        // Any exception while binding is caught and dropped, so the label and amount color keep
        // whatever a recycled row showed before.
        try {
            TransDetail model = mList.get(position);
            holder.text_card_no.setText(model.getMaskCardNo());
            holder.text_trans_time.setText(model.getTransDate());
            holder.text_amount.setText("￥" + model.getFormatTxAmt());
            // Status codes mean different things per channel. For POS (null or "0"), quick ("3")
            // and industry ("4"), "2" is revoked and anything else is success. For mobile ("1"),
            // "1" is pending and "2" is success. For WeChat ("2") and Alipay ("5"), "1" is pending
            // and "3" is success. Any other status on those three is failure. An unlisted chType
            // clears the label and restores the default color.
            if (model.getChType() == null || model.getChType().equals("0")) {
                // A null status is not "2", so it counts as success here.
                if ("2".equals(model.getStatus())) {
                    holder.text_ch_type.setText("POS支付(已撤销)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
                } else {
                    holder.text_ch_type.setText("POS支付(支付成功)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
                }
            } else if (model.getChType().equals("1")) {
                // For example, a mobile status of "1" gives the orange pending label, "2" gives
                // green success, and "3" or null falls through to red failure.
                if ("1".equals(model.getStatus())) {
                    holder.text_ch_type.setText("手机支付(受理中)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
                } else if ("2".equals(model.getStatus())) {
                    holder.text_ch_type.setText("手机支付(支付成功)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
                } else {
                    holder.text_ch_type.setText("手机支付(支付失败)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.red));
                }
            } else if (model.getChType().equals("2")) {
                // Unlike mobile, a WeChat status of "2" ends up in the red failure branch, because
                // success here is "3".
                if ("1".equals(model.getStatus())) {
                    holder.text_ch_type.setText("微信支付(受理中)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
                } else if ("3".equals(model.getStatus())) {
                    holder.text_ch_type.setText("微信支付(支付成功)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
                } else {
                    holder.text_ch_type.setText("微信支付(支付失败)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.red));
                }
            } else if (model.getChType().equals("5")) {
                // Alipay follows the same rule as WeChat, so a null status here reads as failure,
                // not success.
                if ("1".equals(model.getStatus())) {
                    holder.text_ch_type.setText("支付宝(受理中)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
                } else if ("3".equals(model.getStatus())) {
                    holder.text_ch_type.setText("支付宝(支付成功)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
                } else {
                    holder.text_ch_type.setText("支付宝(支付失败)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.red));
                }
            } else if (model.getChType().equals("3")) {
                // Same rule as POS: only "2" shows revoked, so a null or "1" status reads as
                // success.
                if ("2".equals(model.getStatus())) {
                    holder.text_ch_type.setText("极速收款(已撤销)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
                } else {
                    holder.text_ch_type.setText("极速收款(支付成功)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
                }
            } else if (model.getChType().equals("4")) {
                if ("2".equals(model.getStatus())) {
                    holder.text_ch_type.setText("行业收款(已撤销)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.orange));
                } else {
                    holder.text_ch_type.setText("行业收款(支付成功)");
                    holder.text_amount.setTextColor(mContext.getResources().getColor(R.color.green));
                }
            } else {
                // Both text and color are reset because a recycled row may still hold a previous
                // transaction's label and color.
                holder.text_ch_type.setText("");
                holder.text_amount.setTextColor(holder.amountColors);
            }
        } catch (Exception e) {
        }
        return view;
    }


    public static class ViewHolder {
        TextView text_card_no;//卡号
        TextView text_trans_time;//交易时间
        TextView text_amount;//交易金额
        TextView text_ch_type;//通道类型
        /**
         * The amount view's colors as inflated, used by the unknown-channel branch to reset the
         * color.
         */
        ColorStateList amountColors;
    }

}
