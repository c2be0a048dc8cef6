/*
 * Shows the goods held in ShopMainActivity.selectShopGoods: name, prices, discount, e-coin
 * requirement, a detail page in a WebView and a banner slideshow. Banner image URLs are fetched on
 * a background thread and posted back to the UI thread, while the wallet is fetched through
 * UserUtils to decide how the buy button looks. The chosen quantity lives in goodsNum, kept
 * between 1 and the parsed inventory. Buying writes the quantity and a formatted total price back
 * onto the shared goods object, then opens the buyer-info screen for a result. A RESULT_OK from
 * that screen closes this one with RESULT_OK as well.
 */
package com.zalraria.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.model.Wallet;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.ui.view.SlideShowView;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.HttpUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.utils.UserUtils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class ShopGoodsDetailActivity extends BaseActivity {
	@ViewInject(R.id.slide_banner)
	SlideShowView slideBanner;

	@ViewInject(R.id.text_goods_name)
	TextView goodsName;
	@ViewInject(R.id.text_actual_price)
	TextView textActualPrice;
	@ViewInject(R.id.text_market_price)
	TextView textMarketPrice;
	@ViewInject(R.id.text_discount)
	TextView textDiscount;
	@ViewInject(R.id.btn_buy)
	Button btnBuy;
	@ViewInject(R.id.webview_detail)
	WebView webViewDetail;

	@ViewInject(R.id.img_goods_num_add)
	ImageView imgGoodsNumAdd;
	@ViewInject(R.id.img_goods_num_sub)
	ImageView imgGoodsNumSub;
	@ViewInject(R.id.textGoodsNum)
	TextView textGoodsNum;

	@ViewInject(R.id.text_bonus_tip)
	TextView textBonusTip;
	@ViewInject(R.id.layout_bonus_tip)
	LinearLayout layoutBonusTip;

	/**
	 * Set by the wallet callback in initView; until it arrives, buy clicks do nothing.
	 */
	Wallet wallet = null;

	/**
	 * Tags the buyer-info request so onActivityResult can recognise its result.
	 */
	final static int APPLY_ORDER_REQUEST_CODE = 0x1001;

	/**
	 * Starts at 1; the add and subtract handlers never take it below 1 or past the inventory.
	 */
	int goodsNum = 1;

	@Event(R.id.btn_back)
	private void onBackButtonClick(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Event(R.id.btn_buy)
	private void onBuyButtonClick(View view) {
		if (wallet != null) {
			// Unparsable bonus strings count as 0 on both sides, so a goods without a bonus value
			// always passes this check.
			int totalBonus = NumericUtils.parseInt(wallet.getBonus(), 0);
			int needBonus = NumericUtils.parseInt(
					ShopMainActivity.selectShopGoods.getBonus(), 0);
			if (needBonus > totalBonus) {
				DialogUtils.alertDialog("温馨提示", "钱包余额不足",
						DialogUtils.ICON_ERROR, this, null);
			} else {
				ShopMainActivity.selectShopGoods.setGoodsNum(goodsNum);
				// Total is unit price times quantity, e.g. 12.5 × 3 = 37.5, which the pattern
				// formats as "37.50".
				float price = ShopMainActivity.selectShopGoods
						.getActualPrice()
						* ShopMainActivity.selectShopGoods.getGoodsNum();
				DecimalFormat df = new DecimalFormat("#######0.00");
				ShopMainActivity.selectShopGoods.setTotalPrice(df
						.format(price));
				// The outcome comes back through onActivityResult under APPLY_ORDER_REQUEST_CODE.
				startActivityForResult(ShopBuyerInfoActivity.class,
						APPLY_ORDER_REQUEST_CODE);
			}
		}
	}

	@Event(R.id.img_black_bonus_help)
	private void onBonusHelpButtonClick(View view) {
		WebBrowserActivity.showWebActivity(
				ShopGoodsDetailActivity.this,
				"什么是e币",
				App.instance.getRequestUrl().helpUrl()
						+ "/detail/0013?organ_id="
						+ getApp().getAppOrganId());
	}

	@Event(R.id.img_goods_num_add)
	private void onAddGoodsNumButtonClick(View view) {
		String inventory = ShopMainActivity.selectShopGoods.getInventory();
		// A missing or unparsable inventory counts as 0.
		int inventoryNum = NumericUtils.parseInt(inventory, 0);
		// With inventory "5", goodsNum can climb to 5; the next click shows the toast. With
		// inventory 0 or unparsable, it stays at 1.
		if (goodsNum < inventoryNum) {
			goodsNum++;
		} else {
			Toast.makeText(this, "不能超过库存！", Toast.LENGTH_SHORT).show();
		}

		textGoodsNum.setText("" + (goodsNum));
	}

	@Event(R.id.img_goods_num_sub)
	private void onSubGoodsNumButtonClick(View view) {
		// Floor of 1, so repeated clicks at 1 leave it unchanged.
		if (goodsNum > 1) {
			goodsNum--;
		}

		textGoodsNum.setText("" + goodsNum);
	}

	@Override
	protected void initView() {
		super.initView();

		// finish() only schedules closing, so the lines below still run.
		if (!isLoginAndLoadConfig()) {
			finish();
		}

		goodsName.setText(ShopMainActivity.selectShopGoods.getName());
		textActualPrice.setText("￥"
				+ ShopMainActivity.selectShopGoods.getActualPrice());
		textMarketPrice.setText("市价:￥"
				+ ShopMainActivity.selectShopGoods.getMarketPrice());
		textMarketPrice.getPaint().setFlags(textMarketPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 加删除线

		// Discount in tenths, e.g. actual 80 over market 100 gives 8.0, shown as "8.0折"; 72.5 over
		// 100 gives "7.25折".
		float discountPrice = (ShopMainActivity.selectShopGoods.getActualPrice()
				/ ShopMainActivity.selectShopGoods.getMarketPrice()) *10f;
		DecimalFormat df = new DecimalFormat("#######0.0#");
		String discount = df.format(discountPrice);
		discount += "折";
		textDiscount.setText(discount);

		int bonusNum = NumericUtils.parseInt(
				ShopMainActivity.selectShopGoods.getBonus(), 0);
		// Hides the whole tip row when the goods needs no positive e-coin amount.
		if (bonusNum > 0) {
			String bonusTip = String.format("商品需要e币：%de币", bonusNum);
			textBonusTip.setText(bonusTip);
		} else {
			layoutBonusTip.setVisibility(View.GONE);
		}

		String dataUrl = App.instance.getRequestUrl().shopUrl();
		String urlString = dataUrl
				+ "?cmd="
				+ "getGoodsDetail"
				+ "&goodsId="
				+ ShopMainActivity.selectShopGoods.getId();
		webViewDetail.loadUrl(urlString);
		webViewDetail.getSettings().setBuiltInZoomControls(true);
		webViewDetail.getSettings().setSupportZoom(true);
		webViewDetail.setSaveEnabled(true);

		// Network work runs off the UI thread. Banner type "1" with the goods id asks for this
		// goods' images. Any exception is discarded, leaving the slideshow as it was.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = "";
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("cmd", "getBannerList");
					params.put("bannerType", "1");
					params.put("goodsId", ShopMainActivity.selectShopGoods.getId());

					String urlString = App.instance.getRequestUrl().shopUrl();

					response = HttpUtils.httpPost(urlString, params);
					if (response != null && !response.equals("")) {
						JSONObject jo = new JSONObject(response);
						if (jo != null && jo.getBoolean("success")) {
							JSONArray ja = jo.getJSONArray("data");
							final String imageUrls[] = new String[ja.length()];
							for (int i = 0; i < ja.length(); i++) {
								imageUrls[i] = (String) ja.get(i);
							}
							if (imageUrls.length > 0) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										slideBanner.setImageUrls(imageUrls);
									}
								});
							}
						}
					}
				} catch (Exception e) {

				}
			}
		}).start();

		// getWalletInfo

		UserUtils.getWalletInfo(this, new UserUtils.GetWalletListener() {
			@Override
			public void finish(boolean success, Wallet wallet) {
				// Stored before success is checked, so buy clicks depend only on this value being
				// non-null.
				ShopGoodsDetailActivity.this.wallet = wallet;
				if (success) {
					int totalBonus = NumericUtils.parseInt(wallet.getBonus(), 0);
					int needBonus =NumericUtils.parseInt(ShopMainActivity.selectShopGoods.getBonus(),0);
					// Changes only the label and colour; the button still responds, and
					// onBuyButtonClick repeats the check and shows the dialog.
					if (needBonus > totalBonus) {
						btnBuy.setText("钱包余额不足");
						btnBuy.setBackgroundColor(getResources().getColor(R.color.common_button_disabled_bg_color));
					}
					btnBuy.setVisibility(View.VISIBLE);
				} else {
					btnBuy.setVisibility(View.GONE);
					Toast.makeText(ShopGoodsDetailActivity.this,
							"获取钱包失败，请检查网络", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// getWalletInfo end
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A completed order passes RESULT_OK up to whoever opened this screen.
		if (requestCode == APPLY_ORDER_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			this.setResult(Activity.RESULT_OK);
			finish();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a selected goods, every view lookup in initView would fail, so the screen closes
		// cancelled instead.
		if (ShopMainActivity.selectShopGoods != null) {
			setContentView(R.layout.activity_shop_goods_detail);
			x.view().inject(this);

			initView();
		} else {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}

}
