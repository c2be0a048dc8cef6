/*
 * Drives the financing screens end to end against the test server. Each test seeds merchants,
 * wallets, projects and holdings directly into server.state, then clicks and types through the
 * screens and checks both what is shown and which requests the server recorded. Amounts are typed
 * and shown in yuan but sent and stored in fen, so the checked numbers differ by a factor of 100.
 * Server answers arrive asynchronously, so every check on them goes through waitFor. Views are
 * found by walking the view tree, and request counts start from a size taken just before the step
 * under test.
 */
package com.zalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.device.DeviceType;
import com.zalraria.model.FinancingProject;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.ElectronicSignatureActivity;
import com.zalraria.ui.FinancingDetailActivity;
import com.zalraria.ui.FinancingMyProjectListActivity;
import com.zalraria.ui.FinancingProjectInfoActivity;
import com.zalraria.ui.FinancingPurchaseActivity;
import com.zalraria.ui.FinancingRechargeActivity;
import com.zalraria.ui.FinancingWithdrawActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.adapter.FinancingDetailListAdapter;
import com.zalraria.ui.adapter.FinancingMyProjectListAdapter;
import com.zalraria.ui.adapter.FinancingProjectListAdapter;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.json.JsonUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import stubserver.Backend;
import stubserver.Financing;
import stubserver.IsoHost;

/** Financing projects, purchase, wallet, withdraw, my projects and redeem, details, and the approval gate. */
public class FinancingJobTest extends JobTestBase {

	/**
	 * Buying through the list: a 500000-fen wallet shows as 5000.00, and a 2000-yuan purchase of
	 * the first listed project goes out as 200000 fen. The holding, the purchase record and a
	 * balance of 3000.00 (5000 less 2000) then appear on the account tab's screens.
	 */
	@Test
	public void purchaseFromTheListShowsInMyProjectsDetailsAndBalance() {
		String id = merchant("13800138021", "abc12345");
		Financing.recharge(server.state, id, 500000);
		MainActivity main = login("13800138021", "abc12345");
		main.findViewById(R.id.layout_financing).performClick();
		ListView list = list(main, FinancingProjectListAdapter.class, 2);
		// The no-data panel is a sibling of the pager and is the gate panel that
		// financingTabGatesAMerchantUnderReview shows, so GONE means the list is open.
		assertEquals(View.GONE, ((View) financing(main).getParent()).findViewById(R.id.layout_no_data).getVisibility());
		// The wallet comes from its own request, so its figure is polled rather than read once.
		waitFor("the wallet", () -> "5000.00".equals(account(main, R.id.text_balance)));

		row(list, 0);
		FinancingProjectInfoActivity info = next(main, FinancingProjectInfoActivity.class);
		assertTrue(text(info).contains("项目名称：稳盈30天"));
		info.findViewById(R.id.button_purchase).performClick();
		FinancingPurchaseActivity purchase = next(info, FinancingPurchaseActivity.class);
		waitFor("the balance", () -> "5000.00".equals(value(purchase, R.id.et_balance)));
		buy(purchase, "2000");
		click(dialog("认购成功"), "确定");
		assertTrue(purchase.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(purchase).getResultCode());
		assertEquals("1001", server.last("purchase").get("projectId"));
		assertEquals("200000", server.last("purchase").get("amount"));

		// account() waits for the account tab and returns the panel holding its entries; the
		// details and withdraw steps below use it again.
		account(main).findViewById(R.id.layout_my_project).performClick();
		FinancingMyProjectListActivity mine = next(main, FinancingMyProjectListActivity.class);
		ListView held = list(mine, FinancingMyProjectListAdapter.class, 1);
		assertTrue(text(held.getAdapter().getView(0, null, held)).contains("稳盈30天\n6.5%"));
		assertTrue(text(held.getAdapter().getView(0, null, held)).contains("2000.00元"));

		account(main).findViewById(R.id.layout_detail).performClick();
		FinancingDetailActivity details = next(main, FinancingDetailActivity.class);
		details.findViewById(R.id.layout_detail_purchase).performClick();
		ListView bought = detailList(details, "getPurchaseDetail", 1);
		assertTrue(text(bought.getAdapter().getView(0, null, bought)).contains("2000.00元"));

		account(main).findViewById(R.id.layout_withdraw).performClick();
		FinancingWithdrawActivity withdraw = next(main, FinancingWithdrawActivity.class);
		waitFor("the lowered balance", () -> "3000.00".equals(value(withdraw, R.id.text_balance)));
	}

