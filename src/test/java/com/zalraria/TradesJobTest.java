package com.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.device.DeviceType;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.AmountInputActivity;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.OrderActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.QuickPayAddCreditActivity;
import com.zalraria.ui.QuickPayCreditListActivity;
import com.zalraria.ui.QuickPayCreditValidateActivity;
import com.zalraria.ui.QuickPayOpenActivity;
import com.zalraria.ui.RevokeActivity;
import com.zalraria.ui.SelectPicPopupWindow;
import com.zalraria.ui.SwingCardActivity;
import com.zalraria.ui.TradeConfirmActivity;
import com.zalraria.ui.TransDetailActivity;
import com.zalraria.ui.TransInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.TestReader;

/** Quick pay and its credit cards; trade list, trade detail, voucher and void. */
public class TradesJobTest extends JobTestBase {

	@After
	public void forgetLocation() {
		System.clearProperty("baidu.location");
		System.clearProperty("reader.swipe");
		TradeProcess.instance.stop();
	}

	/**
	 * Quick pay with a card the merchant has not had verified: the app sends it to the credit card list, where the
	 * card is added and its holder's photo sent for review; once an operator passes it, the same card pays, as scene 2.
	 */
	@Test
	public void quickPayAddsAndVerifiesTheCardThenPays() throws Exception {
		MainActivity main = quickPayMerchant("13900001001", DeviceType.BBPOS);
		String merchantId = app.getUserInfo().getMerchantNo();
		TradeConfirmActivity confirm = confirm(main, R.id.layout_quick_pay, "200");
		confirm.findViewById(R.id.btn_ok).performClick();
		QuickPayCreditListActivity list = next(confirm, QuickPayCreditListActivity.class);
		assertEquals("1", server.last("checkCreditCard").get("cardType"));
		assertTrue(text(list).contains("该信用卡尚未认证，请先添加"));
		assertTrue(text(list).contains("6299 9900 0000 0000 012"));

		list.findViewById(R.id.btn_add).performClick();
		QuickPayAddCreditActivity add = next(list, QuickPayAddCreditActivity.class);
		((TextView) add.findViewById(R.id.edit_acct_name)).setText("李四");
		((TextView) add.findViewById(R.id.edit_identity_id)).setText("110101199003071234");
		((TextView) add.findViewById(R.id.edit_tel)).setText("13912345678");
		add.findViewById(R.id.btn_next).performClick();
		waitFor("the card added", add::isFinishing);
		returnResult(list, add);
		ListView rows = list.findViewById(R.id.listview);
		waitFor("the card listed", () -> rows.getAdapter().getCount() == 1);
		JSONObject card = server.state.creditCards.get(merchantId).get(0);
		assertEquals(TestReader.PAN, card.getString("acctNo"));
		assertEquals("李四", card.getString("acctName"));

		rows.performItemClick(null, 0, 0);
		QuickPayCreditValidateActivity validate = next(list, QuickPayCreditValidateActivity.class);
		assertEquals("13912345678", ((TextView) validate.findViewById(R.id.et_tel)).getText().toString());
		validate.findViewById(R.id.imgPhoto).performClick();
		photo(validate);
		validate.findViewById(R.id.btn_next).performClick();
		waitFor("the review asked", () -> dialogText().contains("提交成功，请等待审核"));
		assertEquals("2", card.getString("status"));
		byte[] sent = server.files.get(card.getString("photo").substring(card.getString("photo").indexOf("/files/") + 7));
		assertEquals(400, javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(sent)).getWidth());

