package com.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.device.DeviceType;
import com.zalraria.model.TradeInfo;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.AmountInputActivity;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.OrderActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.SwingCardActivity;
import com.zalraria.ui.TradeConfirmActivity;
import com.zalraria.ui.TransDetailActivity;
import com.zalraria.ui.WithdrawActivity;
import com.zalraria.widget.paintview.PaintView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Card payment: amount, confirm, card, PIN, host, signature, voucher. */
public class PaymentJobTest extends JobTestBase {

	@After
	public void forgetLocation() {
		System.clearProperty("baidu.location");
	}

	/**
	 * Home's card-payment tile, POS, 123.45 on the keypad, the located confirm screen, a swiped card and the PIN on
	 * the phone; the host's sale is signed for, and the voucher the stand-in draws shows, with "withdraw now".
	 */
	@Test
	public void swipedSaleFromHomeIsSignedAndShowsItsVoucher() {
		MainActivity main = merchantWithSignedInReader("13900000901", DeviceType.BBPOS);
		System.setProperty("baidu.location", "22.5431,114.0579,深圳市福田区");
		TradeConfirmActivity confirm = confirm(main, "123.45");
		assertTrue(text(confirm).contains("123.45元"));
		assertEquals(View.VISIBLE, confirm.findViewById(R.id.view_map).getVisibility());
		confirm.findViewById(R.id.btn_ok).performClick();
		pin(next(confirm, PwdInputActivity.class), "123456");
		waitFor("the sale", () -> "0200/000000 00".equals(lastIso()));
		JSONObject sale = server.state.sales.get(server.state.sales.size() - 1);
		assertEquals("12345", sale.getString("amount"));

		ElectronicSignatureActivity sign = next(confirm, ElectronicSignatureActivity.class);
		assertTrue(text(sign).contains("123.45元"));
		assertTrue(text(sign).contains(sale.getString("refNo")));
		signature(sign, 5);
		sign.findViewById(R.id.tablet_ok).performClick();
		OrderActivity order = next(sign, OrderActivity.class);
		assertTrue(sale.getBooleanValue("sign"));
		byte[] jpeg = server.last("signature").files.get("pic");
		assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
		ImageView voucher = order.findViewById(R.id.image_order);
		waitFor("the voucher", () -> voucher.getDrawable() instanceof BitmapDrawable);
		assertEquals(384, ((BitmapDrawable) voucher.getDrawable()).getBitmap().getWidth());
		assertEquals("立即提现", ((TextView) order.findViewById(R.id.btn_next)).getText().toString());
		order.findViewById(R.id.btn_next).performClick();
		assertEquals(1, next(order, WithdrawActivity.class).getIntent().getIntExtra("withdrawType", 0));

		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_user).performClick();
		waitFor("user tab", () -> main.findViewById(R.id.icon_detail) != null);
		main.findViewById(R.id.icon_detail).performClick();
		TransDetailActivity trades = next(main, TransDetailActivity.class);
		waitFor("the trade list", () -> ((ListView) trades.findViewById(R.id.listview)).getAdapter().getCount() == 1);
		assertTrue(text(trades).contains("交易金额：123.45元"));
	}

	/** The host books the sale but its reply is lost: the app finds the sale with getLastTransDetail and has it signed. */
	@Test
	public void saleWhoseReplyIsLostIsFoundAndSigned() {
		MainActivity main = merchantWithSignedInReader("13900000906", DeviceType.BBPOS);
		System.setProperty("baidu.location", "22.5431,114.0579,深圳市福田区");
		server.state.lostIsoReplies.set(1);
		TradeConfirmActivity confirm = confirm(main, "66");
		confirm.findViewById(R.id.btn_ok).performClick();
		pin(next(confirm, PwdInputActivity.class), "123456");
		ElectronicSignatureActivity sign = next(confirm, ElectronicSignatureActivity.class);
		assertNotNull(server.last("getLastTransDetail"));
		JSONObject sale = server.state.sales.get(server.state.sales.size() - 1);
		assertTrue(text(sign).contains("66.00元"));
		assertTrue(text(sign).contains(sale.getString("refNo")));
		signature(sign, 5);
		sign.findViewById(R.id.tablet_ok).performClick();
		next(sign, OrderActivity.class);
		assertTrue(sale.getBooleanValue("sign"));
	}

	/**
	 * A chip card on a reader with its own keypad (P8): the PIN is keyed on the reader, not on the phone; the host's
	 * answer goes back to the card (second issuance) and the sale goes on to the signature.
	 */
	@Test
	public void chipSaleOnKeypadReaderTakesThePinThereAndGoesOnToSign() {
		MainActivity main = merchantWithSignedInReader("13900000902", DeviceType.P8);
		System.setProperty("baidu.location", "22.5431,114.0579,深圳市福田区");
		System.setProperty("reader.card", "ic");
		TradeConfirmActivity confirm = confirm(main, "88");
		confirm.findViewById(R.id.btn_ok).performClick();
		waitFor("the sale", () -> "0200/000000 00".equals(lastIso()));
		ElectronicSignatureActivity sign = next(confirm, ElectronicSignatureActivity.class);
		assertTrue(text(sign).contains("88.00元\n"));
		assertTrue(text(sign).contains("收款成功"));
		assertEquals("8800", server.state.sales.get(server.state.sales.size() - 1).getString("amount"));
	}

	/** A chip sale with a wrong PIN: the host declines, the app shows the host's code and message, and no one signs. */
	@Test
	public void declinedSaleShowsTheHostsMessage() {
		MainActivity main = merchantWithSignedInReader("13900000903", DeviceType.BBPOS);
		System.setProperty("baidu.location", "22.5431,114.0579,深圳市福田区");
		System.setProperty("reader.card", "ic");
		TradeConfirmActivity confirm = confirm(main, "50");
		confirm.findViewById(R.id.btn_ok).performClick();
		pin(next(confirm, PwdInputActivity.class), "654321");
		waitFor("the decline", () -> tradeDialog().contains("收款失败：55 密码错误"));
		assertEquals("0200/000000 55", lastIso());
		assertTrue(server.state.sales.isEmpty());
		assertNull(startedScreen(confirm));
	}

	/**
	 * Under the POS minimum (10 yuan) the keypad refuses; at 10 it opens the confirm screen and stays behind it: backing
	 * out of the confirm screen returns to the keypad, a confirmed trade closes it. Without a location fix the confirm
	 * screen starts no trade.
	 */
	@Test
	public void keypadAndConfirmScreenRefuseBeforeTheTrade() {
		merchant("13900000904", "abc12345");
		MainActivity main = login("13900000904", "abc12345");
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_home).performClick();
		main.findViewById(R.id.layout_quick_pay).performClick();
		SwingCardActivity swing = next(main, SwingCardActivity.class);
		swing.findViewById(R.id.layout_pos_pay).performClick();
		AmountInputActivity keypad = next(swing, AmountInputActivity.class);
		key(keypad, "9.99");
		keypad.findViewById(R.id.text_pay).performClick();
		waitFor("the refusal", () -> dialogText().contains("单笔交易金额不能小于10.0元"));
		assertNull(startedScreen(keypad));

		for (int i = 0; i < 4; i++)
			keypad.findViewById(R.id.icon_del).performClick();
		key(keypad, "10");
		keypad.findViewById(R.id.text_pay).performClick();
		TradeConfirmActivity confirm = next(keypad, TradeConfirmActivity.class);
		assertFalse(keypad.isFinishing());
		waitFor("the location", () -> confirm.findViewById(R.id.btn_ok).isEnabled());
		confirm.findViewById(R.id.btn_ok).performClick();
		assertEquals("当前获取不到经纬度信息，请确保网络是否正常", ShadowToast.getTextOfLatestToast());
		assertNull(TradeProcess.instance.tradeToken);
		assertFalse(confirm.isFinishing());

		confirm.findViewById(R.id.btn_back).performClick();
		shadowOf(keypad).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), null);
		assertFalse(keypad.isFinishing());
		System.setProperty("baidu.location", "22.5431,114.0579,深圳市福田区");
		keypad.findViewById(R.id.text_pay).performClick();
		TradeConfirmActivity located = next(keypad, TradeConfirmActivity.class);
		waitFor("the location", () -> located.findViewById(R.id.btn_ok).isEnabled());
		located.findViewById(R.id.btn_ok).performClick();
		assertNotNull(TradeProcess.instance.tradeToken);
		TradeProcess.instance.stop();
		shadowOf(keypad).receiveResult(located.getIntent(), shadowOf(located).getResultCode(), null);
		assertTrue(keypad.isFinishing());
	}

	/** The keypad keeps at most six integer digits and two decimals, and "00" never adds a leading or surplus zero. */
	@Test
	public void keypadKeepsSixDigitsAndTwoDecimals() {
		AmountInputActivity keypad = start(AmountInputActivity.class, new Intent(app, AmountInputActivity.class)
				.putExtra("minAmount", 10f).putExtra("maxAmount", 50000f));
		keypad.findViewById(R.id.text_num00).performClick();
		assertEquals("￥0", shown(keypad));
		assertFalse(keypad.findViewById(R.id.text_pay).isEnabled());
		key(keypad, "12345");
		keypad.findViewById(R.id.text_num00).performClick();
		key(keypad, "7");
		assertEquals("￥123450", shown(keypad));
		key(keypad, ".5");
		keypad.findViewById(R.id.text_num00).performClick();
		key(keypad, "9");
		assertEquals("￥123450.50", shown(keypad));
		assertTrue(keypad.findViewById(R.id.text_pay).isEnabled());
	}

	/**
	 * The signing pad: back is kept, too few strokes and too many are refused unsent, and an upload the server refuses
	 * keeps the screen to sign again.
	 */
	@Test
	public void signingPadRefusesPoorSignaturesAndKeepsAFailedUpload() {
		merchant("13900000905", "abc12345");
		login("13900000905", "abc12345");
		TradeInfo trade = new TradeInfo();
		trade.appFlowNo = "A-SALE-THE-HOST-NEVER-MADE";
		trade.chType = "0";
		trade.amount = "10.00元";
		app.setTradeInfo(trade);
		ElectronicSignatureActivity sign = start(ElectronicSignatureActivity.class);
		assertTrue(sign.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		signature(sign, 3);
		sign.findViewById(R.id.tablet_ok).performClick();
		waitFor("too simple", () -> "请使用正楷签字，清晰可辨认".equals(ShadowToast.getTextOfLatestToast()));
		sign.findViewById(R.id.tablet_clear).performClick();
		signature(sign, 51);
		sign.findViewById(R.id.tablet_ok).performClick();
		waitFor("too complex", () -> "签名过于复杂，请使用正楷签字，清晰可辨认".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(server.last("signature"));

		sign.findViewById(R.id.tablet_clear).performClick();
		signature(sign, 5);
		sign.findViewById(R.id.tablet_ok).performClick();
		waitFor("the refused upload", () -> "签名上送失败,请重新上传".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(trade.appFlowNo, server.last("signature").get("appFlowNo"));
		assertTrue(sign.findViewById(R.id.tablet_ok).isEnabled());
		assertFalse(sign.isFinishing());
	}

	// --- helpers
	// --- helpers

	/** Home's card-payment tile, POS, the amount on the keypad, pay: the confirm screen once it has located. */
	private TradeConfirmActivity confirm(MainActivity main, String amount) {
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_home).performClick();
		main.findViewById(R.id.layout_quick_pay).performClick();
		SwingCardActivity swing = next(main, SwingCardActivity.class);
		swing.findViewById(R.id.layout_pos_pay).performClick();
		AmountInputActivity keypad = next(swing, AmountInputActivity.class);
		key(keypad, amount);
		keypad.findViewById(R.id.text_pay).performClick();
		TradeConfirmActivity confirm = next(keypad, TradeConfirmActivity.class);
		waitFor("the location", () -> confirm.findViewById(R.id.btn_ok).isEnabled());
		return confirm;
	}

	/** The next screen of the app started (intents without a component, the permission requests, are skipped), or null. */
	private static Intent startedScreen(Activity from) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			if (i.getComponent() != null)
				return i;
		return null;
	}

	/** The text of the latest dialog while it shows, else "". */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d == null || !d.isShowing())
			return "";
		StringBuilder sb = new StringBuilder();
		collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	private static String shown(AmountInputActivity keypad) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) keypad.findViewById(R.id.text_result)).getText().toString();
	}

	private static void key(AmountInputActivity keypad, String amount) {
		int[] digits = { R.id.text_num0, R.id.text_num1, R.id.text_num2, R.id.text_num3, R.id.text_num4, R.id.text_num5,
				R.id.text_num6, R.id.text_num7, R.id.text_num8, R.id.text_num9 };
		for (char c : amount.toCharArray())
			keypad.findViewById(c == '.' ? R.id.text_point : digits[c - '0']).performClick();
	}

	/** Signs on the pad with the finger: the strokes, nine points each. */
	private static void signature(ElectronicSignatureActivity sign, int strokes) {
		PaintView pad = findView(sign.findViewById(R.id.tablet_view), PaintView.class);
		long t = SystemClock.uptimeMillis();
		for (int s = 0; s < strokes; s++) {
			float x = 20 + 40 * s, y = 40;
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i < 9; i++)
				pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x + 3 * i, y + 8 * i, 0));
			pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, x + 27, y + 72, 0));
		}
	}
}