	/** ProjectInfo shows the project it is opened with (as Home's messages open it) and buys that one. */
	@Test
	public void projectInfoShowsAndBuysTheProjectItIsOpenedWith() {
		String id = merchant("13800138022", "abc12345");
		Financing.recharge(server.state, id, 1000000);
		login("13800138022", "abc12345");
		JSONObject p = project("T22", "不保本90天", 100);
		// As the assertion shows, a breakEven of "1" is displayed as 不保本.
		p.put("breakEven", "1");
		FinancingProjectInfoActivity info = info(p);
		assertTrue(text(info).contains("是否保本：不保本"));
		info.findViewById(R.id.button_purchase).performClick();
		FinancingPurchaseActivity purchase = next(info, FinancingPurchaseActivity.class);
		assertEquals("不保本90天", value(purchase, R.id.text_name));
		waitFor("the balance", () -> "10000.00".equals(value(purchase, R.id.et_balance)));
		buy(purchase, "1000");
		// Checks that the purchase carried the project from the intent, not one picked from the
		// list.
		waitFor("the purchase", () -> server.last("purchase") != null && "T22".equals(server.last("purchase").get("projectId")));
	}

	/** Yuan typed against limits in fen: minimum, maximum and step (one under a yuan too). */
	@Test
	public void purchaseChecksTheAmountAgainstTheProjectLimits() {
		String id = merchant("13800138023", "abc12345");
		Financing.recharge(server.state, id, 1000000);
		login("13800138023", "abc12345");
		// A step of 10000 fen is 100 yuan, and the helper's limits are 1000 and 50000 yuan.
		FinancingProjectInfoActivity info = info(project("T23", "按百元递增", 10000));
		info.findViewById(R.id.button_purchase).performClick();
		FinancingPurchaseActivity purchase = next(info, FinancingPurchaseActivity.class);
		waitFor("the balance", () -> "10000.00".equals(value(purchase, R.id.et_balance)));
		// This is the request count before the refusals, so purchases(sent) only sees what
		// follows.
		int sent = server.requests.size();
		buy(purchase, "999");
		assertEquals("认购的金额低于最低认购金额", ShadowToast.getTextOfLatestToast());
		buy(purchase, "50100");
		assertEquals("认购的金额高于认购上限金额", ShadowToast.getTextOfLatestToast());
		// 1050 yuan is 105000 fen, which is not a whole number of 10000-fen steps, so the step
		// message appears.
		buy(purchase, "1050");
		assertEquals("递增金额为100元", ShadowToast.getTextOfLatestToast());
		// None of the three refused amounts reached the server.
		assertNull(purchases(sent));

		FinancingProjectInfoActivity info2 = info(project("T23b", "按五角递增", 50));
		info2.findViewById(R.id.button_purchase).performClick();
		FinancingPurchaseActivity purchase2 = next(info2, FinancingPurchaseActivity.class);
		waitFor("the balance", () -> "10000.00".equals(value(purchase2, R.id.et_balance)));
		// 1001 yuan is 100100 fen, an exact multiple of the 50-fen step, so this purchase is sent.
		buy(purchase2, "1001");
		waitFor("the purchase", () -> purchases(sent) != null);
		assertEquals("100100", purchases(sent).get("amount"));
	}

