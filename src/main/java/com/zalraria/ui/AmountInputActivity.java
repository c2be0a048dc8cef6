/*
 * Provides an on-screen keypad for entering a money amount, shows the amount with its decimals
 * highlighted, and passes a valid amount on to TradeConfirmActivity. Callers put the title, button
 * text, limits and pay type in intent extras, and put the option items and a listener in the
 * static amountInputData before launching. Each key edits the string curDisplayData and then calls
 * updateDisplay, which queues a message so that refresh redraws the amount and sets whether the
 * pay button is enabled. An optional hamburger menu of items lets the user switch the option label
 * shown beside the amount.
 */
package com.zalraria.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalraria.App;
import com.zalraria.R;
import com.zalraria.ui.base.BaseActivity;
import com.zalraria.utils.DialogUtils;
import com.zalraria.utils.NumericUtils;
import com.zalraria.widget.boommenu.BoomMenuButton;
import com.zalraria.widget.boommenu.Types.BoomType;
import com.zalraria.widget.boommenu.Types.ButtonType;
import com.zalraria.widget.boommenu.Types.PlaceType;
import com.zalraria.widget.boommenu.Util;
import com.zalraria.widget.iconfont.IconFontView;

import java.lang.reflect.Array;
import java.util.List;

import org.xutils.x;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

public class AmountInputActivity extends BaseActivity {
	// <editor-fold desc="传递的参数">
	public static class AmountInputData {
		/**
		 * These defaults hold until the matching setter is called, and each setter returns this so
		 * that calls can be chained, e.g. new
		 * AmountInputData().setItems(list).setInputListener(l).
		 */
		String title = "请输入金额";
		String payButtonText = "确定";
		float minAmount = 0.01f;
		float maxAmount = 9000000f;
		List<CustomItem> items = null;
		AmmountInputListener inputListener;

		public AmountInputData setInputListener(AmmountInputListener inputListener) {
			this.inputListener = inputListener;
			return this;
		}

		/**
		 * 设置下拉选项列表
		 */
		public AmountInputData setItems(List<CustomItem> items) {
			this.items = items;
			return this;
		}

		public AmountInputData setMaxAmount(float maxAmount) {
			this.maxAmount = maxAmount;
			return this;
		}

		public AmountInputData setMinAmount(float minAmount) {
			this.minAmount = minAmount;
			return this;
		}

		public AmountInputData setPayButtonText(String payButtonText) {
			this.payButtonText = payButtonText;
			return this;
		}

		public AmountInputData setTitle(String title) {
			this.title = title;
			return this;
		}
	}

	public static class CustomItem {
		private String name;
		private int id;
		private Drawable drawable;
		/**
		 * color holds a color resource id, not a color value; initView turns it into a color with
		 * getResources().getColor.
		 */
		private int color = R.color.white;

		public CustomItem(int id, Drawable drawable, String name) {
			this.id = id;
			this.drawable = drawable;
			this.name = name;
		}

		public CustomItem(int id, Drawable drawable, String name, int color) {
			this.id = id;
			this.drawable = drawable;
			this.name = name;
			this.color = color;
		}

		public int getColor() {
			return color;
		}

		public Drawable getDrawable() {
			return drawable;
		}

		public int getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public void setDrawable(Drawable drawable) {
			this.drawable = drawable;
		}

		public void setId(int id) {
			this.id = id;
		}

		public void setName(String name) {
			this.name = name;
		}

	}

	/**
	 * Supplies empty onCancel and onItemChanged methods, so a subclass only has to implement
	 * onFinish.
	 */
	public static abstract class CommonInputListener implements AmmountInputListener {
		@Override
		public void onCancel(BaseActivity activity) {
		}

		@Override
		public void onItemChanged(BaseActivity activity, CustomItem item) {
		}
	}

	public interface AmmountInputListener {
		/**
		 * 金额输入完成事件
		 */
		public void onFinish(BaseActivity activity, String amount);

		/**
		 * 取消了金额输入
		 */
		public void onCancel(BaseActivity activity);

		/**
		 * 金额其它项目选择事件
		 */
		public void onItemChanged(BaseActivity activity, CustomItem item);
	}

	// </editor-fold>

	public static AmountInputData amountInputData;
	@ViewInject(R.id.text_num0)
	TextView textNum0;
	@ViewInject(R.id.text_num1)
	TextView textNum1;
	@ViewInject(R.id.text_num2)
	TextView textNum2;
	@ViewInject(R.id.text_num3)
	TextView textNum3;

