/*
 * Drives the shop, order, online card pay and QR pay screens under Robolectric against the test
 * server, whose state (wallets, addresses, orders, onlinePays, qrPays) each test seeds directly
 * and then checks after the screens act. Each test makes a fresh merchant through
 * merchantWithBonus, clicks views, and follows each started screen with next. returnTo hands a
 * finished child's result back to its parent, because the shadow activities only record results.
 * Screens are read as newline-joined text through collectAll, and QR bitmaps are compared pixel by
 * pixel with zxing's own encoding of the expected text. The location property set by confirmed is
 * cleared after every test.
 */
package com.zalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zalraria.core.util.MD5Utils;
import com.zalraria.model.CardInfo;
import com.zalraria.model.PayType;
import com.zalraria.model.ShopOrder;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.OnlinePayStep1Activity;
import com.zalraria.ui.OnlinePayStep2Activity;
import com.zalraria.ui.QRcodeImgActivity;
import com.zalraria.ui.ScanCodePaymentActivity;
import com.zalraria.ui.ShopAddAddressActivity;
import com.zalraria.ui.ShopAddressListActivity;
import com.zalraria.ui.ShopBuyerInfoActivity;
import com.zalraria.ui.ShopGoodsDetailActivity;
import com.zalraria.ui.ShopMainActivity;
import com.zalraria.ui.ShopOrderInfoActivity;
import com.zalraria.ui.ShopOrderListActivity;
import com.zalraria.ui.TradeConfirmActivity;
import com.zalraria.ui.WeiXinPayActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.Shop;

/** Shop and orders; online card pay; scan-code and WeChat/Alipay QR pay. */
public class ShopJobTest extends JobTestBase {
	/**
	 * Every merchant made by merchantWithBonus is registered and logged in with this password.
	 */
	private static final String PWD = "abc12345";

	@After
	public void forgetLocation() {
		// confirmed sets this property for the location lookup; clearing it keeps a later test
		// from starting with a location already known.
		System.clearProperty("baidu.location");
	}

	// ---- Shop and orders ----

	@Test
	public void shopTileBuysGoodsForTheDefaultAddressAndTheOrderIsListed() {
		String tel = "13700000001";
		// The wallet starts at 500 e-coins; the order below takes 120 of them, leaving the 380
		// asserted after the purchase.
		MainActivity main = merchantWithBonus(tel, 500);
		String merchantId = app.getUserInfo().getMerchantNo();
		// Seeding a default ("1") address straight into server state lets the buyer screen fill it
		// in without going through the address list.
		address(merchantId, "李四", "13800138000", "518000", "深圳市南山区科技园1号", "1");
		page(main, R.id.layout_shop).findViewById(R.id.layout_shop).performClick();
		ShopMainActivity shop = next(main, ShopMainActivity.class);
		AbsListView grid = shop.findViewById(R.id.grid_goods);
		// The grid fills from a server reply, so the test waits for both goods before tapping the
		// first.
		waitFor("the goods", () -> grid.getAdapter().getCount() == 2);
		grid.performItemClick(null, 0, 0);
		ShopGoodsDetailActivity detail = next(shop, ShopGoodsDetailActivity.class);
		// The goods page loads its description from the server's shop service, keyed by the first
		// goods' id, 2001.
		assertEquals(server.baseUrl() + "/posp/shop?cmd=getGoodsDetail&goodsId=2001",
				shadowOf((WebView) detail.findViewById(R.id.webview_detail)).getLastLoadedUrl());
		// The buy button only becomes visible once the wallet has been fetched, so clicking
		// earlier would do nothing.
		waitFor("the wallet", () -> detail.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE);
		// One press raises the quantity from 1 to 2, which gives 2 × 45.00 = 90.00 in the dialog
		// below.
		detail.findViewById(R.id.img_goods_num_add).performClick();
		detail.findViewById(R.id.btn_buy).performClick();
		ShopBuyerInfoActivity buyer = next(detail, ShopBuyerInfoActivity.class);
		waitFor("the default address", () -> text(buyer).contains("李四    深圳市南山区科技园1号"));
		assertTrue(text(buyer).contains("我的余额：500"));
		buyer.findViewById(R.id.btn_buy).performClick();
		click(dialog("需支付90.00元，是否兑换？"), "确定");
		ShopOrderInfoActivity info = next(buyer, ShopOrderInfoActivity.class);
		// The server keeps its newest order at index 0, so this is the order just placed.
		JSONObject order = server.state.orders.get(0);
		// collectAll joins every visible TextView with a newline in layout order, so this fixes
		// both the fields and their order on the result screen.
		assertTrue(text(info).contains("下单成功\n保温杯\n-90.00\n包邮\n李四\n13800138000\n深圳市南山区科技园1号\n518000\n"));
		assertEquals(order.getString("orderId"), ((TextView) info.findViewById(R.id.text_order_no)).getText().toString());
		// Prices are kept in fen: 9000 is the 90.00 shown.
		assertEquals("9000", order.getString("totalPrice"));
		// the goods' e-coins and freight came off the wallet
		assertEquals(380, server.state.wallets.get(merchantId).getLongValue("bonus"));

		info.findViewById(R.id.btn_back).performClick();
		// Results travel back up the chain one screen at a time; the goods page finishes once its
		// buyer screen has returned.
		returnTo(buyer, info);
		returnTo(detail, buyer);
		assertTrue(detail.isFinishing());
		// The shop title's right button opens the order list.
		shop.findViewById(R.id.title_right_button).performClick();
		ShopOrderListActivity list = next(shop, ShopOrderListActivity.class);
		waitFor("the orders", () -> rows(list) == 1);
		String row = row(list, 0);
		assertTrue(row, row.contains("保温杯") && row.contains("数量：2") && row.contains(order.getString("orderId"))
				&& row.contains("包邮，未发货"));
	}