	/** The amount typed in yuan is checked against the withdrawable balance in fen and sent in fen, unrounded. */
	@Test
	public void withdrawTakesYuanAgainstABalanceInFen() {
		String id = merchant("13800138024", "abc12345");
		// 1999 fen gives a withdrawable 19.99, one fen short of 20 yuan.
		Financing.recharge(server.state, id, 1999);
		FinancingWithdrawActivity withdraw = withLogin("13800138024", FinancingWithdrawActivity.class);
		waitFor("the balance", () -> "19.99".equals(value(withdraw, R.id.text_can_withdraw_amount)));
		int sent = server.requests.size();
		((TextView) withdraw.findViewById(R.id.et_withdraw_amount)).setText("20");
		// 20 yuan is 2000 fen, above the 1999 held, so only the shortfall dialog appears.
		withdraw.findViewById(R.id.btn_recharge).performClick();
		click(dialog("当前可提现余额不足"), "确定");

		((TextView) withdraw.findViewById(R.id.et_withdraw_amount)).setText("19.99");
		withdraw.findViewById(R.id.btn_recharge).performClick();
		click(dialog("您确定现在提现吗？"), "确定");
		click(dialog("提现成功"), "确定");
		assertEquals(1, count("withdraw", sent));
		// 19.99 yuan goes out as exactly 1999 fen. The single count shows that the shortfall
		// attempt sent no withdraw.
		assertEquals("1999", server.last("withdraw").get("amount"));
		assertEquals(Activity.RESULT_OK, shadowOf(withdraw).getResultCode());
	}

	/** Withdrawing while no financing wallet has come (the server refused it) finds no balance instead of crashing. */
	@Test
	public void withdrawWithoutAWalletFindsNoBalance() {
		merchant("13800138030", "abc12345");
		login("13800138030", "abc12345");
		// Dropping the user from the server state after login makes the server refuse the wallet
		// request the screen sends next.
		server.state.users.remove("13800138030");
		FinancingWithdrawActivity withdraw = start(FinancingWithdrawActivity.class);
		waitFor("the refused wallet", () -> server.last("getWallet") != null);
		((TextView) withdraw.findViewById(R.id.et_withdraw_amount)).setText("1");
		withdraw.findViewById(R.id.btn_recharge).performClick();
		click(dialog("当前可提现余额不足"), "确定");
	}

	/** An ended project is redeemed from its row only on confirm; a row opens its project's details. */
	@Test
	public void myProjectsRedeemOnConfirmAndOpenTheirProject() {
		String id = merchant("13800138025", "abc12345");
		Financing.recharge(server.state, id, 100);
		JSONObject p = project("T25", "已到期30天", 10000);
		// Records 3000 yuan held in T25 as if bought earlier.
		hold(id, p, 300000);
		// p is the same object the server lists, so setting its status after hold still changes
		// the server's answers.
		p.put("projectStatus", "4");
		FinancingMyProjectListActivity mine = withLogin("13800138025", FinancingMyProjectListActivity.class);
		ListView list = list(mine, FinancingMyProjectListAdapter.class, 1);
		View row = list.getAdapter().getView(0, null, list);
		Button redeem = row.findViewById(R.id.btn_redeem);
		int sent = server.requests.size();
		assertTrue(redeem.isEnabled());
		redeem.performClick();
		// Cancelling must send nothing; together with the confirm below, count("redeem", sent)
		// comes to exactly 1.
		click(dialog("您确定现在赎回吗？"), "取消");
		redeem.performClick();
		click(dialog("您确定现在赎回吗？"), "确定");
		waitFor("the redeemed row", () -> text(list.getAdapter().getView(0, null, list)).contains("已赎回"));
		assertEquals(1, count("redeem", sent));
		assertEquals("T25", server.last("redeem").get("projectId"));

		// Clicks the same row, now redeemed, to open its project.
		row(list, 0);
		FinancingProjectInfoActivity info = next(mine, FinancingProjectInfoActivity.class);
		assertFalse(info.isFinishing());
		assertTrue(text(info).contains("项目名称：已到期30天"));
		assertEquals(View.GONE, info.findViewById(R.id.layout_purchase).getVisibility());
	}

