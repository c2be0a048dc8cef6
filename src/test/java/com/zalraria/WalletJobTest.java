/*
 * Drives the wallet screens against the test server's in-memory state. Each test seeds a merchant
 * and wallet through merchantWithWallet, opens a screen, waits for its requests to land, and then
 * checks both the shown text and what the server recorded or changed. Amounts are seeded in fen
 * and checked as yuan text, so 12345 shows as 123.45元. The static helpers at the end fake user
 * input (tab clicks, the boom menu, finger drags and dialog buttons). They also advance the main
 * looper in 100 ms steps, which the pull and reload checks depend on.
 */
package com.zalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.ui.BonusDetailActivity;
import com.zalraria.ui.IntegralDetailActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.OpenD0Activity;
import com.zalraria.ui.SelectPicPopupWindow;
import com.zalraria.ui.WalletActivity;
import com.zalraria.ui.WalletDetailActivity;
import com.zalraria.ui.WithdrawActivity;
import com.zalraria.ui.WithdrawInfoActivity;
import com.zalraria.ui.WithdrawOptionActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Wallet, withdrawals, e-coin/points/wallet lists; D+0 apply and D+1. */
public class WalletJobTest extends JobTestBase {

	/** A logged-in, approved merchant (with these extra fields) whose wallet holds these amounts (fen). */
	private MainActivity merchantWithWallet(String tel, long online, long bonus, long pos, String... fields) {
		// Every merchant here shares one password so that the login at the end can reuse it. The
		// fields are read as key/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		String merchantId = merchant(tel, "abc12345");
		// Extra fields overwrite values on the user's record after merchant() has made it, for
		// example merchantStatus 2 or withdrawLimit 600.
		for (int i = 0; i < fields.length; i += 2)
			server.state.users.get(tel).put(fields[i], fields[i + 1]);
		JSONObject w = new JSONObject();
		w.put("onlineBalance", online);
		w.put("bonus", bonus);
		w.put("posAmount", pos);
		// The points balance is fixed at 30 for every wallet seeded here.
		w.put("integral", 30);
		server.state.wallets.put(merchantId, w);
		return login(tel, "abc12345");
	}

	/**
	 * Looks up the id stored on the user's record for this phone number; the server's wallet and
	 * detail maps are keyed by it.
	 */
	private static String merchantId(String tel) {
		return server.state.users.get(tel).getString("merchantId");
	}

	@Test
	public void walletShowsBalancesAndWithdrawLowersThem() {
		// Seeds 123.45元 online, 500.00元 bonus and 800.00元 POS; the e-wallet withdrawal below
		// spends the bonus field.
		MainActivity main = merchantWithWallet("13700000001", 12345, 50000, 80000);
		userTab(main).findViewById(R.id.icon_wallet).performClick();
		WalletActivity wallet = next(main, WalletActivity.class);
		TextView online = wallet.findViewById(R.id.text_online_balance), bonus = wallet.findViewById(R.id.text_bonus);
		// Only the bonus text is awaited, and the online text is asserted right after it, so both
		// must fill from the same response.
		waitFor("the balances", () -> bonus.getText().length() > 0);
		assertEquals("123.45元", online.getText().toString());
		assertEquals("500.00元", bonus.getText().toString());

		wallet.findViewById(R.id.wallet_getamount1).performClick();
		WithdrawActivity withdraw = next(wallet, WithdrawActivity.class);
		waitFor("the withdraw button", () -> withdraw.findViewById(R.id.btn_withdraw).isEnabled());
		assertTrue(text(withdraw).contains("500.00元"));
		((TextView) withdraw.findViewById(R.id.edit_withdraw_amt)).setText("200");
		withdraw.findViewById(R.id.btn_withdraw).performClick();
		// The withdrawal of 200 out of 500.00元 waits on a confirm dialog before the request goes
		// out, and the server records it as type 2.
		clickDialog("确定");
		WithdrawInfoActivity info = next(withdraw, WithdrawInfoActivity.class);
		assertTrue(text(info).contains("提现成功"));
		assertTrue(text(info).contains("-200.0"));
		assertEquals("2", server.last("withdraw").get("type"));

		// the result screen closes; the withdraw screen returns to the wallet, which reloads
		info.findViewById(R.id.button_back).performClick();
		// Results are passed between the activities by hand. First the info screen's result goes
		// to the withdraw screen, which must then finish.
		shadowOf(withdraw).receiveResult(info.getIntent(), Activity.RESULT_OK, null);
		assertTrue(withdraw.isFinishing());
		// Then the withdraw screen's result reaches the wallet, which reloads: 500.00 − 200 leaves
		// 300.00元.
		shadowOf(wallet).receiveResult(new Intent(wallet, WithdrawActivity.class), Activity.RESULT_OK, null);
		waitFor("the lower balance", () -> bonus.getText().toString().equals("300.00元"));
	}