	@Test
	public void goodsDetailKeepsTheQuantityInStockAndMarksTooFewEcoins() {
		// 50 e-coins are too few for the goods, so the page marks its buy button instead of hiding
		// it.
		merchantWithBonus("13700000002", 50);
		ShopGoodsDetailActivity detail = detail(0);
		Button buy = detail.findViewById(R.id.btn_buy);
		waitFor("the wallet", () -> buy.getVisibility() == View.VISIBLE);
		assertEquals("钱包余额不足", buy.getText().toString());
		// The disabled look is set as a plain ColorDrawable background, which the cast depends on.
		assertEquals(detail.getResources().getColor(R.color.common_button_disabled_bg_color),
				((ColorDrawable) buy.getBackground()).getColor());
		assertEquals("7.5折", ((TextView) detail.findViewById(R.id.text_discount)).getText().toString());
		buy.performClick();
		click(dialog("钱包余额不足"), "确定");
		// Dismissing the low-balance dialog must not open a buyer screen or any other app screen.
		assertNoScreen(detail);
		// 5 in stock
		for (int i = 0; i < 5; i++)
			detail.findViewById(R.id.img_goods_num_add).performClick();
		// The quantity starts at 1, so four presses reach the stock of 5 and the fifth is refused
		// with this toast.
		assertEquals("不能超过库存！", ShadowToast.getTextOfLatestToast());
		assertEquals("5", ((TextView) detail.findViewById(R.id.textGoodsNum)).getText().toString());
		for (int i = 0; i < 5; i++)
			detail.findViewById(R.id.img_goods_num_sub).performClick();
		// Five presses down from 5 stop at 1: the fifth press leaves the quantity unchanged.
		assertEquals("1", ((TextView) detail.findViewById(R.id.textGoodsNum)).getText().toString());
	}

	@Test
	public void addressesAreAddedEditedMadeDefaultAndDeletedAndTheBuyerGetsTheNewDefault() {
		String tel = "13700000003";
		merchantWithBonus(tel, 500);
		String merchantId = app.getUserInfo().getMerchantNo();
		// No address is seeded here, so the buyer screen for the second goods starts with none.
		ShopBuyerInfoActivity buyer = buyer(detail(1));
		// The test waits for the empty default-address reply, so the buy press below meets a
		// settled screen.
		waitFor("the address lookup", () -> server.last("getDefaultAddress") != null);
		buyer.findViewById(R.id.btn_buy).performClick();
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());

