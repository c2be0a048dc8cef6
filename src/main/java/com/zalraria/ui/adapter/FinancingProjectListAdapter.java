/*
 * Shows the financing projects on offer, one row per FinancingProject. Each row has a ring showing
 * how much of the cap is raised, a recommend marker and the project's terms. getView inflates a
 * row and caches its child views in a ViewHolder only when no recycled view is given. It then
 * calls generateData for the ring and fills the text fields from the project. Here the ring's
 * centre shows the raised percentage, not a status.
 */
package com.zalraria.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.model.FinancingProject;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.charts.model.CircleChartData;
import com.zalraria.widget.charts.view.CircleChartView;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.List;

/**
 * ############################################################################
 * 描述：特财项目列表适配器
 * -----------<br>
 * 包名：com.zalraria.ui.adapter<br>
 * ############################################################################
 */
public class FinancingProjectListAdapter extends AbstractListAdapter<FinancingProject> {
    /**
     * Caches the nine child views looked up once per inflated row.
     */
    public static class ViewHolder {
        IconFontView imgRecommend;
        CircleChartView chart;
        TextView textProjectName;
        TextView textProfit;
        TextView textCycleTime;
        TextView textMinPurchaseAmount;
        TextView textCappedAmount;
        TextView textIncreasingAmount;
        TextView textEndDate;
    }

    public FinancingProjectListAdapter(Context context, List<FinancingProject> list) {
        super(context, list);
    }

    /**
     * Progress is totalPurchaseAmount / cappedAmount and stays 0 when nothing is raised. The
     * centre text truncates rather than rounds: 25700 raised of a 100000 cap gives 0.257, shown as
     * 25%.
     */
    private void generateData(CircleChartView chart, FinancingProject project) {
        CircleChartData data = new CircleChartData();
        int foregroundColor = mContext.getResources().getColor(R.color.common_button_bg_color);
        int backgroundColor = 0xffCCCCCC;
        data.setForegroundColor(foregroundColor);
        data.setBackgroundColor(backgroundColor);

        float cappedAmount = NumericUtils.parseInt(project.getCappedAmount()); //项目上限
        float totalPurchaseAmount = NumericUtils.parseInt(project.getTotalPurchaseAmount());    //已筹额度
        float progress = 0f;
        if ( totalPurchaseAmount != 0 ) {
            progress = (float) totalPurchaseAmount / cappedAmount;
        }

        data.setHasLabels(true);
        data.setStrokeWidth(6);
        data.setProgress(progress);

        data.setCenterText((int)(progress*100) + "%");
        data.setCenterTextFontSize(16);
        data.setCenterTextColor(mContext.getResources().getColor(R.color.common_button_bg_color));
        chart.setCircleChartData(data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_financing_project, parent, false);

            holder.imgRecommend = (IconFontView)convertView.findViewById(R.id.img_recommend);
            holder.chart = (CircleChartView) convertView.findViewById(R.id.chart);
            holder.textProjectName = (TextView) convertView.findViewById(R.id.text_name);
            holder.textProfit = (TextView) convertView.findViewById(R.id.text_profit);
            holder.textCycleTime = (TextView)convertView.findViewById(R.id.text_cycle_time);
            holder.textMinPurchaseAmount = (TextView)convertView.findViewById(R.id.text_min_purchase_amount);
            holder.textCappedAmount = (TextView)convertView.findViewById(R.id.text_capped_amount);
            holder.textIncreasingAmount = (TextView)convertView.findViewById(R.id.text_increasing_amount);
            holder.textEndDate = (TextView)convertView.findViewById(R.id.text_end_date);

            convertView.setTag(holder);
        }

        try {
            FinancingProject project = mList.get(position);
            generateData(holder.chart, project);

            String isRecommend = project.getIsRecommend();
            // The null check lets a missing flag hide the marker, like every value other than "1".
            // GONE also removes the marker's space from the row.
            if ( isRecommend != null && isRecommend.equals("1") ) {
                holder.imgRecommend.setVisibility(View.VISIBLE);
            } else {
                holder.imgRecommend.setVisibility(View.GONE);
            }

            holder.textProjectName.setText(project.getName());
            holder.textProfit.setText(project.getRate()+"%");
            // Cycle time is shown in days, e.g. 90 as 90天.
            holder.textCycleTime.setText(project.getCycleTime()+"天");
            holder.textMinPurchaseAmount.setText(ISOUtils.formatAmountFTY(project.getMinPurchaseAmount())+"元");
            // The cap goes through formatAmountFTW with the 万元 (ten-thousand yuan) unit, while the
            // other amounts use formatAmountFTY with plain 元.
            holder.textCappedAmount.setText("项目上限" + ISOUtils.formatAmountFTW(project.getCappedAmount())+"万元");
            holder.textIncreasingAmount.setText("递增金额" + ISOUtils.formatAmountFTY(project.getIncreasingAmount()) +"元");
            holder.textEndDate.setText(PayUtils.formatDate(project.getEndDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd截止"));
        } catch (Exception e) {
        }

        // An exception while binding is dropped without logging, and the row is returned with the
        // fields set before it.
        return convertView;
    }
}
