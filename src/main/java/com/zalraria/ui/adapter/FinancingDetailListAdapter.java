/*
 * Binds one of four financing record types to list rows, and the Class object passed to the
 * constructor picks both the row layout and the binding branch. getView inflates a layout only
 * when no recycled view is given. It caches the child views in a ViewHolder stored as the view's
 * tag, then fills the holder fields that the chosen record type uses. Because type is fixed for
 * the adapter's lifetime, every recycled view came from the same layout, so reusing its cached
 * holder stays consistent.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.model.FinancingIncomeDetail;
import com.zalraria.model.FinancingProfitDetail;
import com.zalraria.model.FinancingPurchaseDetail;
import com.zalraria.model.FinancingWithdrawDetail;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.List;

/**
 * ############################################################################
 * 描述：财富详情适配器
 * -----------<br>
 * 包名：com.zalraria.ui.adapter<br>
 * ############################################################################
 */
public class FinancingDetailListAdapter<T> extends AbstractListAdapter<T> {
    /**
     * Compared by identity against the four model classes in both halves of getView. Any other
     * class gets the profit layout and no text is bound.
     */
    Class<T> type;

    /**
     * Caches the looked-up child views so a recycled row skips findViewById. One holder type
     * serves all four layouts.
     */
    public static class ViewHolder {
        TextView textName;
        TextView textRate;
        IconFontView textType;
        TextView textAmount;
        TextView textPurchaseAmount;
        TextView textDate;
    }

    public FinancingDetailListAdapter(Context context, List<T> list, Class<T> type) {
        super(context, list);
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            // The profit layout is the fallback, so layoutId is set even when type matches none of
            // the branches below.
            int layoutId = R.layout.item_financing_profit_detail;
            holder = new ViewHolder();

            if (type == FinancingProfitDetail.class) {
                layoutId = R.layout.item_financing_profit_detail;
            } else if (type == FinancingIncomeDetail.class) {
                layoutId = R.layout.item_financing_income_detail;
            } else if (type == FinancingPurchaseDetail.class) {
                layoutId = R.layout.item_financing_purchase_detail;
            } else if (type == FinancingWithdrawDetail.class){
                layoutId = R.layout.item_financing_withdraw_detail;
            }

            // Passing parent with attachToRoot false gives the row the parent's layout params
            // without attaching it here. The list attaches the view that getView returns.
            convertView = LayoutInflater.from(mContext).inflate(layoutId, parent, false);
            // findViewById returns null for ids the inflated layout lacks, so some holder fields
            // can stay null. Each branch below writes only its own subset of fields.
            holder.textName = (TextView) convertView.findViewById(R.id.text_name);
            holder.textRate = (TextView)convertView.findViewById(R.id.text_rate);
            holder.textType = (IconFontView)convertView.findViewById(R.id.text_type);
            holder.textAmount = (TextView)convertView.findViewById(R.id.text_amount);
            holder.textPurchaseAmount = (TextView)convertView.findViewById(R.id.text_purchase_amount);
            holder.textDate = (TextView)convertView.findViewById(R.id.text_date);

            convertView.setTag(holder);
        }

        try {
            T obj = mList.get(position);

            if ( type == FinancingProfitDetail.class ) {
                FinancingProfitDetail model = (FinancingProfitDetail) obj;
                holder.textName.setText(model.getProjectName());
                // The rate is appended as it is, so a rate of "8.5" shows as "8.5%". Amounts go
                // through ISOUtils.formatAmountFTY and get the 元 (yuan) suffix.
                holder.textRate.setText(model.getRate() + "%");
                holder.textAmount.setText(ISOUtils.formatAmountFTY(model.getAmount()) + "元");
                holder.textPurchaseAmount.setText(ISOUtils.formatAmountFTY(model.getPurchaseAmount())+"元");
                holder.textDate.setText(model.getCreateDate());
            } else  if (type == FinancingIncomeDetail.class ){
                FinancingIncomeDetail model = (FinancingIncomeDetail) obj;
                holder.textAmount.setText(ISOUtils.formatAmountFTY(model.getAmount()) + "元");
                holder.textDate.setText(model.getCreateDate());
                // Comparing from the literal keeps a null income type from throwing. Only "0"
                // gives icon 0xe631 and the label 充值 (recharge). Any other value, null included,
                // gives 0xe630 and 赎回 (redeem).
                if ("0".equals(model.getIncomeType())) {
                    holder.textType.setIcon(0xe631);
                    holder.textName.setText("充值");
                } else {
                    holder.textType.setIcon(0xe630);
                    holder.textName.setText("赎回");
                }
            } else if (type == FinancingPurchaseDetail.class){
                FinancingPurchaseDetail model = (FinancingPurchaseDetail) obj;
                holder.textName.setText(model.getProjectName());
                holder.textRate.setText(model.getRate() + "%");
                holder.textAmount.setText(ISOUtils.formatAmountFTY(model.getPurchaseAmount()) + "元");
                holder.textDate.setText(model.getCreateDate());
            } else if (type == FinancingWithdrawDetail.class) {
                FinancingWithdrawDetail model = (FinancingWithdrawDetail) obj;
                holder.textAmount.setText(ISOUtils.formatAmountFTY(model.getAmount()) + "元");
                holder.textDate.setText(model.getCreateDate());
                // Withdraw rows set no name or rate, only the amount, the date and a fixed icon.
                holder.textType.setIcon(0xe632);
            }
        } catch (Exception e) {
            // A failure while binding, such as a ClassCastException when list elements do not
            // match type, is logged. The row is then returned with only the fields set before the
            // failure.
            e.printStackTrace();
        }

        return convertView;
    }
}