		buyer.findViewById(R.id.btn_change_address).performClick();
		ShopAddressListActivity list = next(buyer, ShopAddressListActivity.class);
		// An empty list shows its no-data layout instead of rows.
		waitFor("the empty list", () -> list.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
		// The phone field is left empty to show the form refusing it; the form stays open, so the
		// same screen is corrected and resubmitted below.
		ShopAddAddressActivity add = addAddress(list, "王五", "", "100000", "北京市朝阳区1号");
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		((TextView) add.findViewById(R.id.edit_tel)).setText("13900139000");
		add.findViewById(R.id.btn_next).performClick();
		returnTo(list, add);
		waitFor("the first address", () -> rows(list) == 1);
		// The first address a merchant adds becomes the default without being chosen.
		assertTrue(row(list, 0).contains("默认地址"));
		returnTo(list, addAddress(list, "赵六", "13600136000", "200000", "上海市浦东新区2号"));
		waitFor("the second address", () -> rows(list) == 2);

		// the second becomes the default, the first is edited, then deleted
		rowView(list, 1).findViewById(R.id.layout_is_default).performClick();
		// Marking the second row as default moves the default mark to that row.
		waitFor("the new default", () -> rows(list) == 2 && row(list, 1).contains("默认地址"));
		// rowView builds each row fresh from the adapter, so the clicked handlers act on the
		// list's current data.
		rowView(list, 0).findViewById(R.id.layout_edit).performClick();
		ShopAddAddressActivity edit = next(list, ShopAddAddressActivity.class);
		assertTrue(text(edit).contains("修改地址"));
		assertEquals("王五", ((TextView) edit.findViewById(R.id.edit_linkman)).getText().toString());
		((TextView) edit.findViewById(R.id.edit_address)).setText("北京市海淀区3号");
		edit.findViewById(R.id.btn_next).performClick();
		returnTo(list, edit);
		waitFor("the edited address", () -> rows(list) == 2 && row(list, 0).contains("北京市海淀区3号"));
		// Row 0 is the edited first address, which is no longer the default.
		rowView(list, 0).findViewById(R.id.layout_delete).performClick();
		click(dialog("是否删除该地址"), "确定");
		waitFor("the deletion", () -> rows(list) == 1);
		// Only the second address is left in server state.
		assertEquals("赵六", server.state.addresses.get(merchantId).get(0).getString("linkman"));

		list.findViewById(R.id.btn_back).performClick();
		// Returning from the list makes the buyer screen reload the default address; its line is
		// linkman, four spaces, then address.
		returnTo(buyer, list);
		waitFor("the new default", () -> text(buyer).contains("赵六    上海市浦东新区2号"));
	}

	@Test
	public void cancelledOrderGivesBackItsEcoinsAndCanNoLongerBeCancelled() {
		String tel = "13700000004";
		// 380 e-coins stand for a 500 wallet that the seeded order's 120 e-coins have already been
		// taken from.
		merchantWithBonus(tel, 380);
		String merchantId = app.getUserInfo().getMerchantNo();
		JSONObject order = order(merchantId);
		ShopOrderListActivity list = orders();
		ShopOrderInfoActivity info = open(list, 0);
		// layout_control holds the cancel and repay buttons and is shown for an unpaid, open
		// order.
		assertEquals(View.VISIBLE, info.findViewById(R.id.layout_control).getVisibility());
		info.findViewById(R.id.btn_cancel).performClick();
		click(dialog("订单取消成功"), "确定");
		returnTo(list, info);
		waitFor("the cancelled order", () -> row(list, 0).contains("订单取消"));
		// The server marks a cancelled order with orderStatus "1".
		assertEquals("1", order.getString("orderStatus"));
		// The 120 e-coins come back: 380 + 120 = 500.
		assertEquals(500, server.state.wallets.get(merchantId).getLongValue("bonus"));
		// Reopened, the cancelled order hides its controls, so it cannot be cancelled a second
		// time.
		assertEquals(View.GONE, open(list, 0).findViewById(R.id.layout_control).getVisibility());
	}

	// ---- Online card pay ----