	/** Each of the four tabs lists its own kind of record. */
	@Test
	public void detailTabsListEachKindOfRecord() {
		// The 123400-fen recharge shows as 1234.00 in the income tab, and the 100000-fen holding
		// shows as 1000.00 in the profit tab.
		String id = merchant("13800138026", "abc12345");
		Financing.recharge(server.state, id, 123400);
		JSONObject p = project("T26", "收益30天", 10000);
		hold(id, p, 100000);
		p.put("projectStatus", "4");
		JSONObject w = new JSONObject(true);
		w.put("amount", "5600");
		w.put("createDate", "2026-01-02 10:00:00");
		// Appends a 5600-fen withdrawal straight to the merchant's financing record, to be listed
		// as 56.00.
		server.state.financing.get(id).getJSONArray("withdraws").add(w);
		FinancingDetailActivity details = withLogin("13800138026", FinancingDetailActivity.class);
		// The profit tab is the one shown on opening, so it is read before any tab is clicked.
		ListView profits = detailList(details, "getProfitDetail", 1);
		String profit = text(profits.getAdapter().getView(0, null, profits));
		assertTrue(profit, profit.contains("收益30天") && profit.contains("1000.00元") && profit.contains("8.21元"));
		details.findViewById(R.id.layout_detail_income).performClick();
		ListView incomes = detailList(details, "getIncomeDetail", 1);
		String income = text(incomes.getAdapter().getView(0, null, incomes));
		assertTrue(income, income.contains("充值") && income.contains("1234.00元"));
		details.findViewById(R.id.layout_detail_withdraw).performClick();
		ListView withdrawals = detailList(details, "getWithdrawDetail", 1);
		assertTrue(text(withdrawals.getAdapter().getView(0, null, withdrawals)).contains("56.00元"));
	}

	/** A merchant still under review sees the gate panel; once approved, a tap on it lets them in. */
	@Test
	public void financingTabGatesAMerchantUnderReview() {
		merchant("13800138027", "abc12345");
		// u is the server's own record, so changing merchantStatus between taps changes the next
		// answer. "3" brings the under-review dialog and keeps the gate, and "4" lets the second
		// tap open it.
		JSONObject u = server.state.users.get("13800138027");
		u.put("merchantStatus", "3");
		MainActivity main = login("13800138027", "abc12345");
		main.findViewById(R.id.layout_financing).performClick();
		View gate = ((View) financing(main).getParent()).findViewById(R.id.layout_no_data);
		assertEquals(View.VISIBLE, gate.getVisibility());
		gate.performClick();
		click(dialog("商户正在审核中"), "确定");
		assertEquals(View.VISIBLE, gate.getVisibility());

		u.put("merchantStatus", "4");
		gate.performClick();
		waitFor("the gate to open", () -> gate.getVisibility() == View.GONE);
	}

	/** A user with no merchant number is not asked about at the financing server. */
	@Test
	public void accountTabSkipsAUserWithoutMerchant() {
		merchant("13800138028", "abc12345");
		// An empty merchantId is what the account tab must not send to getWallet.
		server.state.users.get("13800138028").put("merchantId", "");
		MainActivity main = login("13800138028", "abc12345");
		// Waits for the project list to fill, then checks every request recorded up to that point.
		list(main, FinancingProjectListAdapter.class, 2);
		// toArray takes a snapshot, so requests the app is still sending cannot disturb the loop.
		for (Backend.Request r : server.requests.toArray(new Backend.Request[0]))
			assertFalse("getWallet".equals(r.cmd()) && "".equals(r.get("merchantId")));
	}