	@Test
	public void withdrawChecksAmountLimitsAndBalance() {
		// withdrawLimit 600 caps the offline withdrawal that is checked further down.
		merchantWithWallet("13700000002", 12345, 50000, 80000, "withdrawLimit", "600");
		WalletActivity wallet = start(WalletActivity.class);
		// e-wallet (type 2): from 100, whole hundreds, not above what the wallet holds
		wallet.findViewById(R.id.wallet_getamount1).performClick();
		WithdrawActivity e = next(wallet, WithdrawActivity.class);
		waitFor("the withdraw button", () -> e.findViewById(R.id.btn_withdraw).isEnabled());
		// Each submit returns the validation toast. None of these three amounts reaches the
		// server, as the null check below shows.
		assertEquals("提现金额不能小于100.0元", submit(e, "50"));
		assertEquals("提现金额必须为100的整倍数", submit(e, "250"));
		assertEquals("提现金额不能大于可提金额", submit(e, "600"));
		assertNull(server.last("withdraw"));
		// the server refuses when the wallet has been spent since the screen loaded
		server.state.wallets.get(merchantId("13700000002")).put("bonus", 10000);
		submit(e, "200");
		clickDialog("确定");
		waitFor("the refusal", () -> "可提现金额不足".equals(ShadowToast.getTextOfLatestToast()));
		// Drains the started activities. Any intent left must have no component, so no result
		// screen was opened after the refusal.
		for (Intent i; (i = shadowOf(e).getNextStartedActivity()) != null;)
			assertNull(i.getComponent());

		// offline (type 1): the D+0 amount from the t0 server, at most the merchant's withdraw limit
		wallet.findViewById(R.id.layout_offline_withdraw).performClick();
		WithdrawActivity pos = next(wallet, WithdrawActivity.class);
		waitFor("the withdraw button", () -> pos.findViewById(R.id.btn_withdraw).isEnabled());
		// The 80000-fen POS amount shows here with one decimal as 800.0元, unlike the two-decimal
		// e-wallet text.
		assertTrue(text(pos).contains("800.0元"));
		// 700 is within the 800.0 balance but above the 600 limit, so the limit message is the one
		// shown.
		assertEquals("提现金额不能大于600.0元", submit(pos, "700"));
		submit(pos, "500");
		clickDialog("确定");
		next(pos, WithdrawInfoActivity.class);
		assertEquals("1", server.last("withdraw").get("type"));
		// 800.00 − 500 leaves 30000 fen of POS amount on the server.
		assertEquals(30000, server.state.wallets.get(merchantId("13700000002")).getLongValue("posAmount"));
	}