	@Test
	public void repayPaysTheShopOrderByCardAndItShowsPaid() {
		String tel = "13700000011";
		merchantWithBonus(tel, 380);
		JSONObject order = order(app.getUserInfo().getMerchantNo());
		ShopOrderListActivity list = orders();
		ShopOrderInfoActivity info = open(list, 0);
		// The pay date reads "-" while the order is unpaid.
		assertEquals("-", ((TextView) info.findViewById(R.id.text_pay_date)).getText().toString());
		// 2 x 45.00 due
		assertEquals("90.00元", ((TextView) info.findViewById(R.id.text_also_need_amount)).getText().toString());
		info.findViewById(R.id.btn_repay).performClick();
		OnlinePayStep1Activity step1 = next(info, OnlinePayStep1Activity.class);
		assertTrue(text(step1).contains("90.00元\n"));
		assertTrue(text(step1).contains("保温杯"));
		// The month is given as a number; fillCard sets it through the expiry date picker.
		fillCard(step1, "6225881234567890", "2030", 6, "123", "张三", "440301199001011234", tel);
		step1.findViewById(R.id.btn_next).performClick();
		OnlinePayStep2Activity step2 = next(step1, OnlinePayStep2Activity.class);
		stubserver.Backend.Request apply = server.last("payApply");
		assertEquals(order.getString("orderId"), apply.get("shopOrderId"));
		// buyerSign is the MD5 of buyer, amount, card number, ID number, phone and
		// ONLINE_BUYER_KEY joined in that order; the test recomputes it with the request's own
		// buyer field.
		assertEquals(MD5Utils.encrypt(apply.get("buyer") + "90.00" + "6225881234567890" + "440301199001011234" + tel
				+ OnlinePayStep1Activity.ONLINE_BUYER_KEY), apply.get("buyerSign"));
		assertEquals("90.00元", ((TextView) step2.findViewById(R.id.text_amount)).getText().toString());
		((TextView) step2.findViewById(R.id.edit_captcha)).setText(server.state.onlinePays.get(0).getString("verifyCode"));
		step2.findViewById(R.id.btn_next).performClick();
		// Answering yes to the save-card offer stores the card, giving the one-entry list checked
		// below.
		click(dialog("是否将此卡加入常用列表"), "确定");
		// a shop order is not signed for
		assertTrue(step2.isFinishing());
		// The shop-order flow starts no signature screen, unlike the amount pay in the next test.
		assertNoScreen(step2);
		assertEquals(1, CardInfo.getCardInfoList().size());
		returnTo(step1, step2);
		returnTo(info, step1);
		// The server records the paid order with payStatus "1".
		assertEquals("1", order.getString("payStatus"));
		assertEquals(View.GONE, info.findViewById(R.id.layout_control).getVisibility());
		info.findViewById(R.id.btn_back).performClick();
		returnTo(list, info);
		ListView rows = list.findViewById(R.id.listview);
		// The list reloads from the server, so the test waits until its first ShopOrder carries a
		// pay date before reopening it.
		waitFor("the list again", () -> ((ShopOrder) rows.getAdapter().getItem(0)).getPayDate() != null);
		assertNotEquals("-", ((TextView) open(list, 0).findViewById(R.id.text_pay_date)).getText().toString());
	}

	@Test
	public void savedCardPaysAnAmountAndTheSlipIsSigned() {
		String tel = "13700000012";
		merchantWithBonus(tel, 0);
		// The card is stored on the phone with the merchant's phone number as its login user, so
		// the card list icon below offers it.
		CardInfo card = new CardInfo();
		card.setCardNo("6225887654321098");
		card.setExpireMonth("06");
		card.setExpireYear("2030");
		card.setCvn2("456");
		card.setAccName("张三");
		card.setIdentityNo("440301199001011234");
		card.setTel(tel);
		card.setLoginUser(tel);
		CardInfo.save(card);
		OnlinePayStep1Activity step1 = next(confirmed(PayType.ONLINE, "100.00"), OnlinePayStep1Activity.class);
		step1.findViewById(R.id.icon_card_list).performClick();
		// The saved cards show in a dialog; findView finds the dialog's ListView.
		ListView cards = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		cards.performItemClick(null, 0, 0);
		// Picking a saved card fills the form and locks the card number field.
		assertFalse(step1.findViewById(R.id.et_card_no).isEnabled());
		step1.findViewById(R.id.btn_next).performClick();
		OnlinePayStep2Activity step2 = next(step1, OnlinePayStep2Activity.class);
		assertEquals("6225887654321098", server.last("payApply").get("bankCardNo"));
		((TextView) step2.findViewById(R.id.edit_captcha)).setText(server.state.onlinePays.get(0).getString("verifyCode"));
		step2.findViewById(R.id.btn_next).performClick();
		// a known card is not offered again; a card pay goes on to the signature
		next(step2, ElectronicSignatureActivity.class);
		// The trade info keeps the amount for the signature screen.
		assertEquals("100.00", app.getTradeInfo().amount);
		// The server marks the online pay done with status "1".
		assertEquals("1", server.state.onlinePays.get(0).getString("status"));
	}

