/*
 * Shows four financing detail lists (profit, income, purchase and withdrawal) as pages of a
 * ViewPager. Each page is a FinancingDetailListFragment built for one detail model class, with
 * this activity as its listener. Tapping a header switches pages, page changes recolor the
 * headers, and scrolling slides an indicator line one quarter of the screen wide. onCreate sets
 * the layout, injects views and calls initView, which builds the tabs; any exception on that path
 * closes the screen.
 */
package com.zalraria.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalraria.R;
import com.zalraria.model.FinancingIncomeDetail;
import com.zalraria.model.FinancingProfitDetail;
import com.zalraria.model.FinancingPurchaseDetail;
import com.zalraria.model.FinancingWithdrawDetail;
import com.zalraria.ui.adapter.ViewPagerAdapter;
import com.zalraria.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class FinancingDetailActivity extends BaseActivity implements FragmentHandlerListener {

	@ViewInject(R.id.layout_detail_profit)
	private LinearLayout layoutDetailProfit;

	@ViewInject(R.id.text_profit)
	private TextView textProfit;

	@ViewInject(R.id.layout_detail_income)
	private LinearLayout layoutDetailIncome;

	@ViewInject(R.id.text_income)
	private TextView textIncome;

	@ViewInject(R.id.layout_detail_purchase)
	private LinearLayout layoutDetailPurchase;

	@ViewInject(R.id.text_purchase)
	private TextView textPurchase;

	@ViewInject(R.id.layout_detail_withdraw)
	private LinearLayout layoutDetailWithdraw;

	@ViewInject(R.id.text_withdraw)
	private TextView textWithdraw;

	@ViewInject(R.id.iv_tabline)
	private View mTabLine;

	@ViewInject(R.id.id_viewpager)
	private ViewPager viewPager;

	@ViewInject(R.id.layout_detail_profit_content)
	private LinearLayout layoutDetalProfitContent;

	@ViewInject(R.id.layout_detail_income_content)
	private LinearLayout layoutDetailIncomeContent;

	@ViewInject(R.id.layout_detail_purchase_content)
	private LinearLayout layoutDetailPurchaseContent;

	@ViewInject(R.id.layout_detail_withdraw_content)
	private LinearLayout layoutDetailWithdrawContent;

	List<Fragment> fragmentList;
	/**
	 * Pixel width of one tab, a quarter of the display width. It sizes the indicator line and
	 * converts page offsets into its left margin.
	 */
	private int widthScreen1_4;

	private ViewPagerAdapter viewPagerAapter;

	@Event(R.id.iv_appbar_back)
	private void onBackButtonClick(View v){
		finish();
	}

	private void initTab() {
		int selectColor = getResources().getColor(R.color.app_main_color);
		fragmentList = new ArrayList<Fragment>();
		// This order fixes the meaning of indices 0 to 3 used by onPageSelected and the header
		// click handlers, which must stay in step.
		fragmentList.add(new FinancingDetailListFragment(this, FinancingProfitDetail.class));
		fragmentList.add(new FinancingDetailListFragment(this, FinancingIncomeDetail.class));
		fragmentList.add(new FinancingDetailListFragment(this, FinancingPurchaseDetail.class));
		fragmentList.add(new FinancingDetailListFragment(this, FinancingWithdrawDetail.class));
		viewPagerAapter = new ViewPagerAdapter(getSupportFragmentManager(), fragmentList);
		viewPager.setAdapter(viewPagerAapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				resetTextViewColor();
				switch (arg0) {
				case 0:
					textProfit.setTextColor(selectColor);
					break;
				case 1:
					textIncome.setTextColor(selectColor);
					break;
				case 2:
					textPurchase.setTextColor(selectColor);
					break;
				case 3:
					textWithdraw.setTextColor(selectColor);
					break;
				default:
					break;
				}
				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// The margin follows the fractional page position. For example, on a 1080 px
				// screen (270 px per tab), halfway from page 1 to page 2 gives (1 + 0.5) * 270 =
				// 405 px.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLine.getLayoutParams();
				lp.leftMargin=(int) ((position+positionOffset)*widthScreen1_4);
				mTabLine.setLayoutParams(lp);
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		// widthScreen1_4 is 0 until it is set here, and both the line width and the scroll offsets
		// depend on it.
		Display currDisplay = getWindow().getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        currDisplay.getMetrics(dm);
        widthScreen1_4 = dm.widthPixels/4;
        
        ViewGroup.LayoutParams lp = mTabLine.getLayoutParams();  
		lp.width = widthScreen1_4;
		mTabLine.setLayoutParams(lp);  
		// Selecting page 0 on a fresh pager is not a page change, so the first header is
		// highlighted directly rather than through onPageSelected.
		viewPager.setCurrentItem(0);
		resetTextViewColor();
		textProfit.setTextColor(selectColor);
	}
	
	@Event(R.id.layout_detail_profit)
	private void	onProfitLayoutClick(View v){
		// Smooth scrolling lets onPageScrolled animate the indicator while onPageSelected recolors
		// the headers.
		viewPager.setCurrentItem(0, true);
	}
	
	@Event(R.id.layout_detail_income)
	private void	onIncomeLayoutClick(View v){
		viewPager.setCurrentItem(1, true);
	}
	
	@Event(R.id.layout_detail_purchase)
	private void	onPurchaseLayoutClick(View v){
		viewPager.setCurrentItem(2, true);
	}
	
	@Event(R.id.layout_detail_withdraw)
	private void	onWithdrawLayoutClick(View v){
		viewPager.setCurrentItem(3, true);
	}

	private void resetTextViewColor() {
		int selectColor = getResources().getColor(R.color.app_disabled_color);
		textProfit.setTextColor(selectColor);
		textIncome.setTextColor(selectColor);
		textPurchase.setTextColor(selectColor);
		textWithdraw.setTextColor(selectColor);
	}
	
	@Override
	public void handler(int requestCode, Object data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Any failure in layout, injection or tab setup is logged, and the activity closes instead
        // of showing a partly built screen.
        try {
    		super.onCreate(savedInstanceState);
            // Android requires window features to be requested before content is added, so this
            // call precedes setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
    		setContentView(R.layout.activity_financing_detail);
    		x.view().inject(this);

    		
    		initView();
        } catch (Exception e){
        	Log.e("FinancingDetailActivity", "Failed to initialize financing detail screen", e);
        	finish();
        	
        }
		
	}

	@Override
	protected void initView() {
		super.initView();
  
		initTab();

	}

}
