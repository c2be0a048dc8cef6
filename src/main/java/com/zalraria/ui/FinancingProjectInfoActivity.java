/*
 * Shows one financing project, taken from the intent extra "object", and lets the user start a
 * purchase of it. onCreate sets the layout, injects the annotated views and click handlers through
 * xUtils, then runs initView. initView stores the project in the static field, fills the text
 * rows, sizes the timeline chart and calls generateData. generateData draws the subscription ratio
 * and a five-step timeline driven by the project status. The purchase screen is opened for a
 * result, and a RESULT_OK from it is passed on to this screen's caller before this screen closes.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.core.util.ISOUtils;
import com.zalraria.model.FinancingProject;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.charts.model.CircleChartData;
import com.zalraria.widget.charts.model.MultiProgressChartData;
import com.zalraria.widget.charts.model.ProgressNodeValue;
import com.zalraria.widget.charts.model.ProgressNodeValue.NodeStatus;
import com.zalraria.widget.charts.view.CircleChartView;
import com.zalraria.widget.charts.view.MultiProgressChartView;
import com.zalraria.widget.iconfont.IconFontView;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class FinancingProjectInfoActivity extends BaseActivity {

	@ViewInject(R.id.text_name)
	TextView textName;

	@ViewInject(R.id.text_project_name)
	TextView textProjectName;
	@ViewInject(R.id.text_cycle_time)
	TextView textCycleTime;
	@ViewInject(R.id.text_rate)
	TextView textRate;
	@ViewInject(R.id.text_overplus)
	TextView textOverplus;
	@ViewInject(R.id.text_issuer)
	TextView textIssuer;
	@ViewInject(R.id.text_profit_type)
	TextView textProfitType;
	@ViewInject(R.id.text_risk_level)
	TextView textRiskLevel;
	@ViewInject(R.id.text_break_even)
	TextView textBreakEven;
	@ViewInject(R.id.text_min_purchase_amount)
	TextView textMinPurchaseAmount;
	@ViewInject(R.id.text_max_purchase_amount)
	TextView textMaxPurchaseAmount;
	@ViewInject(R.id.text_increasing_amount)
	TextView textIncreasingAmount;
	@ViewInject(R.id.text_capped_amount)
	TextView textCappedAmount;
	@ViewInject(R.id.icon_project_info)
	IconFontView iconProjectInfo;

	@ViewInject(R.id.layout_purchase)
	LinearLayout layoutPurchase;

	@ViewInject(R.id.chart)
	CircleChartView circleChartView;
	@ViewInject(R.id.chart2)
	MultiProgressChartView multiProgresChartView;
	@ViewInject(R.id.layout_note)
	RelativeLayout layout_note;

	/**
	 * Static, so it holds the last project opened. initView sets it from the intent, and
	 * generateData, the note link and FinancingPurchaseActivity read it.
	 */
	public static FinancingProject selectFinancingProject;

	/**
	 * Request code for the purchase screen; onActivityResult only reacts to results tagged with
	 * it.
	 */
	final static private int REQUEST_CODE_PURCHASE = 1;

	@Event(R.id.back_button)
	private void onBackButtonClick(View v) {
		finish();
	}

	@Event(R.id.button_purchase)
	private void onPurchaseClick(View v) {
		// Opened for a result so that a completed purchase can close this screen too.
		startActivityForResult(FinancingPurchaseActivity.class, REQUEST_CODE_PURCHASE);
	}

	@Event(R.id.layout_note)
	private void onlayout_noteClick(View v){
		// The description page URL is the web base URL plus the current project's id as the
		// projectId query parameter.
		WebBrowserActivity.showWebActivity(this, "产品说明", App.instance.getRequestUrl().WebUrlNoPosp()+"/financing/detail?projectId="+selectFinancingProject.getId());
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a purchase that returns RESULT_OK closes this screen. A cancelled purchase leaves
		// it open, and other request codes go to the base class.
		switch (requestCode) {
		case REQUEST_CODE_PURCHASE:
			if (resultCode == RESULT_OK) {

				// Passing RESULT_OK upward lets the screen that opened this one learn that a
				// purchase went through.
				setResult(RESULT_OK);
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Builds both charts from selectFinancingProject, so it must run after initView has set that
	 * field and after view injection.
	 */
	private void generateData() {
		CircleChartData data = new CircleChartData();

		data.setForegroundColor(getResources().getColor(R.color.common_button_bg_color));
		data.setBackgroundColor(Color.LTGRAY);

		// Progress is the purchased total over the cap. For example, a cap of 1000000 and a total
		// of 250000 give 0.25, and the center text becomes "25%".
		float cappedAmount = NumericUtils.parseInt(selectFinancingProject.getCappedAmount());
		float totalPurchaseAmount = NumericUtils.parseInt(selectFinancingProject.getTotalPurchaseAmount());
		float progree = 0;

		// With nothing purchased yet, progress stays at 0 and no division takes place.
		if (totalPurchaseAmount != 0) {
			progree = totalPurchaseAmount / cappedAmount;
		}

		data.setHasLabels(true);
		data.setStrokeWidth(6);
		data.setProgress(progree);
		data.setCenterText((int) (progree * 100) + "%");
		data.setCenterTextFontSize(16);
		data.setCenterTextColor(getResources().getColor(R.color.common_button_bg_color));
		circleChartView.setCircleChartData(data);

		// Each date arrives as a full "yyyy-MM-dd HH:mm:ss" timestamp and is cut down to the date
		// for the timeline labels.
		String buyStartDate = PayUtils.formatDate(selectFinancingProject.getBuyStartDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
		String buyEndDate = PayUtils.formatDate(selectFinancingProject.getBuyEndDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
		String startDate = PayUtils.formatDate(selectFinancingProject.getStartDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
		String endDate = PayUtils.formatDate(selectFinancingProject.getEndDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
		String canRedeemDate = PayUtils.formatDate(selectFinancingProject.getCanRedeemDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd");
		

		List<ProgressNodeValue> lstValues = new ArrayList<ProgressNodeValue>();

		// 优先使用项目状态，缺失时回退到状态字段；未知状态不显示节点
		String status = selectFinancingProject.getProjectStatus();
		if (status == null)
			status = selectFinancingProject.getStatus();
		// The status picks how many of the five nodes are marked completed and the progress index
		// given to the chart. For example, status "2" completes the first three nodes
		// (subscription start, subscription end, interest start) and sets progress to 2.
		int progress = 0;
		// A null status or "0" shows every node as incomplete.
		if (status == null || status.equals("0")) {
			progress = 0;

			lstValues.add(new ProgressNodeValue("开始认筹", NodeStatus.Incomplete, "认购开始", buyStartDate));
			lstValues.add(new ProgressNodeValue("结束认筹", NodeStatus.Incomplete, "认购截止", buyEndDate, 3));
			lstValues.add(new ProgressNodeValue("开始计息", NodeStatus.Incomplete, "起息", startDate, 1));
			lstValues.add(new ProgressNodeValue("周期结束", NodeStatus.Incomplete, "周期结束", endDate, 3));
			lstValues.add(new ProgressNodeValue("赎回", NodeStatus.Incomplete, "赎回", canRedeemDate, 2));

		} else if (status.equals("1")) {
			progress = 1;

			lstValues.add(new ProgressNodeValue("开始认筹", NodeStatus.Completed, "认购开始", buyStartDate));
			lstValues.add(new ProgressNodeValue("结束认筹", NodeStatus.Incomplete, "认购截止", buyEndDate, 3));
			lstValues.add(new ProgressNodeValue("开始计息", NodeStatus.Incomplete, "起息", startDate, 1));
			lstValues.add(new ProgressNodeValue("周期结束", NodeStatus.Incomplete, "周期结束", endDate, 3));
			lstValues.add(new ProgressNodeValue("赎回", NodeStatus.Incomplete, "赎回", canRedeemDate, 2));

		} else if (status.equals("2")) {
			progress = 2;

			lstValues.add(new ProgressNodeValue("开始认筹", NodeStatus.Completed, "认购开始", buyStartDate));
			lstValues.add(new ProgressNodeValue("结束认筹", NodeStatus.Completed, "认购截止", buyEndDate, 3));
			lstValues.add(new ProgressNodeValue("开始计息", NodeStatus.Completed, "起息", startDate, 1));
			lstValues.add(new ProgressNodeValue("周期结束", NodeStatus.Incomplete, "周期结束", endDate, 3));
			lstValues.add(new ProgressNodeValue("赎回", NodeStatus.Incomplete, "赎回", canRedeemDate, 2));
		} else if (status.equals("3")) {
			progress = 3;

			lstValues.add(new ProgressNodeValue("开始认筹", NodeStatus.Completed, "认购开始", buyStartDate));
			lstValues.add(new ProgressNodeValue("结束认筹", NodeStatus.Completed, "认购截止", buyEndDate, 3));
			lstValues.add(new ProgressNodeValue("开始计息", NodeStatus.Completed, "起息", startDate, 1));
			lstValues.add(new ProgressNodeValue("周期结束", NodeStatus.Completed, "周期结束", endDate, 3));
			lstValues.add(new ProgressNodeValue("赎回", NodeStatus.Incomplete, "赎回", canRedeemDate, 2));
		} else if (status.equals("4")) {
			progress = 4;

			lstValues.add(new ProgressNodeValue("开始认筹", NodeStatus.Completed, "认购开始", buyStartDate));
			lstValues.add(new ProgressNodeValue("结束认筹", NodeStatus.Completed, "认购截止", buyEndDate, 3));
			lstValues.add(new ProgressNodeValue("开始计息", NodeStatus.Completed, "起息", startDate, 1));
			lstValues.add(new ProgressNodeValue("周期结束", NodeStatus.Completed, "周期结束", endDate, 3));
			lstValues.add(new ProgressNodeValue("赎回", NodeStatus.Completed, "赎回", canRedeemDate, 2));
		}

		// The chart gets the node list and the index of the current step together.
		MultiProgressChartData multiProgressData = new MultiProgressChartData(lstValues);
		multiProgressData.setProgress(progress);
		multiProgresChartView.setMultiProgressChartData(multiProgressData);

	}

	@Override
	protected void initView() {
		super.initView();

		if (!isLoginAndLoadConfig()) {
			finish();
		}

		// Kept in a static field so that FinancingPurchaseActivity can read the same project after
		// it is started.
		selectFinancingProject = (FinancingProject) getIntent().getSerializableExtra("object");
		if (selectFinancingProject == null) {
			finish();
			return;
		}
		//已认购的隐藏认购入口
		if(selectFinancingProject.getPurchaseAmount()!=null){
			layoutPurchase.setVisibility(View.GONE);
		}
		
		textName.setText(selectFinancingProject.getName());

		textProjectName.setText("项目名称：" + selectFinancingProject.getName());
		textCycleTime.setText("项目周期：" + selectFinancingProject.getCycleTime() + "天");
		textRate.setText("" +selectFinancingProject.getRate()+"%");
		//剩余金额
		int totalPurchaseAmounts = NumericUtils.parseInt(selectFinancingProject.getTotalPurchaseAmount()) / 100;
		// Amounts arrive in hundredths of a yuan, so both are divided by 100 before subtracting.
		// For example, a cap of 100000000 and a total of 25000000 become 1000000 and 250000 yuan,
		// leaving 750000.
		int overplus = (NumericUtils.parseInt(selectFinancingProject.getCappedAmount()) / 100) - totalPurchaseAmounts; // 剩余金额（元）
		// Converted to units of ten thousand yuan, so 750000 yuan is shown as 75 with two
		// decimals.
		float overpluss = overplus / 10000.0F;
		textOverplus.setText(PayUtils.formatAmount(overpluss+"",2));
		textIssuer.setText("发行机构：" + selectFinancingProject.getIssuer());
		// {0:平稳, 1:递增, 2:浮动}
		String profitType = selectFinancingProject.getProfitType();
		// A value outside 0 to 2 leaves the label text unchanged; the risk level below works the
		// same way.
		if (profitType == null || profitType.equals("0")) {
			textProfitType.setText("收益类型：平稳收益");
		} else if (profitType.equals("1")) {
			textProfitType.setText("收益类型：递增收益");
		} else if (profitType.equals("2")) {
			textProfitType.setText("收益类型：浮动收益");
		}

		// {0:无风险, 1:低风险, 2:一般风险, 3:高风险等级}
		String riskLevel = selectFinancingProject.getRiskLevel();
		if (riskLevel == null || riskLevel.equals("0")) {
			textRiskLevel.setText("风险等级：无风险");
		} else if (riskLevel.equals("1")) {
			textRiskLevel.setText("风险等级：低风险");
		} else if (riskLevel.equals("2")) {
			textRiskLevel.setText("风险等级：一般风险");
		} else if (riskLevel.equals("3")) {
			textRiskLevel.setText("风险等级：高风险");
		}

		String breakEven = selectFinancingProject.getBreakEven();

		// Only a null value or "0" counts as principal-protected; any other value shows not
		// protected.
		if (breakEven == null || breakEven.equals("0")) {
			textBreakEven.setText("是否保本：保本");
		} else {
			textBreakEven.setText("是否保本：不保本");
		}

		// The minimum, maximum and step amounts are shown in yuan, while the cap is shown in
		// ten-thousand-yuan units.
		textMinPurchaseAmount.setText("最低认购金额：" + ISOUtils.formatAmountFTY(selectFinancingProject.getMinPurchaseAmount()) + "元");
		textMaxPurchaseAmount.setText("最高认购金额：" + ISOUtils.formatAmountFTY(selectFinancingProject.getMaxPurchaseAmount()) + "元");
		textIncreasingAmount.setText("项目递增金额：" + ISOUtils.formatAmountFTY(selectFinancingProject.getIncreasingAmount()) + "元");
		textCappedAmount.setText("项目上限金额：" + ISOUtils.formatAmountFTW(selectFinancingProject.getCappedAmount()) + "万元");

		iconProjectInfo.setIcon(App.instance.getIcon("icon_financing_project_detail"));

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int width = metrics.widthPixels;
		
		ViewGroup.LayoutParams params = multiProgresChartView.getLayoutParams();
		// The timeline chart is made twice the screen width minus 10 pixels; on a screen 1080
		// pixels wide, that is 2150.
		params.width = (width * 2) - 10;

		multiProgresChartView.setLayoutParams(params);

		// Called last, once the project and the chart's width are both set.
		generateData();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financing_project_info);

		// Injection must happen before initView, which writes to the injected views.
		x.view().inject(this);
		initView();
	}
}