	@Test
	public void cardPayStopsAtABadIdNumberAndAWrongSmsCode() {
		String tel = "13700000013";
		merchantWithBonus(tel, 0);
		OnlinePayStep1Activity step1 = start(OnlinePayStep1Activity.class,
				new Intent().putExtra(OnlinePayStep1Activity.KEY_PAY_AMOUNT, "20.00"));
		// This ID number is one digit short (17 characters), so the form check refuses it.
		fillCard(step1, "6225881234567890", "2030", 6, "123", "张三", "44030119900101123", tel);
		step1.findViewById(R.id.btn_next).performClick();
		assertEquals("请输入正确的身份证号", ShadowToast.getTextOfLatestToast());
		// A refused ID never reaches the server.
		assertNull(server.last("payApply"));
		((TextView) step1.findViewById(R.id.et_identity_no)).setText("440301199001011234");
		step1.findViewById(R.id.btn_next).performClick();
		OnlinePayStep2Activity step2 = next(step1, OnlinePayStep2Activity.class);
		((TextView) step2.findViewById(R.id.edit_captcha)).setText("000000".equals(
				server.state.onlinePays.get(0).getString("verifyCode")) ? "111111" : "000000");
		// The code typed just above always differs from the server's: it is 000000, or 111111 when
		// the server's code is 000000.
		step2.findViewById(R.id.btn_next).performClick();
		click(dialog("验证码错误"), "确定");
		// After a wrong code, the screen stays open with its button usable, and the pay stays at
		// status "0".
		assertTrue(step2.findViewById(R.id.btn_next).isEnabled());
		assertFalse(step2.isFinishing());
		assertEquals("0", server.state.onlinePays.get(0).getString("status"));
	}

	// ---- Scan-code and WeChat/Alipay QR pay ----