	/**
	 * Recharge by card: the amount is checked against the app's limits, then the card is read and the PIN keyed, the
	 * host approves a sale of scene 3 and the financing balance grows. A0 from the host offers a sign-in.
	 */
	@Test
	public void rechargeByCardRaisesTheBalance() {
		// The finally block clears the reader system property and stops and detaches the shared
		// TradeProcess, so later tests do not inherit a running trade.
		try {
			MainActivity main = merchantWithSignedInReader("13800138029", DeviceType.BBPOS);

			main.findViewById(R.id.layout_financing).performClick();
			account(main).findViewById(R.id.layout_recharge).performClick();
			FinancingRechargeActivity recharge = next(main, FinancingRechargeActivity.class);
			((TextView) recharge.findViewById(R.id.et_recharge_amount)).setText("100");
			recharge.findViewById(R.id.btn_recharge).performClick();
			// 100 yuan is under the 500-yuan minimum named in the dialog, and a null tradeToken
			// shows that no trade was started.
			click(dialog("单笔充值交易金额不能小于500.0元"), "确定");
			assertNull(TradeProcess.instance.tradeToken);

			((TextView) recharge.findViewById(R.id.et_recharge_amount)).setText("600");
			recharge.findViewById(R.id.btn_recharge).performClick();
			pin(next(recharge, PwdInputActivity.class));
			// Polls the host's last recorded message until it matches the approved sale.
			waitFor("the sale", () -> "0200/000000 00".equals(lastIso()));
			next(recharge, ElectronicSignatureActivity.class);
			FinancingWithdrawActivity withdraw = start(FinancingWithdrawActivity.class);
			// The 600 yuan just recharged now appears as the financing balance on the withdraw
			// screen.
			waitFor("the balance", () -> "600.00".equals(value(withdraw, R.id.text_balance)));

			server.state.isoTerminals.get(readerSn).remove("mak"); // the host has lost the reader's working keys
			FinancingRechargeActivity again = start(FinancingRechargeActivity.class);
			((TextView) again.findViewById(R.id.et_recharge_amount)).setText("600");
			again.findViewById(R.id.btn_recharge).performClick();
			pin(next(again, PwdInputActivity.class));
			// With the working keys gone, the trade dialog's text must come to offer a sign-in.
			waitFor("sign-in offered", () -> TradeProcessDialog.getInstance() != null && TradeProcessDialog.getInstance().isShowing()
					&& text(TradeProcessDialog.getInstance().getWindow().getDecorView()).contains("请签到"));
		} finally {
			System.clearProperty("reader.sn");
			TradeProcess.instance.stop();
			TradeProcess.instance.setController(null);
		}
	}

	// --- helpers

	/** Keys the test card's PIN on the app's PIN pad. */
	private static void pin(PwdInputActivity pad) {
		// For each digit of the card PIN, clicks the first clickable TextView with an id that
		// shows that digit; btn_next then submits.
		for (char c : IsoHost.CARD_PIN.toCharArray())
			find(pad.getWindow().getDecorView(), v -> v instanceof TextView && v.getId() != View.NO_ID
					&& ((TextView) v).getText().toString().equals(String.valueOf(c)) && v.isClickable()).performClick();
		pad.findViewById(R.id.btn_next).performClick();
	}

	/** A project open for purchase (min 1000 yuan, max 50000, the given step in fen), added to the stand-in. */
	private static JSONObject project(String id, String name, long step) {
		// In fen the limits are 100000 and 5000000. The object is added to the server's project
		// list and also returned, so later puts on it reach the server's answers.
		JSONObject p = Financing.project(id, name, 30, "10", "1", 100000, 5000000, step, 100000000, 0);
		server.state.projects.add(p);
		return p;
	}

	/** A purchase the merchant (with an account) holds in the project (bought earlier). */
	private static void hold(String merchantId, JSONObject p, long fen) {
		// An ordered fastjson object. Its id is "P" plus the project id, so T25 gives PT25, and
		// the amount is the fen as a string.
		JSONObject h = new JSONObject(true);
		h.put("id", "P" + p.getString("id"));
		h.put("projectId", p.getString("id"));
		h.put("purchaseAmount", "" + fen);
		h.put("createDate", "2026-01-01 10:00:00");
		h.put("status", "0");
		// The merchant's financing record must already exist; each caller recharges the merchant
		// before calling this.
		server.state.financing.get(merchantId).getJSONArray("purchases").add(h);
	}

	/** Logs in and starts the screen as the account tab does. */
	private <T extends Activity> T withLogin(String tel, Class<T> cls) {
		// Always abc12345, the password every caller gave merchant().
		login(tel, "abc12345");
		return start(cls);
	}