	/** Enters the amount, presses withdraw and returns the toast it gives. */
	private static String submit(WithdrawActivity w, String amount) {
		// Resetting first means the returned text belongs to this press only, not to an earlier
		// submit.
		ShadowToast.reset();
		((TextView) w.findViewById(R.id.edit_withdraw_amt)).setText(amount);
		w.findViewById(R.id.btn_withdraw).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void onlineWithdrawShowsInTheWalletDetails() {
		merchantWithWallet("13700000010", 12345, 0, 0);
		// Starting the screen directly with withdrawType 0 selects the online balance, whose lower
		// bound is 10 rather than the e-wallet's 100.
		WithdrawActivity w = start(WithdrawActivity.class, new Intent(app, WithdrawActivity.class).putExtra("withdrawType", 0));
		waitFor("the withdraw button", () -> w.findViewById(R.id.btn_withdraw).isEnabled());
		assertTrue(text(w).contains("123.45元"));
		assertEquals("提现金额不能小于10.0元", submit(w, "5"));
		submit(w, "100");
		clickDialog("确定");
		next(w, WithdrawInfoActivity.class);
		assertEquals("0", server.last("withdraw").get("type"));
		assertEquals("13700000010", server.last("withdraw").get("tel"));
		WalletDetailActivity wd = start(WalletDetailActivity.class);
		waitFor("the withdrawal", () -> text(wd).contains("-100.00元"));
		TextView online = start(WalletActivity.class).findViewById(R.id.text_online_balance);
		// The online balance reloads from 12345 − 10000 fen, which gives 23.45元.
		waitFor("the lower online balance", () -> online.getText().toString().equals("23.45元"));
	}

	@Test
	public void walletFailureClosesItsProgressDialog() {
		// merchantStatus 2 is the state in which the paging test below sees loads fail; here it
		// leaves the bonus text empty.
		merchantWithWallet("13700000003", 0, 0, 0, "merchantStatus", "2");
		WalletActivity wallet = start(WalletActivity.class);
		// Waits until queryMerchantAmount has reached the server, then lets 500 ms of callbacks
		// run before checking that the progress dialog is gone.
		waitFor("both requests", () -> server.last("queryMerchantAmount") != null);
		idle(500);
		Dialog d = ShadowDialog.getLatestDialog();
		assertFalse("progress dialog still up", d != null && d.isShowing());
		assertEquals("", ((TextView) wallet.findViewById(R.id.text_bonus)).getText().toString());
	}

	@Test
	public void withdrawOptionShowsBothBalances() {
		merchantWithWallet("13700000004", 12345, 0, 80000);
		WithdrawOptionActivity option = start(WithdrawOptionActivity.class);
		// The online balance shows two decimals (123.45元) and the POS amount one decimal (800.0元).
		waitFor("both balances", () -> text(option).contains("123.45元") && text(option).contains("800.0元"));
	}

	@Test
	public void listsShowWhatTheServerHolds() {
		merchantWithWallet("13700000005", 0, 0, 0);
		String id = merchantId("13700000005");
		server.state.bonusDetails.put(id, new CopyOnWriteArrayList<>(List.of(
				record("remarks", "推荐红包", "bonus", "1250", "detailType", "0"))));
		server.state.integralDetails.put(id, new CopyOnWriteArrayList<>(List.of(
				record("remarks", "交易送积分", "integral", "30", "detailType", "0"))));
		server.state.walletDetails.put(id, new CopyOnWriteArrayList<>(List.of(
				record("remarks", "收款", "amount", "10000", "detailType", "1"),
				record("remarks", "提现", "amount", "2500", "detailType", "2"),
				record("remarks", "大额收款", "amount", "123456789", "detailType", "1"))));

		BonusDetailActivity b = start(BonusDetailActivity.class);
		// A bonus of 1250 fen is listed as +12.5.
		waitFor("the e-coins", () -> text(b).contains("推荐红包") && text(b).contains("+12.5"));
		IntegralDetailActivity in = start(IntegralDetailActivity.class);
		waitFor("the points", () -> text(in).contains("交易送积分"));

		WalletDetailActivity wd = start(WalletDetailActivity.class);
		waitFor("the records", () -> text(wd).contains("收款") && text(wd).contains("提现"));
		// The 123456789-fen record shows as +1234567.89元, without digit grouping.
		assertTrue(text(wd).contains("+1234567.89元"));
		// The title button opens a filter popup. Choosing expenses sends detailType 2, which
		// leaves only the 2500-fen withdrawal, shown as -25.00元.
		wd.findViewById(R.id.activity_wallet_detail_title_right_button).performClick();
		PopupWindow filter = shadowOf(app).getLatestPopupWindow();
		filter.getContentView().findViewById(R.id.rb_detail_expend).performClick();
		filter.getContentView().findViewById(R.id.btn_submit).performClick();
		waitFor("the expenses only", () -> "2".equals(server.last("getWalletOlDetailList").get("detailType"))
				&& ((ListView) wd.findViewById(R.id.listview)).getAdapter().getCount() == 1);
		assertTrue(text(wd).contains("-25.00元"));
	}

	/** Each list pages on by 20; a load-more that fails (the merchant frozen meanwhile) is asked for again. */
	@Test
	public void failedLoadMoreAsksForTheSamePageAgain() {
		// With 20 rows per page, 30 rows make a first page of 20 and a second load of 10 more.
		merchantWithWallet("13700000006", 0, 0, 0);
		String id = merchantId("13700000006");
		List<JSONObject> rows = new CopyOnWriteArrayList<>();
		for (int i = 0; i < 30; i++)
			rows.add(record("remarks", "r" + i, "bonus", "1", "integral", "1", "amount", "1", "detailType", "1"));
		// All three maps share the same 30-row list, so each screen pages through identical data.
		server.state.bonusDetails.put(id, rows);
		server.state.integralDetails.put(id, rows);
		server.state.walletDetails.put(id, rows);
		for (Class<? extends Activity> cls : List.of(BonusDetailActivity.class, IntegralDetailActivity.class,
				WalletDetailActivity.class)) {
			Activity a = start(cls);
			ListView list = a.findViewById(R.id.listview);
			waitFor("the first page", () -> list.getAdapter().getCount() == 20);
			JSONObject u = server.state.users.get("13700000006");
			// Freezing the merchant between pages makes the load-more fail. The footer then shows
			// load_fail and goes back to pullup_to_load on its own, as the next wait expects.
			u.put("merchantStatus", "2");
			TextView footer = a.findViewById(R.id.text_load_state);
			pullUp(a, list);
			waitFor("the failed load", () -> a.getString(R.string.load_fail).contentEquals(footer.getText()));
			// Status 4 restores service before the retry, so the second pull must ask for page two
			// again and reach 30 rows.
			u.put("merchantStatus", "4");
			waitFor("the footer back", () -> a.getString(R.string.pullup_to_load).contentEquals(footer.getText()));
			pullUp(a, list);
			waitFor(cls.getSimpleName() + " second page", () -> list.getAdapter().getCount() == 30);
		}
	}

	private static JSONObject record(String... kv) {
		// The true argument makes fastjson keep keys in insertion order.
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < kv.length; i += 2)
			o.put(kv[i], kv[i + 1]);
		// Every record is stamped with the current time in the yyyy-MM-dd HH:mm:ss pattern.
		o.put("createDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
		return o;
	}

	@Test
	public void applyForD0WithHandHeldIdPhoto() throws Exception {
		// merchantT0Status 3 with a refuse reason puts the D+0 screen in its refused state, which
		// shows that reason.
		MainActivity main = merchantWithWallet("13700000007", 0, 0, 0, "merchantT0Status", "3", "t0RefuseReason", "照片不清晰");
		// Registers MerchantJobTest's MediaScanner under the MediaStore authority for the camera
		// flow below.
		Robolectric.setupContentProvider(MerchantJobTest.MediaScanner.class, MediaStore.AUTHORITY);
		boom(userTab(main), 0);
		OpenD0Activity d0 = next(main, OpenD0Activity.class);
		assertTrue(text(d0).contains("照片不清晰"));
		d0.findViewById(R.id.btn_next).performClick();
		// Pressing next before a photo has been chosen only gives this toast.
		assertEquals("请选择一张照片", ShadowToast.getTextOfLatestToast());

		d0.findViewById(R.id.imgPhoto).performClick();
		d0.findViewById(R.id.btn_start_camera_action).performClick();
		// the photo window opens the camera; the test plays the camera, writing a JPEG where it was asked to
		SelectPicPopupWindow pick = next(d0, SelectPicPopupWindow.class);
		pick.findViewById(R.id.btn_take_photo).performClick();
		// The camera intent is not run. The test reads its EXTRA_OUTPUT uri and writes a 600×400
		// JPEG at that path itself.
		Intent camera = shadowOf(pick).getNextStartedActivity();
		android.net.Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream f = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, f);
		}
		shadowOf(pick).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(pick.isFinishing());
		// The picker's result code and data are forwarded to the D+0 screen by hand.
		shadowOf(d0).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		d0.findViewById(R.id.btn_next).performClick();
		// The upload is stored as t0-<merchantId>.jpg, so its presence proves the photo was sent.
		waitFor("the application", () -> server.files.containsKey("t0-" + merchantId("13700000007") + ".jpg"));
		clickDialog("确定");
		assertTrue(d0.isFinishing());
		// After the confirmation, the server's D+0 status has moved from 3 to 2.
		assertEquals("2", server.state.users.get("13700000007").getString("merchantT0Status"));
	}

	@Test
	public void openD1FromTheUserTab() {
		MainActivity main = merchantWithWallet("13700000008", 0, 0, 0);
		View tab = userTab(main);
		boom(tab, 1);
		clickDialog("确定");
		waitFor("D+1 opened", () -> "开通D+1服务成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", server.state.users.get("13700000008").getString("d1Status"));
		// Counting the requests before the second open checks that an already opened D+1 is
		// answered with a toast only, and no request is sent.
		int before = server.requests.size();
		boom(tab, 1);
		assertEquals("您的D+1服务已开通", ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.requests.size());
	}

	@Test
	public void walletPullUpReloadsAndEnds() {
		merchantWithWallet("13700000009", 12345, 50000, 80000);
		WalletActivity wallet = start(WalletActivity.class);
		TextView bonus = wallet.findViewById(R.id.text_bonus), footer = wallet.findViewById(R.id.text_load_state);
		waitFor("the balances", () -> bonus.getText().length() > 0);
		// Changing the bonus on the server before the pull makes the reload visible: 500.00
		// becomes 400.00元.
		server.state.wallets.get(merchantId("13700000009")).put("bonus", 40000);
		((ScrollView) wallet.findViewById(R.id.pullable_scrollview)).fullScroll(View.FOCUS_DOWN);
		// The scroll view must be at its bottom for an upward drag to count as a pull-up; the idle
		// lets the scroll settle first.
		idle(200);
		pull(wallet, -400);
		waitFor("the reload", () -> bonus.getText().toString().equals("400.00元"));
		// 1500 ms lets the footer finish, after which it must read pullup_to_load again, ready for
		// another pull.
		idle(1500);
		assertEquals(wallet.getString(R.string.pullup_to_load), footer.getText().toString());
		// the screen takes the next pull
		server.state.wallets.get(merchantId("13700000009")).put("bonus", 30000);
		((ScrollView) wallet.findViewById(R.id.pullable_scrollview)).fullScroll(View.FOCUS_UP);
		idle(200);
		// From the top, a downward drag of 400 px is a pull-down refresh, and 300.00元 shows that
		// it reloaded.
		pull(wallet, 400);
		waitFor("the refresh", () -> bonus.getText().toString().equals("300.00元"));
	}

	/** Opens the user tab from the main screen's tab bar; returns the tab's view. */
	static View userTab(MainActivity main) {
		// The tab bar is reached as the parent of the discount tab, and the user tab is clicked
		// inside it.
		View bar = (View) main.findViewById(R.id.layout_discount).getParent();
		bar.findViewById(R.id.layout_user).performClick();
		// The tab is ready once the wallet icon exists. Its root view is returned so that later
		// lookups cover the whole window.
		waitFor("the user tab", () -> main.findViewById(R.id.icon_wallet) != null);
		return main.findViewById(R.id.icon_wallet).getRootView();
	}

	/** Opens the user tab's boom menu and clicks its button at this position. */
	static void boom(View tab, int index) {
		tab.findViewById(R.id.boom).performClick();
		ViewGroup content = tab.getRootView().findViewById(android.R.id.content);
		// The boom menu's overlay is the last child of the content view, and its first child holds
		// the buttons in order. Index 0 opens D+0 and index 1 D+1 in the tests above.
		ViewGroup shadow = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
		((ViewGroup) shadow.getChildAt(0)).getChildAt(index).performClick();
	}

	/** Scrolls the list to its end and pulls the screen up past its footer. */
	static void pullUp(Activity a, ListView list) {
		// Selecting the last row scrolls the list to its end, which a pull-up needs.
		list.setSelection(list.getAdapter().getCount() - 1);
		idle(200);
		pull(a, -400);
	}

	/** Drags a finger dy pixels (up if negative) over the screen's PullToRefreshLayout. */
	static void pull(Activity a, float dy) {
		View layout = a.findViewById(R.id.refresh_layout);
		long t = SystemClock.uptimeMillis();
		// The drag starts 10 px from the edge it moves away from: near the bottom for upward pulls
		// and near the top for downward ones.
		float x = layout.getWidth() / 2f, y = dy < 0 ? layout.getHeight() - 10 : 10;
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twenty moves 10 ms apart spread dy evenly. For example, -400 gives steps of -20 px,
		// ending at y + dy on the release at 300 ms.
		for (int i = 1; i <= 20; i++)
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 20, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	static void idle(long ms) {
		// ms is rounded up to whole 100 ms steps, so 250 runs three steps. The 5 ms sleep gives
		// other threads time to run between steps.
		for (long i = 0; i < ms; i += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt becomes a test failure rather than being swallowed.
				throw new AssertionError(e);
			}
		}
	}

	/** Clicks the button with this text in the dialog shown last. */
	static void clickDialog(String label) {
		// Waits until the latest dialog is showing and holds a view with this label. The view is
		// then found again and clicked.
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label) != null);
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label).performClick();
	}
}