	@Test
	public void weixinPayShowsTheQrOfItsCodeUrlAndThePushedResult() throws Exception {
		merchantWithBonus("13700000021", 0);
		WeiXinPayActivity pay = next(confirmed(PayType.WEIXIN, "12.50"), WeiXinPayActivity.class);
		JSONObject qr = server.state.qrPays.get(0);
		// The amount travels in fen: 12.50 becomes 1250.
		assertEquals("1250", qr.getString("amount"));
		assertTrue(text(pay).contains("微信付款\n"));
		// The code is drawn with zxing's default margin and the WeChat logo in its middle.
		assertQr(qrOf(pay, R.id.img_qr_pic), qr.getString("codeUrl"), R.drawable.logo_wechat, false);
		// another order's result is not this one's
		push("CMD:WEIXINRESULT:{\"orderId\":\"W0\",\"chOrderId\":\"CH0\",\"transTime\":\"2026-01-01 12:00:00\",\"productName\":\"P\",\"payType\":\"微信支付\"}");
		// This push names an order id that no QR pay here has, so the success layout stays hidden.
		assertEquals(View.INVISIBLE, pay.findViewById(R.id.layout_success).getVisibility());
		// Shop.paid builds the result message for this QR pay's id, carrying the given transaction
		// number.
		push(Shop.paid(server.state, qr.getString("id"), "4200001234"));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.layout_success).getVisibility());
		assertTrue(text(pay), text(pay).contains("微信支付\n收款12.50元\n"));
		assertTrue(text(pay).contains("4200001234"));
	}

	@Test
	public void alipayGoesToTheConfiguredHostAndItsQrCarriesItsOwnLogo() throws Exception {
		merchantWithBonus("13700000022", 0);
		// A WeChat pay is made first, so the Alipay pay below must still reach its own service
		// after another pay type.
		next(confirmed(PayType.WEIXIN, "1.00"), WeiXinPayActivity.class);
		WeiXinPayActivity pay = next(confirmed(PayType.ALIPAY, "8.00"), WeiXinPayActivity.class);
		assertEquals("alipay", server.last("alipayNativePay").service);
		// Index 0 holds the newer of the two QR pays, the Alipay one.
		JSONObject qr = server.state.qrPays.get(0);
		assertEquals("ALIPAY", qr.getString("payType"));
		assertTrue(text(pay).contains("支付宝付款\n"));
		assertQr(qrOf(pay, R.id.img_qr_pic), qr.getString("codeUrl"), R.drawable.logo_alipay, false);
	}

	@Test
	public void scanCodeTileShowsAndSavesTheMerchantQrAndASiteQrShowsItsUrl() throws Exception {
		MainActivity main = merchantWithBonus("13700000023", 0);
		page(main, R.id.layout_pos_pay).findViewById(R.id.layout_pos_pay).performClick();
		ScanCodePaymentActivity scan = next(main, ScanCodePaymentActivity.class);
		// The merchant's code carries the organ id and merchant number joined by "-", with the
		// launcher icon in the middle and no margin.
		assertQr(qrOf(scan, R.id.img_qr_pic), "http://qr.merchant.example:18080/appweb/scancode/" + app.getAppOrganId() + "-"
				+ app.getUserInfo().getMerchantNo(), R.drawable.ic_launcher, true);
		File dir = new File(Environment.getExternalStorageDirectory(), "zalraria");
		// Counting the files before saving makes the check below prove that the save added exactly
		// one file.
		int before = dir.exists() ? dir.list().length : 0;
		try {
			scan.findViewById(R.id.btn_safe).performClick();
		} catch (NullPointerException e) {
			// the gallery insert after the write decodes the JPEG with ImageDecoder, which Robolectric's legacy
			// graphics lacks (and its native graphics has no Linux Arm build)
		}
		// The JPEG was written before the exception, so one new file is present either way.
		assertEquals(before + 1, dir.list().length);

		QRcodeImgActivity site = start(QRcodeImgActivity.class, new Intent().putExtra("SiteUrl", server.baseUrl() + "/appweb/invite"));
		Bitmap bmp = qrOf(site, R.id.qrcode);
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] px = new int[w * h];
		bmp.getPixels(px, 0, w, 0, 0, w, h);
		// The site QR is decoded back with zxing; PURE_BARCODE tells the reader the image holds
		// only the code.
		assertEquals(server.baseUrl() + "/appweb/invite",
				new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px))),
						Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
	}

	// ---- helpers ----

	/** A logged-in, approved merchant whose wallet holds this many e-coins (fen). */
	private MainActivity merchantWithBonus(String tel, long bonus) {
		String merchantId = merchant(tel, PWD);
		// The wallet is put in place before login, so the screens find it when they ask.
		JSONObject w = new JSONObject();
		w.put("bonus", bonus);
		server.state.wallets.put(merchantId, w);
		return login(tel, PWD);
	}

	private static void address(String merchantId, String linkman, String tel, String postCode, String address, String isDefault) {
		JSONObject a = new JSONObject(true);
		// nanoTime gives each seeded address its own id.
		a.put("id", "A" + System.nanoTime());
		a.put("linkman", linkman);
		a.put("tel", tel);
		a.put("postCode", postCode);
		a.put("address", address);
		a.put("isDefault", isDefault);
		// computeIfAbsent creates the merchant's list on the first address; a CopyOnWriteArrayList
		// can be iterated by server threads while the test adds to it.
		server.state.addresses.computeIfAbsent(merchantId, k -> new CopyOnWriteArrayList<>()).add(a);
	}

	/** An order of two 保温杯 (45.00 each, 120 e-coins taken) as applyOrder keeps it. */
	private static JSONObject order(String merchantId) {
		JSONObject o = new JSONObject(true);
		// The id ends in the merchant id's last four characters, so orders seeded for different
		// merchants get different ids.
		o.put("orderId", "20260101120000" + merchantId.substring(merchantId.length() - 4));
		o.put("merchantId", merchantId);
		o.put("goodsId", "2001");
		o.put("goodsName", "保温杯");
		o.put("goodsNumber", "2");
		// Amounts are in fen: 4500 each, 9000 for two.
		o.put("price", "4500");
		o.put("totalPrice", "9000");
		o.put("bonus", "120");
		o.put("payType", "2");
		// The "0" statuses mark the order as unpaid, open and unsent, which the cancel and repay
		// tests rely on.
		o.put("payStatus", "0");
		o.put("orderStatus", "0");
		o.put("sendStatus", "0");
		o.put("linkman", "李四");
		o.put("tel", "13800138000");
		o.put("address", "深圳市南山区科技园1号");
		o.put("postCode", "518000");
		o.put("createDate", "2026-01-01T12:00:00");
		// Inserted at the front, it is the newest order and the first row of the list.
		server.state.orders.add(0, o);
		return o;
	}

	/** The order list, opened from the shop. */
	private static ShopOrderListActivity orders() {
		ShopMainActivity shop = start(ShopMainActivity.class);
		// The title button is pressed only once the goods have loaded.
		waitFor("the goods", () -> ((AbsListView) shop.findViewById(R.id.grid_goods)).getAdapter().getCount() == 2);
		shop.findViewById(R.id.title_right_button).performClick();
		return next(shop, ShopOrderListActivity.class);
	}

	/** The shop's goods page of the goods at this place in the grid. */
	private static ShopGoodsDetailActivity detail(int pos) {
		ShopMainActivity shop = start(ShopMainActivity.class);
		AbsListView grid = shop.findViewById(R.id.grid_goods);
		waitFor("the goods", () -> grid.getAdapter().getCount() == 2);
		// The tapped row is passed as the position.
		grid.performItemClick(null, pos, 0);
		return next(shop, ShopGoodsDetailActivity.class);
	}

	private static ShopBuyerInfoActivity buyer(ShopGoodsDetailActivity detail) {
		// The buy button appears only once the wallet is known.
		waitFor("the wallet", () -> detail.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.btn_buy).performClick();
		return next(detail, ShopBuyerInfoActivity.class);
	}

	/** Opens the address form from the list and fills it in, then submits it. */
	private static ShopAddAddressActivity addAddress(ShopAddressListActivity list, String linkman, String tel, String postCode,
			String address) {
		list.findViewById(R.id.btn_add).performClick();
		ShopAddAddressActivity add = next(list, ShopAddAddressActivity.class);
		((TextView) add.findViewById(R.id.edit_linkman)).setText(linkman);
		((TextView) add.findViewById(R.id.edit_tel)).setText(tel);
		((TextView) add.findViewById(R.id.edit_post_code)).setText(postCode);
		((TextView) add.findViewById(R.id.edit_address)).setText(address);
		// The form is submitted with whatever was filled in; a caller checks the outcome itself,
		// because a refused form stays open.
		add.findViewById(R.id.btn_next).performClick();
		return add;
	}

	/** Taps the order at this place in the list and gives the order screen it opens. */
	private static ShopOrderInfoActivity open(ShopOrderListActivity list, int pos) {
		// The list loads from the server, so the test waits until it has more rows than pos before
		// tapping.
		waitFor("the orders", () -> rows(list) > pos);
		((ListView) list.findViewById(R.id.listview)).performItemClick(null, pos, 0);
		return next(list, ShopOrderInfoActivity.class);
	}

	/** The trade confirmation of a pay of this type, confirmed once the location is known. */
	private static TradeConfirmActivity confirmed(PayType type, String amount) {
		// The value is latitude, longitude and place name joined by commas; the OK button is
		// enabled only once a location is known.
		System.setProperty("baidu.location", "22.5431,114.0579,深圳市福田区");
		// The pay type travels as its int value.
		TradeConfirmActivity confirm = start(TradeConfirmActivity.class, new Intent()
				.putExtra(TradeConfirmActivity.KEY_PAY_TYPE, type.getIntValue()).putExtra("amount", amount));
		waitFor("the location", () -> confirm.findViewById(R.id.btn_ok).isEnabled());
		confirm.findViewById(R.id.btn_ok).performClick();
		return confirm;
	}

	private static void fillCard(OnlinePayStep1Activity step1, String cardNo, String year, int month, String cvn2, String name,
			String identityNo, String tel) {
		((TextView) step1.findViewById(R.id.et_card_no)).setText(cardNo);
		// Tapping the expiry field opens a DatePickerDialog instead of taking typed text.
		step1.findViewById(R.id.et_expire_month).performClick();
		android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, hence month - 1; the day is irrelevant here.
		picker.updateDate(Integer.parseInt(year), month - 1, 1);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the picker's callback, so the expiry field is filled before
		// the method goes on.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		((TextView) step1.findViewById(R.id.et_cvn2)).setText(cvn2);
		((TextView) step1.findViewById(R.id.et_acc_name)).setText(name);
		((TextView) step1.findViewById(R.id.et_identity_no)).setText(identityNo);
		((TextView) step1.findViewById(R.id.et_tel)).setText(tel);
	}

	/** A custom message as the push service hands it to the app. */
	private static void push(String message) {
		Bundle extras = new Bundle();
		extras.putString(JPushInterface.EXTRA_MESSAGE, message);
		// The message goes in a JPush custom-message broadcast under EXTRA_MESSAGE, which deliver
		// hands to the app's receivers.
		deliver(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtras(extras));
	}

	private static Bitmap qrOf(Activity a, int id) {
		// The cast assumes the ImageView was given a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
	}

	/**
	 * The bitmap is the QR code of the text (as zxing draws it, with a margin or none) with the logo in its middle:
	 * every pixel outside the logo's square is the code's, the middle one the logo's.
	 */
	private void assertQr(Bitmap bmp, String text, int logoId, boolean noMargin) throws Exception {
		int w = bmp.getWidth(), h = bmp.getHeight();
		Map<EncodeHintType, Object> hints = new java.util.HashMap<>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		if (noMargin)
			hints.put(EncodeHintType.MARGIN, 0);
		// Encoding the same text at the bitmap's own size with UTF-8, and a zero margin when
		// asked, gives a module grid that lines up pixel for pixel.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h, hints);
		Bitmap logo = BitmapFactory.decodeResource(app.getResources(), logoId);
		// For a 72×72 logo, half is 72 / 2 + 1 = 37, so only pixels more than 37 from the centre
		// in x or y are checked against the code.
		int half = Math.max(logo.getWidth(), logo.getHeight()) / 2 + 1;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				if (Math.abs(x - w / 2) > half || Math.abs(y - h / 2) > half)
					assertEquals("pixel " + x + "," + y, code.get(x, y) ? 0xff000000 : 0xffffffff, bmp.getPixel(x, y));
		// Only the centre pixel is compared with the logo's centre pixel.
		assertEquals(logo.getPixel(logo.getWidth() / 2, logo.getHeight() / 2), bmp.getPixel(w / 2, h / 2));
	}

	private static int rows(Activity a) {
		return ((ListView) a.findViewById(R.id.listview)).getAdapter().getCount();
	}

	/** A row of the screen's list as its adapter draws it now (with its click handlers). */
	private static View rowView(Activity a, int pos) {
		ListView list = a.findViewById(R.id.listview);
		// A null convertView makes the adapter build a new row, so the row's handlers match the
		// current data.
		return list.getAdapter().getView(pos, null, list);
	}

	private static String row(Activity a, int pos) {
		StringBuilder sb = new StringBuilder();
		collectAll(rowView(a, pos), sb);
		return sb.toString();
	}

	/** The activity has started no screen of the app. */
	private static void assertNoScreen(Activity a) {
		// The loop drains every started intent; only those without a component, which are not app
		// screens, are allowed.
		for (Intent it; (it = shadowOf(a).getNextStartedActivity()) != null;)
			assertNull(it.getComponent());
	}

	/** Waits for the child screen to finish and hands its result to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		// receiveResult passes the child's starting intent, result code and result data to the
		// parent's onActivityResult.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	private static void collectAll(View v, StringBuilder sb) {
		// Only the TextView's own visibility is checked, so a visible TextView inside a hidden
		// group is still collected; Buttons and EditTexts count as TextViews.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectAll(((ViewGroup) v).getChildAt(i), sb);
	}
}