	@ViewInject(R.id.text_num4)
	TextView textNum4;
	@ViewInject(R.id.text_num5)
	TextView textNum5;
	@ViewInject(R.id.text_num6)
	TextView textNum6;
	@ViewInject(R.id.text_num7)
	TextView textNum7;
	@ViewInject(R.id.text_num8)
	TextView textNum8;
	@ViewInject(R.id.text_num9)
	TextView textNum9;
	@ViewInject(R.id.text_num00)
	TextView textNum00;
	@ViewInject(R.id.text_point)
	TextView textPoint;

	@ViewInject(R.id.text_title)
	TextView textTitle;
	@ViewInject(R.id.text_result)
	TextView textResult;
	@ViewInject(R.id.text_pay)
	TextView textPay;

	@ViewInject(R.id.layout_item)
	LinearLayout layoutItem;

	@ViewInject(R.id.text_type)
	TextView textType;

	@ViewInject(R.id.icon_del)
	IconFontView iconDel;
	@ViewInject(R.id.icon_back)
	IconFontView iconBack;

	@ViewInject(R.id.boom)
	BoomMenuButton boomMenuButton;

	String title;
	String payButtonText;
	List<CustomItem> items = null;
	float minAmount;
	float maxAmount;
	AmmountInputListener listener;

	/**
	 * Holds the amount as typed, without the currency sign; "0" stands for an empty entry, and
	 * every key handler rewrites it before calling updateDisplay.
	 */
	String curDisplayData = "0";
	int payTypeIntValue = 0;
	private static final int UPDATE_DISPLAY = 1000;

	// 将字符串按照每个字符占用一行显示
	public static String getMutliLineString(String str) {
		// The string must not be empty. Each character gets a trailing newline and the last
		// newline is then cut off, so "OK" becomes "O\nK"; an empty string would make substring
		// throw.
		char[] array = str.toCharArray();

		String res = "";
		for (char t : array) {
			res += t + "\n";
		}
		return res.substring(0, res.length() - 1);
	}

	// 返回按钮事件,直接关闭输入金额 界面
	@Event(R.id.icon_back)
	private void onBackButtonClick(View view) {
		// The listener hears about the cancel before the screen closes.
		if (listener != null) {
			listener.onCancel(this);
		}
		finish();
	}

	@Event(R.id.boom)
	private void onBoomClick(View view) {
		boomMenuButton.boom();
	}

	// 退格处理
	@Event(R.id.icon_del)
	private void onDelButtonClick(View view) {
		String curResult = curDisplayData;
		if (curResult.length() > 0) {
			curDisplayData = curResult.substring(0, curResult.length() - 1);
		}
		// Deleting the last remaining digit leaves an empty string, which is reset to the "0"
		// placeholder; for example "5" becomes "0".
		if (curDisplayData.length() == 0) {
			curDisplayData = "0";
		}
		// Once backspace removes the ".", the point key works again; for example "12." becomes
		// "12".
		if (!curDisplayData.contains(".")) {
			textPoint.setEnabled(true);
		}

		updateDisplay();
	}

	@Event(type = View.OnLongClickListener.class, value = R.id.icon_del)
	private boolean onDelButtonLongClick(View view) {
		curDisplayData = "0";
		updateDisplay();
		// Returning false leaves the long press unconsumed, so Android also delivers the click on
		// release, and onDelButtonClick then runs on "0".
		return false;
	}