		card.put("status", "0"); // the operator passes the review
		TradeConfirmActivity again = confirm(main, R.id.layout_quick_pay, "200");
		again.findViewById(R.id.btn_ok).performClick();
		pin(next(again, PwdInputActivity.class), stubserver.IsoHost.CARD_PIN);
		waitFor("the sale", () -> "0200/000000 00".equals(lastIso()));
		ElectronicSignatureActivity sign = next(again, ElectronicSignatureActivity.class);
		assertTrue(text(sign).contains("200.00元"));
		assertTrue(text(sign).contains("极速收款成功"));
		JSONObject sale = server.state.sales.get(server.state.sales.size() - 1);
		assertEquals("2", sale.getString("scene"));
		assertEquals("20000", sale.getString("amount"));
	}

	/** The host books the quick pay but its reply is lost; the app finds the sale with getLastTransDetail and goes on. */
	@Test
	public void quickPayWhoseReplyIsLostIsFoundAndSigned() {
		MainActivity main = quickPayMerchant("13900001002", DeviceType.BBPOS);
		verifiedCard(app.getUserInfo().getMerchantNo());
		server.state.lostIsoReplies.set(1);
		TradeConfirmActivity confirm = confirm(main, R.id.layout_quick_pay, "300");
		confirm.findViewById(R.id.btn_ok).performClick();
		pin(next(confirm, PwdInputActivity.class), stubserver.IsoHost.CARD_PIN);
		ElectronicSignatureActivity sign = next(confirm, ElectronicSignatureActivity.class);
		assertEquals(1, server.state.sales.size());
		JSONObject sale = server.state.sales.get(0);
		assertNotNull(server.last("getLastTransDetail"));
		assertTrue(text(sign).contains("300.00元"));
		assertTrue(text(sign).contains(sale.getString("refNo")));
	}

	/** With no answer to checkCreditCard (the network is down) the swiped trade is reset with its own message, once. */
	@Test
	public void quickPayWithoutCardCheckAnswerResetsTheTrade() {
		MainActivity main = quickPayMerchant("13900001005", DeviceType.BBPOS);
		TradeConfirmActivity confirm = confirm(main, R.id.layout_quick_pay, "200");
		confirm.findViewById(R.id.btn_ok).performClick();
		waitFor("the card asked for", () -> tradeDialog().contains("请刷卡或插入IC卡"));
		server.stop();
		waitFor("the reset", () -> TradeProcess.instance.tradeToken == null && !tradeDialog().contains("请刷卡"));
		assertEquals("交易异常,请重试！", ShadowToast.getTextOfLatestToast());
	}

	/** A chip card swiped on a reader with a screen (ME30): the reader asks for it inserted, showing the amount in yuan. */
	@Test
	public void chipCardSwipedForQuickPayIsAskedInsertedWithTheAmountInYuan() {
		MainActivity main = quickPayMerchant("13900001006", DeviceType.ME30);
		System.setProperty("reader.card", "ic");
		System.setProperty("reader.swipe", "chip");
		TradeConfirmActivity confirm = confirm(main, R.id.layout_quick_pay, "123.45");
		ShadowLog.clear();
		confirm.findViewById(R.id.btn_ok).performClick();
		waitFor("the insert prompt", () -> screen("IC卡，请插卡") != null);
		assertEquals("screen: 交易金额123.45元\nIC卡，请插卡...", screen("IC卡，请插卡"));
		// inserted, the chip card is checked as card type 2; not yet added, the trade ends with the server's message
		waitFor("the card check", () -> tradeDialog().contains("该信用卡尚未认证，请先添加"));
		assertEquals("2", server.last("checkCreditCard").get("cardType"));
	}

	/** The user tab's card list: a card is deleted by swiping its row and confirming (delCreditCard). */
	@Test
	public void creditCardIsDeletedBySwipingItsRow() {
		String merchantId = merchant("13900001007", "abc12345");
		verifiedCard(merchantId);
		JSONObject other = new JSONObject(true);
		other.put("id", "CC-OTHER");
		other.put("status", "2");
		other.put("acctNo", "6225880000000000008");
		server.state.creditCards.get(merchantId).add(0, other);
		MainActivity main = login("13900001007", "abc12345");
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_user).performClick();
		waitFor("user tab", () -> main.findViewById(R.id.icon_renzheng) != null);
		main.findViewById(R.id.icon_renzheng).performClick();
		QuickPayCreditListActivity list = next(main, QuickPayCreditListActivity.class);
		ListView rows = list.findViewById(R.id.listview);
		waitFor("the cards", () -> rows.getAdapter().getCount() == 2 && rows.getChildCount() == 2);
		assertEquals(View.GONE, list.findViewById(R.id.tip_layout).getVisibility());
		android.view.ViewGroup row = (android.view.ViewGroup) rows.getChildAt(0);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		rows.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, rows.getWidth() - 10, y, 0));
		for (int i = 1; i <= 10; i++)
			rows.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE,
					rows.getWidth() - 10 - 30 * i, y, 0));
		rows.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, rows.getWidth() - 310, y, 0));
		assertTrue(row.getScrollX() > 0);
		((android.view.ViewGroup) row.getChildAt(1)).getChildAt(0).performClick();
		waitFor("the question", () -> dialogText().contains("确定删除认证的信用卡？"));
		clickInDialog("确定");
		waitFor("the card deleted", () -> rows.getAdapter().getCount() == 1);
		assertEquals("CC-OTHER", server.last("delCreditCard").get("id"));
		assertEquals(1, server.state.creditCards.get(merchantId).size());
		assertEquals(TestReader.PAN, server.state.creditCards.get(merchantId).get(0).getString("acctNo"));
	}

	/** The trade list sums its sales to the fen, large ones too (140000.00 + 0.01). */
	@Test
	public void tradeListSumsLargeSalesToTheFen() {
		String id = merchant("13900001009", "abc12345");
		login("13900001009", "abc12345");
		for (String amount : new String[] { "14000000", "1" }) {
			JSONObject sale = new JSONObject();
			sale.put("merchantId", id);
			sale.put("amount", amount);
			sale.put("cardNo", "6222020200112233445");
			sale.put("status", "1");
			sale.put("dateTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
			server.state.sales.add(sale);
		}
		TransDetailActivity trades = start(TransDetailActivity.class);
		waitFor("both sales", () -> text(trades).contains("交易笔数：2笔"));
		assertTrue(text(trades).contains("交易金额：140000.01元"));
	}

	/**
	 * A card sale shows in the trade list (the user tab's trade icon) with its count and sum; the quick-pay filter
	 * leaves it out; the row opens its detail, and the detail its voucher.
	 */
	@Test
	public void tradeListShowsTheSaleItsDetailAndVoucher() {
		MainActivity main = merchantWithSignedInReader("13900001003", DeviceType.BBPOS);
		JSONObject sale = sale(main, "88.80");

		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_user).performClick();
		waitFor("user tab", () -> main.findViewById(R.id.icon_detail) != null);
		main.findViewById(R.id.icon_detail).performClick();
		TransDetailActivity trades = next(main, TransDetailActivity.class);
		ListView rows = trades.findViewById(R.id.listview);
		waitFor("the trade list", () -> rows.getAdapter().getCount() == 1);
		assertTrue(text(trades).contains("交易笔数：1笔"));
		assertTrue(text(trades).contains("交易金额：88.80元"));
		assertEquals("POS支付(支付成功)", ((TextView) row(rows, 0).findViewById(R.id.text_ch_type)).getText().toString());

		trades.findViewById(R.id.layout_title_right).performClick();
		View filter = shadowOf(app).getLatestPopupWindow().getContentView();
		filter.findViewById(R.id.rb_trans_quickpay).performClick();
		filter.findViewById(R.id.btn_submit).performClick();
		waitFor("the quick pay trades", () -> rows.getAdapter().getCount() == 0 && "4".equals(server.last("getTransDetail").get("transType")));
		trades.findViewById(R.id.layout_title_right).performClick();
		filter.findViewById(R.id.rb_trans_pos).performClick();
		filter.findViewById(R.id.btn_submit).performClick();
		waitFor("the POS trades", () -> rows.getAdapter().getCount() == 1);

		rows.performItemClick(null, 0, 0);
		TransInfoActivity info = next(trades, TransInfoActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(text(info).contains(sale.getString("refNo")));
		assertTrue(text(info).contains("88.80元"));
		assertTrue(text(info).contains("支付成功"));
		assertEquals(View.GONE, info.findViewById(R.id.btn_revoke).getVisibility());
		info.findViewById(R.id.btn_order).performClick();
		OrderActivity order = next(info, OrderActivity.class);
		ImageView voucher = order.findViewById(R.id.image_order);
		waitFor("the voucher", () -> voucher.getDrawable() instanceof BitmapDrawable);
	}

	/**
	 * Void: the void screen lists the reader's voidable sale; its detail's void runs RevokeTrans (0200, 200000, the
	 * sale's reference and batch/trace) with the card read again and the PIN; the sale then shows as voided. The card is
	 * a chip card swiped first: the reader (BBPOS, no screen) is asked for it inserted.
	 */
	@Test
	public void voidedSaleShowsAsVoided() {
		MainActivity main = merchantWithSignedInReader("13900001004", DeviceType.BBPOS);
		JSONObject sale = sale(main, "66");
		System.setProperty("reader.card", "ic");
		System.setProperty("reader.swipe", "chip");
		RevokeActivity revoke = start(RevokeActivity.class);
		ListView rows = revoke.findViewById(R.id.listview);
		waitFor("the voidable sales", () -> rows.getAdapter().getCount() == 1);
		rows.performItemClick(null, 0, 0);
		TransInfoActivity info = next(revoke, TransInfoActivity.class);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, info.findViewById(R.id.btn_revoke).getVisibility());
		info.findViewById(R.id.btn_revoke).performClick();
		returnResult(revoke, info);
		waitFor("the card asked inserted", () -> tradeDialog().contains("IC卡，请插卡"));
		pin(next(info, PwdInputActivity.class), stubserver.IsoHost.CARD_PIN);
		waitFor("the void", () -> "0200/200000 00".equals(lastIso()));
		ElectronicSignatureActivity sign = next(info, ElectronicSignatureActivity.class);
		assertTrue(text(sign).contains("撤销成功"));
		assertEquals("2", sale.getString("status"));

		TransDetailActivity trades = start(TransDetailActivity.class);
		ListView list = trades.findViewById(R.id.listview);
		waitFor("the trade list", () -> list.getAdapter().getCount() == 1);
		assertEquals("POS支付(已撤销)", ((TextView) row(list, 0).findViewById(R.id.text_ch_type)).getText().toString());
		RevokeActivity none = start(RevokeActivity.class);
		waitFor("no voidable sale", () -> none.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
	}

	// --- helpers

	/** A merchant with a signed-in reader who has opened quick pay on the app's opening screen. */
	private MainActivity quickPayMerchant(String tel, DeviceType reader) {
		MainActivity main = merchantWithSignedInReader(tel, reader);
		QuickPayOpenActivity open = start(QuickPayOpenActivity.class);
		open.findViewById(R.id.btn_open).performClick();
		waitFor("quick pay opened", () -> text(open).contains("极速收款开通成功"));
		return main;
	}

	/** The test card, added and passed by an operator. */
	private static void verifiedCard(String merchantId) {
		JSONObject c = new JSONObject(true);
		c.put("id", "CC-TEST");
		c.put("status", "0");
		c.put("acctNo", TestReader.PAN);
		c.put("acctName", "张三");
		server.state.creditCards.computeIfAbsent(merchantId, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(c);
	}

	/** Home's card-payment tile, the payment kind, the amount on the keypad: the confirm screen once it has located. */
	private TradeConfirmActivity confirm(MainActivity main, int kind, String amount) {
		System.setProperty("baidu.location", "22.5431,114.0579,深圳市福田区");
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_home).performClick();
		main.findViewById(R.id.layout_quick_pay).performClick();
		SwingCardActivity swing = next(main, SwingCardActivity.class);
		swing.findViewById(kind).performClick();
		AmountInputActivity keypad = next(swing, AmountInputActivity.class);
		int[] digits = { R.id.text_num0, R.id.text_num1, R.id.text_num2, R.id.text_num3, R.id.text_num4, R.id.text_num5,
				R.id.text_num6, R.id.text_num7, R.id.text_num8, R.id.text_num9 };
		for (char c : amount.toCharArray())
			keypad.findViewById(c == '.' ? R.id.text_point : digits[c - '0']).performClick();
		keypad.findViewById(R.id.text_pay).performClick();
		TradeConfirmActivity confirm = next(keypad, TradeConfirmActivity.class);
		waitFor("the location", () -> confirm.findViewById(R.id.btn_ok).isEnabled());
		return confirm;
	}

	/** A swiped POS sale of the amount, up to the signing pad; the host's record of it. */
	private JSONObject sale(MainActivity main, String amount) {
		TradeConfirmActivity confirm = confirm(main, R.id.layout_pos_pay, amount);
		confirm.findViewById(R.id.btn_ok).performClick();
		pin(next(confirm, PwdInputActivity.class), stubserver.IsoHost.CARD_PIN);
		waitFor("the sale", () -> "0200/000000 00".equals(lastIso()));
		next(confirm, ElectronicSignatureActivity.class);
		return server.state.sales.get(server.state.sales.size() - 1);
	}

	/** Takes a 400 x 300 photo in the app's photo window (the camera writes a JPEG where the app asked). */
	private static void photo(Activity screen) throws Exception {
		SelectPicPopupWindow window = next(screen, SelectPicPopupWindow.class);
		window.findViewById(R.id.btn_take_photo).performClick();
		Intent[] camera = new Intent[1];
		waitFor("the camera", () -> (camera[0] = shadowOf(window).getNextStartedActivity()) != null
				&& MediaStore.ACTION_IMAGE_CAPTURE.equals(camera[0].getAction()));
		java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(img, "jpg", out);
		Files.write(new File(((Uri) camera[0].getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), out.toByteArray());
		shadowOf(window).receiveResult(camera[0], Activity.RESULT_OK, null);
		returnResult(screen, window);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	private static void returnResult(Activity to, Activity from) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** The row view of a list item, as the list shows it. */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** What the reader's screen (the Newland stand-in logs it) last showed with the text, or null. */
	private static String screen(String text) {
		String shown = null;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("MESeriesDriver"))
			if (l.msg.contains(text))
				shown = l.msg;
		return shown;
	}

	private static void clickInDialog(String label) {
		View v = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
		assertNotNull(label, v);
		v.performClick();
	}

	/** The text of the latest dialog while it shows, else "". */
	private static String dialogText() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : textOf(d.getWindow().getDecorView());
	}

	private static String textOf(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(textOf(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
