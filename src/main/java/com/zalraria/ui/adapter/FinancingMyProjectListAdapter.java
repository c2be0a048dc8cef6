/*
 * Shows the user's purchased financing projects. Each row has a progress ring labelled by project
 * status, the amounts and dates for that status, and a redeem button. One shared click listener
 * reads the project from the button's tag and asks for confirmation in a dialog; on confirm it
 * calls redeem, which posts the request on a new thread and reports through RedeemListener. The
 * button is enabled only when projectStatus is "4" and status is "0". getView resets visibility
 * and button state on every call because rows are recycled.
 */
package com.zalraria.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.model.FinancingProject;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.charts.model.CircleChartData;
import com.zalraria.widget.charts.view.CircleChartView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * ############################################################################
 * 描述：我的项目列表适配器
 * -----------<br>
 * 包名：com.zalraria.ui.adapter<br>
 * ############################################################################
 */
public class FinancingMyProjectListAdapter extends AbstractListAdapter<FinancingProject> {
    /**
     * May be null. redeem checks it before each callback, so an adapter built without a listener
     * still sends the request but reports nothing.
     */
    RedeemListener redeemListener;
    /**
     * A single instance serves every row. The project comes from the view tag that getView sets on
     * each bind, so a recycled button refers to its current item.
     */
    View.OnClickListener redeemButtonClick= new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // mContext must be an Activity or this cast throws. The redeem starts from the dialog
            // callback, only for its confirm button (1).
            DialogUtils.confirmDialog("提示信息", "您确定现在赎回吗？", (Activity) mContext, new DialogUtils.DialogListener() {
                @Override
                public void onClick(int which) {
                    if (which == 1)
                        redeem((FinancingProject)view.getTag());
                }
            });
        }
    };

    public static class ViewHolder {
        CircleChartView chart;
        TextView textProjectName;
        TextView textProfit;
        TextView textStartOrEndDate;
        TextView textRemainingDay;
        TextView textPurchaseAmount;
        TextView textProfitAmount;
        Button btnRedeem;
        LinearLayout layoutProfitAmount;
        LinearLayout layoutRemainingDay;
    }

    /**
     * Both methods are called on the worker thread started by redeem, not on the UI thread. begin
     * runs before the request is sent, and finish runs after it.
     */
    public interface RedeemListener{
        public void begin(FinancingProject model);
        public void finish(FinancingProject model, boolean suc, String msg);
    }

    public FinancingMyProjectListAdapter(Context context, List<FinancingProject> list, RedeemListener listener) {
        super(context, list);
        redeemListener = listener;
    }

    /**
     * Builds the ring for one row. Progress is totalPurchaseAmount / cappedAmount, so a cap of
     * 100000 with 25000 raised gives 0.25; a raised amount of 0 skips the division and leaves 0.
     * Project statuses 1, 2 and 3 map to 筹集中 (raising), 进行中 (running) and 结算中 (settling), each
     * with its own colour. Any other status value sets no centre text.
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

        String projectStatus = project.getProjectStatus();
        String status = project.getStatus();

        if ( projectStatus.equals("1") ) {
            data.setCenterText("筹集中");
            data.setCenterTextColor(mContext.getResources().getColor(R.color.common_button_bg_color));
        } else if ( projectStatus.equals("2") ){
            data.setCenterText("进行中");
            data.setCenterTextColor(mContext.getResources().getColor(R.color.blue));
        } else if ( projectStatus.equals("3")) {
            data.setCenterText("结算中");
            data.setCenterTextColor(mContext.getResources().getColor(R.color.black));
        }

        // Checked apart from the chain above. No branch above matches "4", so this block alone
        // labels it: status "0" gives 可赎回 (redeemable) in green, and anything else gives 已完成
        // (done) in gray.
        if ( projectStatus.equals("4")){
            if ( status.equals("0") ) {
                data.setCenterText("可赎回");
                data.setCenterTextColor(mContext.getResources().getColor(R.color.green));
            } else {
                data.setCenterText("已完成");
                data.setCenterTextColor(mContext.getResources().getColor(R.color.gray));
            }
        }

        data.setCenterTextFontSize(10);
        chart.setCircleChartData(data);
    }

    /**
     * Runs the whole request on a new thread so the HTTP call stays off the UI thread. The form
     * carries cmd=redeem, the logged-in user's merchant number, the project id, and the purchase
     * record's own id as purchaseId.
     */
    private void redeem(final FinancingProject project){
        new Thread(new Runnable() {
            @Override
            public void run() {
                if ( redeemListener != null ) {
                    redeemListener.begin(project);
                }

                Map<String, String> data = new HashMap<String, String>();
                data.put("cmd", "redeem");
                data.put("merchantId", ((App)mContext.getApplicationContext()).getUserInfo().getMerchantNo());
                data.put("projectId", project.getProjectId());
                data.put("purchaseId", project.getId());
                try {
                    String ret = HttpUtils.httpPost(App.instance.getRequestUrl().financingUrl(), data);
                    // Only a non-empty response is parsed. Its success flag and message go
                    // straight to finish, and the return skips the fallback below.
                    if ( ret != null && !ret.equals("")) {
                        JSONObject json = new JSONObject(ret);
                        boolean success = json.getBoolean("success");
                        String message = json.getString("message");
                        if ( redeemListener != null ) {
                            redeemListener.finish(project, success, message);
                        }
                        return;
                    }
                } catch (Exception e) {
                }

                // Reached on a null or empty response, or on any exception from the post or the
                // JSON parsing, such as a missing success or message key. The failure is reported
                // with the fixed message 赎回失败 (redeem failed).
                if ( redeemListener != null ) {
                    redeemListener.finish(project, false, "赎回失败");
                }
            }
        }).start();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_financing_my_project, parent, false);

            holder.chart = (CircleChartView) convertView.findViewById(R.id.chart);
            holder.textProjectName = (TextView) convertView.findViewById(R.id.text_name);
            holder.textProfit = (TextView) convertView.findViewById(R.id.text_profit);
            holder.textStartOrEndDate = (TextView)convertView.findViewById(R.id.text_start_or_end_date);
            holder.textRemainingDay = (TextView)convertView.findViewById(R.id.text_remaining_day);
            holder.textPurchaseAmount = (TextView)convertView.findViewById(R.id.text_purchase_amount);
            holder.textProfitAmount = (TextView)convertView.findViewById(R.id.text_profit_amount);
            holder.btnRedeem = (Button)convertView.findViewById(R.id.btn_redeem);
            holder.layoutProfitAmount = (LinearLayout)convertView.findViewById(R.id.layout_profit_amount);
            holder.layoutRemainingDay = (LinearLayout)convertView.findViewById(R.id.layout_remaining_day);

            convertView.setTag(holder);
        }

        try {
            FinancingProject project = mList.get(position);
            generateData(holder.chart, project);

            holder.textProjectName.setText(project.getProjectName());
            holder.textProfit.setText(project.getRate()+"%");
            holder.textPurchaseAmount.setText(ISOUtils.formatAmountFTY(project.getPurchaseAmount())+"元");

            String projectStatus = project.getProjectStatus(); //项目状态
            String status = project.getStatus();

            // Both optional sections start hidden on every bind so a recycled row does not keep
            // its previous item's visibility. INVISIBLE keeps their space in the layout.
            holder.layoutProfitAmount.setVisibility(View.INVISIBLE);
            holder.layoutRemainingDay.setVisibility(View.INVISIBLE);
            // Project status 4 with status 0 gives an enabled 赎回 button, and status 4 with any
            // other status gives a disabled 已赎回 (redeemed). Every other project status shows a
            // disabled 赎回.
            if ( projectStatus.equals("4")) {
                if ( status.equals("0") ) { //可赎回
                    holder.btnRedeem.setText("赎回");
                    holder.btnRedeem.setEnabled(true);
                } else {
                    holder.btnRedeem.setText("已赎回");
                    holder.btnRedeem.setEnabled(false);
                }
            } else {
                holder.btnRedeem.setText("赎回");
                holder.btnRedeem.setEnabled(false);
            }
            // Re-tagged on every bind because redeemButtonClick reads the project from this tag.
            holder.btnRedeem.setTag(project);
            holder.btnRedeem.setClickable(true);
            holder.btnRedeem.setOnClickListener(redeemButtonClick);

            // Raising and running projects show the start date, and only running ones add the
            // remaining days, e.g. 30 shown as 30天. All other statuses show the end date and the
            // profit amount.
            if ( projectStatus.equals("1") || projectStatus.equals("2") ) { //筹集中或进行中
                holder.textStartOrEndDate.setText(PayUtils.formatDate(project.getStartDate(), "yyyy-MM-dd HH:mm:ss", "开始时间yyyy-MM-dd"));

                if (projectStatus.equals("2")) {    //进行中
                    holder.layoutRemainingDay.setVisibility(View.VISIBLE);
                    holder.textRemainingDay.setText(project.getRemainingDay() + "天");
                }
            } else {
                holder.textStartOrEndDate.setText(PayUtils.formatDate(project.getEndDate(), "yyyy-MM-dd HH:mm:ss", "结束时间yyyy-MM-dd"));
                holder.textProfitAmount.setText(ISOUtils.formatAmountFTY(project.getProfit())+"元");
                holder.layoutProfitAmount.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // A failure while binding is logged, and the row is returned with whatever was set
            // before it.
            e.printStackTrace();
        }

        return convertView;
    }
}