	// 0 -9 及 00 数字键处理事件
	@Event(value = { R.id.text_num0, R.id.text_num1, R.id.text_num2, R.id.text_num3, R.id.text_num4, R.id.text_num5,
			R.id.text_num6, R.id.text_num7, R.id.text_num8, R.id.text_num9, R.id.text_num00 })
	private void onNumberButtonClick(View view) {
		double beginTime = System.currentTimeMillis();
		TextView textView = (TextView) view;
		int maxNum=9;
		String str = textView.getText().toString();
		// maxNum caps the whole string, point included, at 9 characters, and maxCompleteNumLen
		// caps the integer part at 6 digits.
		int maxCompleteNumLen = 6;
		// The point key is disabled by the first digit keyed after a ".".
		if (str.equals(".") || curDisplayData.contains(".")) {
			textPoint.setEnabled(false);
		}

		int strLength = curDisplayData.length();
		if (curDisplayData.contains(".")) {
			if (strLength >= maxNum) {
				return;
			}
			int pos = curDisplayData.lastIndexOf(".");
			// Two decimals are the limit. In "12.34", pos is 2 and the length is 5, so 5 - 2 == 3
			// and the key is ignored.
			if (strLength - pos == 3) {
				return;
			}

			// With no or one decimal after "0.", "00" is refused, and below a third zero is
			// refused, so zeros alone never go past "0.0".
			if (strLength - pos < 3 && str.equals("00") && curDisplayData.startsWith("0.")) {
				return;
			}

			if (strLength - pos == 2 && str.equals("0") && curDisplayData.equals("0.0")) {
				return;
			}

			// With one decimal typed, only one more digit fits, so "00" is cut to "0"; for example
			// "12.3" becomes "12.30".
			if (strLength - pos == 2 && str.equals("00")) {
				str = "0";
			}
		} else {
			// The first digit replaces the "0" placeholder, and "00" typed there adds only a
			// single zero, so leading zeros never pile up.
			if (curDisplayData.equals("0")) {
				curDisplayData = "";
				if (str.equals("00")) {
					str = "0";
				}
			} else {
				// Six integer digits fill the entry, e.g. at "123456" every further digit key is
				// ignored until a point is keyed.
				if (strLength >= maxCompleteNumLen) {
					return;
				}
				// At 5 integer digits, "00" adds one zero so the 6-digit cap holds, e.g. "12345"
				// becomes "123450".
				if (strLength >= maxCompleteNumLen - 1 && str.equals("00")) {
					str = "0";
				}
			}
		}

		curDisplayData += str;
		updateDisplay();
		double endTime = System.currentTimeMillis();
		System.out.println("用时:" + (endTime - beginTime));
	}

	// <editor-fold desc="支付操作">