	/** Opens the project's details with the project in the intent, as the list and Home's messages do. */
	private static FinancingProjectInfoActivity info(JSONObject p) {
		// Converts the fastjson map to org.json for JsonUtil and passes the parsed
		// FinancingProject as the "object" extra.
		FinancingProject project = JsonUtil.fromJson(new org.json.JSONObject(p), FinancingProject.class);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FinancingProjectInfoActivity.class).putExtra("object", project);
		return start(FinancingProjectInfoActivity.class, i);
	}

	private static void buy(FinancingPurchaseActivity purchase, String yuan) {
		((TextView) purchase.findViewById(R.id.et_purchase_amount)).setText(yuan);
		purchase.findViewById(R.id.button_purchase).performClick();
	}

	private static int count(String cmd, int from) {
		int n = 0;
		// Takes a snapshot of all requests; counting starts at index from, so earlier requests are
		// ignored.
		Backend.Request[] all = server.requests.toArray(new Backend.Request[0]);
		for (int i = from; i < all.length; i++)
			if (cmd.equals(all[i].cmd()))
				n++;
		return n;
	}

	private static Backend.Request purchases(int from) {
		Backend.Request[] all = server.requests.toArray(new Backend.Request[0]);
		// Searches from the newest request back to index from and returns the latest purchase, or
		// null if none came.
		for (int i = all.length - 1; i >= from; i--)
			if ("purchase".equals(all[i].cmd()))
				return all[i];
		return null;
	}

	private static View financing(MainActivity main) {
		return main.findViewById(R.id.financing_viewpager);
	}

	private static View account(MainActivity main) {
		// Waits until the my-project entry exists and returns its parent, whose subtree also holds
		// the recharge, withdraw and detail entries.
		waitFor("the account tab", () -> financing(main).findViewById(R.id.layout_my_project) != null);
		return (View) financing(main).findViewById(R.id.layout_my_project).getParent();
	}

	private static String account(MainActivity main, int id) {
		View v = financing(main).findViewById(id);
		// Returns null while the view is absent, so waitFor can poll it without an exception.
		return v == null ? null : ((TextView) v).getText().toString();
	}

	private static String value(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the list whose adapter is of the class to hold the rows. */
	private static ListView list(Activity a, Class<?> adapter, int rows) {
		// The one-element array lets the lambda hand out the list it found.
		ListView[] found = new ListView[1];
		// Takes the first ListView in depth-first order whose adapter is of the class, and waits
		// until it has at least the given number of rows.
		waitFor(adapter.getSimpleName() + " rows", () -> (found[0] = (ListView) find(a.getWindow().getDecorView(),
				v -> v instanceof ListView && adapter.isInstance(((ListView) v).getAdapter()))) != null
				&& found[0].getAdapter().getCount() >= rows);
		return found[0];
	}

	/** Waits for the shown detail tab's answer and returns its list (the one on the page now selected). */
	private static ListView detailList(FinancingDetailActivity details, String cmd, int rows) {
		// Waits first for the tab's request, then for its rows.
		waitFor(cmd, () -> server.last(cmd) != null);
		android.support.v4.view.ViewPager pager = details.findViewById(R.id.id_viewpager);
		ListView[] found = new ListView[1];
		waitFor(cmd + " rows", () -> {
			// The pager may not have laid out any page yet.
			View page = pager.getChildAt(0) == null ? null : page(pager);
			found[0] = page == null ? null : (ListView) find(page, v -> v instanceof ListView
					&& ((ListView) v).getAdapter() instanceof FinancingDetailListAdapter);
			// Here the count must equal rows, not merely reach it.
			return found[0] != null && found[0].getAdapter().getCount() == rows;
		});
		return found[0];
	}

	/** The pager's child shown at its current item. */
	private static View page(android.support.v4.view.ViewPager pager) {
		// Pages sit side by side one pager width apart, so the current page starts at currentItem
		// × width: width 480 and item 2 give left 960.
		int w = pager.getWidth(), x = pager.getCurrentItem() * w;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).getLeft() == x)
				return pager.getChildAt(i);
		return null;
	}

	private static void row(ListView list, int i) {
		// Builds a fresh view for position i and hands it, with the position and id, to
		// performItemClick, which fires the list's item listener.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	private static View find(View v, Predicate<View> p) {
		// Searches depth-first, parent before children, and returns the first match or null.
		if (p.test(v))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), p);
				if (f != null)
					return f;
			}
		return null;
	}

	private static String text(View v) {
		StringBuilder sb = new StringBuilder();
		// The predicate always answers false, so find visits every view. Each TextView whose own
		// visibility is VISIBLE adds its text and a newline, so labels a and b give "a\nb\n",
		// which the contains checks rely on.
		find(v, c -> {
			if (c instanceof TextView && c.getVisibility() == View.VISIBLE)
				sb.append(((TextView) c).getText()).append('\n');
			return false;
		});
		return sb.toString();
	}
}