	@Event({ R.id.text_pay, 2131427381 })
	private void onPayButtonClick(View view) {
		// The amount is checked against the limits read in initView. Only an amount within them
		// opens TradeConfirmActivity, and the typed string, not the parsed float, is passed as
		// "amount".
		float amount = NumericUtils.parseFloat(this.curDisplayData);
		if (amount < minAmount) {
			DialogUtils.alertDialog("金额提示", "单笔交易金额不能小于" + minAmount + "元", DialogUtils.ICON_ALARM, this,
					null);
		} else if (amount > maxAmount) {
			DialogUtils.alertDialog("金额提示", "单笔交易金额不能大于" + maxAmount + "元", DialogUtils.ICON_ALARM, this, null);
		} else {
			
			Intent intent=new Intent(this,TradeConfirmActivity.class);
			intent.putExtra("payType", payTypeIntValue);
			intent.putExtra("amount", curDisplayData);
			startActivityForResult(intent, 4098);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK, whatever its request code, is passed back to this screen's caller and
		// closes the screen; any other result leaves the keypad open for another try.
		if(resultCode==RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
		
	}
	
	

	@Event(R.id.text_point)
	private void onPointButtonClick(View view) {
		// A second point is ignored, so the string never holds more than one ".".
		if (!curDisplayData.contains(".")) {
			curDisplayData = curDisplayData + ".";
		}
		updateDisplay();
	}

	// </editor-fold>

	@Override
	protected void initView() {

		Intent intent = getIntent();
		// Title, button text and limits come from intent extras; items and listener come from
		// amountInputData. A missing title or button text keeps the layout's text, and a missing
		// limit reads as 0.
		payTypeIntValue = intent.getIntExtra("payTypeIntValue", 0);
		title = intent.getStringExtra("title");
		payButtonText = intent.getStringExtra("payButtonText");
		minAmount = intent.getFloatExtra("minAmount", 0.00f);
		maxAmount = intent.getFloatExtra("maxAmount", 0.00f);
		if (amountInputData != null) {
			items = amountInputData.items;
			listener = amountInputData.inputListener;
		}

		if (title != null && !"".equals(title)) {
			textTitle.setText(title);
		}

		if (payButtonText != null && !"".equals(payButtonText)) {
			textPay.setText(getMutliLineString(payButtonText));
		}

		// updateDisplay runs before the items check, so the amount and the pay button state are
		// set even when no items were given.
		updateDisplay();
		if (items != null) {
			// A non-null list must hold at least one item, because the first item's name becomes
			// the default label.
			layoutItem.setVisibility(View.VISIBLE);
			// 设置默认值
			textType.setText(getMutliLineString(items.get(0).getName()));

			Drawable[] subButtonDrawables = new Drawable[items.size()];

			String[] subButtongStrings = new String[items.size()];
			int[] dd = { items.size(), 2 };
			// subColors has one row per item and two columns: column 1 holds the item's normal
			// color, and column 0 holds the pressed color derived from it.
			int[][] subColors = (int[][]) Array.newInstance(int.class, dd);

			PlaceType placeType = PlaceType.HAM_1_1;

			// The menu layout depends on the item count: one item keeps HAM_1_1, two or three
			// items use HAM_2_1 or HAM_3_1, and four or more items all use HAM_4_1.
			if (items.size() == 2) {
				placeType = PlaceType.HAM_2_1;
			} else if (items.size() == 3) {
				placeType = PlaceType.HAM_3_1;
			} else if (items.size() > 3) {
				placeType = PlaceType.HAM_4_1;
			}

			for (int i = 0; i < items.size(); i++) {
				CustomItem item = items.get(i);

				subButtonDrawables[i] = item.getDrawable();

				subButtongStrings[i] = item.getName();
				subColors[i][1] = getResources().getColor(item.getColor());
				subColors[i][0] = Util.getInstance().getPressedColor(subColors[i][1]);
			}
			boomMenuButton.init(subButtonDrawables, subButtongStrings, subColors, ButtonType.HAM, BoomType.PARABOLA,
					placeType, null, null, null, null, null, null, null);

			boomMenuButton.setTextViewColor(Color.BLACK);

			boomMenuButton.setOnSubButtonClickListener(new BoomMenuButton.OnSubButtonClickListener() {
				@Override
				public void onClick(int buttonIndex) {
					// buttonIndex indexes items in the same order as the arrays passed to init, so
					// the listener gets the matching CustomItem before the label changes.
					if (listener != null) {
						listener.onItemChanged(AmountInputActivity.this, items.get(buttonIndex));
					}
					textType.setText(getMutliLineString(items.get(buttonIndex).getName()));
				}
			});

			// 在选项背景左上角绘制三角形标记
			Bitmap bgBitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bgBitmap);

			Paint p = new Paint();
			p.setColor(Color.BLACK);
			p.setStrokeWidth(1);
			p.setStyle(Paint.Style.FILL);

			Path dst1 = new Path();

			dst1.reset();
			// The path fills a right triangle with corners (0,0), (10,0) and (0,10) on a bitmap
			// that is otherwise transparent; the BitmapDrawable is then stretched to the size of
			// the label.
			dst1.moveTo(0, 0);
			dst1.lineTo(10, 0);
			dst1.lineTo(0, 10);
			dst1.close();

			canvas.drawPath(dst1, p);
			Drawable d = new BitmapDrawable(getResources(), bgBitmap);
			textType.setBackground(d);

		} else {
			layoutItem.setVisibility(View.GONE);
		}

		// 设置图标使用 IconFontView
		iconBack.setIcon(App.instance.getIconValue("icon_back"));
		iconDel.setIcon(App.instance.getIconValue("icon_del"));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amount_input);
		x.view().inject(this);
		initView();
	}

	/**
	 * The Handler is created along with the activity on the main thread, so updateDisplay only
	 * queues a redraw, and refresh runs after the current click handler returns.
	 */
	Handler hander = new Handler() {
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
				case UPDATE_DISPLAY:
					refresh();
					break;
				default:
					break;
			}
		}

	};

	public void refresh() {
		try {
			String str = "￥" + curDisplayData;
			final SpannableString span = new SpannableString(str);
			// The currency sign sits at index 0, so the span starts right after the point; in
			// "￥12.34", pos is 3 and the characters at 4 and 5 are drawn green at 80% size.
			if (str.contains(".")) {
				int pos = str.lastIndexOf(".");
				span.setSpan(new RelativeSizeSpan(0.8F), pos + 1, str.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				span.setSpan(new ForegroundColorSpan(0xff00ff00), pos + 1, str.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					textResult.setText(span);
					// Pay stays disabled for a zero amount or a trailing point, e.g. "0", "10." or
					// "0.0", and is enabled for a nonzero amount such as "0.05".
					if (curDisplayData.equals("0") || curDisplayData.endsWith(".")
							|| curDisplayData.equals("0.0") || curDisplayData.equals("0.00")) {
						textPay.setEnabled(false);
					} else {
						textPay.setEnabled(true);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	public void updateDisplay() {
		// Every edit comes through here, so quick taps can queue several UPDATE_DISPLAY messages,
		// and each one redraws the current curDisplayData.
		hander.sendEmptyMessage(UPDATE_DISPLAY);
	}
}
