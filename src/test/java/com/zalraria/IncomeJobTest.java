/*
 * Robolectric tests for the income summary, performance, income detail, team, ranking, red packet
 * and mission screens, run against the inherited `server`, whose state the tests fill in directly
 * before logging in. The helpers add merchants, income rows and e-coin records to `server.state`.
 * Each test then clicks through the screens, waits for the lists to fill, and compares the
 * rendered rows and the parameters of the last request sent. A row is read by joining the text of
 * every `TextView` in the adapter's row view, each followed by '|'. The later tests open screens
 * without a login, with the merchant removed, or with an unreachable host.
 */
package com.zalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.ui.CastTaskActivity;
import com.zalraria.ui.FriendHistoryListActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.MyIncomeActivity;
import com.zalraria.ui.MyIncome_DetailActivity;
import com.zalraria.ui.MyIncome_PerformanceActivity;
import com.zalraria.ui.MyTeamActivity;
import com.zalraria.ui.RankingListActivity;
import com.zalraria.ui.RedPackgetDetailActivity;
import com.zalraria.ui.WebMissionBrowserActivity;
import com.zalraria.ui.view.BannerSlideShowView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Income, team, ranking, red packets and missions, on a common phone screen (the lists get room to scroll). */
@Config(qualifiers = "w360dp-h640dp")
public class IncomeJobTest extends JobTestBase {
	/**
	 * Every seeded merchant shares this password, so `login` can always pass it.
	 */
	private static final String PWD = "abc12345";
	/**
	 * Read once, so `TODAY`, `OLD` and `LAST_MONTH` all count from the same day even if a run
	 * crosses midnight.
	 */
	private static final LocalDate NOW = LocalDate.now();
	/**
	 * `LocalDate.toString` gives yyyy-MM-dd, so each value reads like "2024-03-15 10:00:00". Going
	 * back 40 days always lands in an earlier month, so `OLD` never counts as this month. Day 5
	 * exists in every month, so `LAST_MONTH` is always a valid date.
	 */
	private static final String TODAY = NOW + " 10:00:00", OLD = NOW.minusDays(40) + " 10:00:00",
			LAST_MONTH = NOW.minusMonths(1).withDayOfMonth(5) + " 10:00:00";

	/** An approved merchant named name, invited by inviter (or none), who joined at regDate; its fields. */
	private static JSONObject user(String tel, String name, JSONObject inviter, String regDate) {
		// Registers the merchant first, so that `users.get(tel)` below returns its record. The
		// puts that follow change that object in place, which changes what the server answers.
		merchant(tel, PWD);
		JSONObject u = server.state.users.get(tel);
		u.put("accName", name);
		u.put("regDate", regDate);
		// The inviter link builds the friend tree that the team levels, popularity and ranking
		// counts follow.
		if (inviter != null)
			u.put("inviterMerchantId", inviter.getString("merchantId"));
		return u;
	}

	/** An income row of the merchant (yuan), earned through the friend. */
	private static void income(JSONObject u, JSONObject friend, String date, String source, String yuan) {
		// An ordered fastjson object keeps the fields in insertion order.
		JSONObject o = new JSONObject(true);
		o.put("createDate", date);
		o.put("memberMerchantId", friend.getString("merchantId"));
		o.put("memberName", friend.getString("accName"));
		o.put("incomeSource", source);
		// Joins the source and the friend's phone number with a full-width colon.
		o.put("sourceRemarks", source + "：" + friend.getString("tel"));
		o.put("income", yuan);
		// Income lists are kept per `merchantId` and created on first use.
		server.state.incomes.computeIfAbsent(u.getString("merchantId"), k -> new CopyOnWriteArrayList<>()).add(o);
	}

	/** An e-coin record (fen) the merchant received now. */
	private static void bonus(JSONObject u, long fen) {
		JSONObject o = new JSONObject(true);
		o.put("remarks", "红包");
		o.put("createDate", TODAY);
		o.put("bonus", String.valueOf(fen));
		o.put("detailType", "0");
		// Inserted at index 0, so the newest record comes first. The amount is in fen: 10_000_000
		// fen is shown as 100000.00 yuan.
		server.state.bonusDetails.computeIfAbsent(u.getString("merchantId"), k -> new CopyOnWriteArrayList<>()).add(0, o);
	}

	private static View home(MainActivity main) {
		// The tiles exist only once the home page is inflated. The root view is returned so that
		// any tile id can be found from it.
		waitFor("the home tiles", () -> main.findViewById(R.id.layout_wdsy) != null);
		return main.findViewById(R.id.layout_wdsy).getRootView();
	}

	private static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** What the screen's adapter shows in the list's row at this position (headers count). */
	private static String row(ListView list, int position) {
		StringBuilder sb = new StringBuilder();
		// A null convert view makes the adapter build a fresh row. Position 0 is the list header,
		// so position 1 is the first data row.
		texts(list.getAdapter().getView(position, null, list), sb);
		return sb.toString();
	}

	/**
	 * Walks the views depth first, so a row with a name and two counts reads "2人|甲|1人|". An empty
	 * `TextView` still adds its '|', which gives the trailing "||" in the red packet rows.
	 */
	private static void texts(View v, StringBuilder sb) {
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Picks a date in the date dialog the screen shows. */
	private static void pickDate(LocalDate d) {
		// Takes the most recent dialog. The cast holds only if the screen's last dialog is its
		// date picker.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The picker counts months from 0, so the month value is lowered by one.
		picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		// The positive button hands the date to the screen's own listener, which then reloads or
		// refuses.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void incomeSummaryPerformanceAndDetailByDateAndFriend() {
		// Income totals 12.50 + 20.00 + 5.00 = 37.50. Only the 12.50 row is dated this month, and
		// only 李四 joined this month as a direct friend, giving a popularity of 1. 孙七 is 李四's
		// friend, not the merchant's.
		JSONObject me = user("15825000001", "王五", null, OLD);
		JSONObject li = user("15825000002", "李四", me, TODAY), zhao = user("15825000003", "赵六", me, OLD);
		user("15825000004", "孙七", li, TODAY);
		income(me, li, TODAY, "交易分润", "12.50");
		income(me, zhao, OLD, "邀请奖励", "20.00");
		income(me, li, OLD, "交易分润", "5.00");
		JSONObject sale = new JSONObject();
		sale.put("merchantId", li.getString("merchantId"));
		// The sale amount is in fen: 20000 is shown as 200.00.
		sale.put("amount", 20000);
		sale.put("status", "1");
		sale.put("dateTime", TODAY);
		server.state.sales.add(sale);
		MainActivity main = login("15825000001", PWD);
		home(main).findViewById(R.id.layout_wdsy).performClick();
		MyIncomeActivity income = next(main, MyIncomeActivity.class);
		waitFor("the summary", () -> shown(income, R.id.totalIncome).equals("37.50元"));
		assertEquals("本月收益：12.50元", shown(income, R.id.monthIncome));
		assertEquals("本月人气：1人", shown(income, R.id.monthPopularity));

		income.findViewById(R.id.layout_wdsy).performClick();
		MyIncome_PerformanceActivity perf = next(income, MyIncome_PerformanceActivity.class);
		ListView friends = perf.findViewById(R.id.listview);
		// The three rows are the header, 李四 and 赵六.
		waitFor("the friends", () -> friends.getAdapter().getCount() == 3);
		assertEquals("今日收益：12.50元", shown(perf, R.id.todayIncome));
		assertEquals("今日交易：200.00", shown(perf, R.id.todayTradingVolume));
		// 李四 carries the 200.00 sale and 12.50 + 5.00 = 17.50 of income. 赵六 has no sales and 20.00
		// of income.
		assertEquals("200.00元|李四|17.50元|", row(friends, 1));
		assertEquals("0.00元|赵六|20.00元|", row(friends, 2));

		// a friend's income of today, then from an earlier start date
		friends.performItemClick(null, 1, 0);
		MyIncome_DetailActivity detail = next(perf, MyIncome_DetailActivity.class);
		ListView rows = detail.findViewById(R.id.listview);
		waitFor("today's income", () -> shown(detail, R.id.memberName).equals("李四"));
		// Today gives the header plus one income row. Moving the start back 60 days adds the `OLD`
		// row, for 3 rows in all.
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("1/笔", shown(detail, R.id.tradeTimes));
		assertEquals("15825000002", shown(detail, R.id.tel));
		detail.findViewById(R.id.layout_tab1).performClick();
		pickDate(NOW.minusDays(60));
		waitFor("the older income", () -> rows.getAdapter().getCount() == 3);
		// The start date is sent as yyyyMMdd, with its dashes removed.
		assertEquals(NOW.minusDays(60).toString().replace("-", ""), server.last("incomeDetail").get("startDate"));
		assertEquals("17.50/元", shown(detail, R.id.totalIncome));
		// an end date before the start date is refused without asking the server
		int asked = server.requests.size();
		detail.findViewById(R.id.layout_tab2).performClick();
		pickDate(NOW.minusDays(70));
		waitFor("the refusal", () -> text(ShadowDialog.getLatestDialog()).contains("结束时间不能小于开始时间!"));
		WalletJobTest.clickDialog("确定");
		assertEquals(asked, server.requests.size());

		// search a friend by name: his income
		detail.findViewById(R.id.searchfriendBtn).performClick();
		FriendHistoryListActivity search = next(detail, FriendHistoryListActivity.class);
		((TextView) search.findViewById(R.id.tab_bar_keyword_et)).setText("赵");
		ListView found = search.findViewById(R.id.search_result_lstview);
		waitFor("the friend", () -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		MyIncome_DetailActivity his = next(search, MyIncome_DetailActivity.class);
		waitFor("his detail", () -> shown(his, R.id.memberName).equals("赵六"));
		assertEquals(zhao.getString("merchantId"), server.last("incomeDetail").get("memberMerchantId"));
	}

	@Test
	public void teamShowsItsThreeLevels() {
		// Level one is 甲 and 乙 (2), level two is 甲一 and 甲二 (2), and level three is 甲一一 (1).
		JSONObject me = user("15825000101", "王五", null, OLD);
		JSONObject a = user("15825000102", "甲", me, OLD), b = user("15825000103", "乙", me, TODAY);
		JSONObject a1 = user("15825000104", "甲一", a, OLD);
		user("15825000105", "甲二", a, OLD);
		user("15825000106", "甲一一", a1, OLD);
		MainActivity main = login("15825000101", PWD);
		home(main).findViewById(R.id.layout_wdtd).performClick();
		MyTeamActivity team = next(main, MyTeamActivity.class);
		waitFor("the levels", () -> shown(team, R.id.tv1).equals("我的好友2人"));
		assertEquals("二级好友：2人", shown(team, R.id.tv2));
		assertEquals("三级好友：1人", shown(team, R.id.tv3));
		assertEquals("15825000101", shown(team, R.id.tel));
		assertEquals("2", server.last("myTermDirectMemberInfo").get("showType"));
		ListView list = team.findViewById(R.id.listview);
		// newest first; a friend's own two levels below him
		assertEquals("0人|乙|0人|", row(list, 1));
		assertEquals("2人|甲|1人|", row(list, 2));
	}

	@Test
	public void rankingByOrganThenNationwide() {
		// Only friends who joined last month count: 本月友 joined today, so the merchant has 1.
		JSONObject me = user("15825000201", "王五", null, OLD);
		me.put("organId", "25000201");
		user("15825000202", "友", me, LAST_MONTH);
		user("15825000203", "本月友", me, TODAY);
		for (int i = 1; i <= 3; i++) {
			JSONObject o = user("1582500021" + i, "对手" + i, null, OLD);
			o.put("organId", "25000201");
			// j runs from 0 to i, so 对手i has i + 1 friends: 对手1 has 2, 对手2 has 3 and 对手3 has 4. In
			// this organ that ranks 对手3, 对手2, 对手1, then the merchant fourth.
			for (int j = 0; j <= i; j++)
				user("158250022" + i + j, "友" + i + j, o, LAST_MONTH);
		}
		// 外地 has 9 friends in another organ. It appears only nationwide, where it moves the
		// merchant down to fifth.
		JSONObject far = user("15825000231", "外地", null, OLD);
		far.put("organId", "25000299");
		for (int j = 0; j < 9; j++)
			user("1582500024" + j, "远友" + j, far, LAST_MONTH);

		MainActivity main = login("15825000201", PWD);
		home(main).findViewById(R.id.layout_phb).performClick();
		RankingListActivity rank = next(main, RankingListActivity.class);
		waitFor("my rank", () -> shown(rank, R.id.yourrank).equals("第4名"));
		assertEquals("好友1人", shown(rank, R.id.yourfriend));
		// the top three in the header (second, first, third), the rest in the list
		assertEquals("对手2", shown(rank, R.id.name1));
		assertEquals("对手3", shown(rank, R.id.name2));
		assertEquals("好友4人", shown(rank, R.id.count2));
		assertEquals("对手1", shown(rank, R.id.name3));
		ListView list = rank.findViewById(R.id.listview);
		// The list starts after the three header places, so its first row is the merchant, ranked
		// 4.
		assertEquals("王五(15825000201)|好友1人|4|", row(list, 1));

		rank.findViewById(R.id.layout_tab2).performClick();
		waitFor("nationwide", () -> "2".equals(server.last("ranking").get("rankingRange")) && shown(rank, R.id.name2).equals("外地"));
		assertEquals("第5名", shown(rank, R.id.yourrank));
	}

	@Test
	public void redPacketRankingAndMyRedPackets() {
		// The merchant gets 90,000,000 + 10,000,000 fen = 1000000.00 yuan, and 富 gets 3000000.00,
		// so the merchant ranks second.
		JSONObject me = user("15825000301", "王五", null, OLD), rich = user("15825000302", "富", null, OLD);
		bonus(me, 90_000_000);
		bonus(me, 10_000_000);
		bonus(rich, 300_000_000);
		MainActivity main = login("15825000301", PWD);
		home(main).findViewById(R.id.layout_redranking).performClick();
		RedPackgetDetailActivity red = next(main, RedPackgetDetailActivity.class);
		waitFor("my ranking", () -> shown(red, R.id.myRanking).equals("第2名"));
		assertEquals("1000000.00元", shown(red, R.id.bonus));
		ListView list = red.findViewById(R.id.listview);
		assertEquals("富(15825000302)|3000000.00元||", row(list, 1));
		assertEquals("王五(15825000301)|1000000.00元||", row(list, 2));

		red.findViewById(R.id.layout_tab2).performClick();
		// The count is the header plus the merchant's two records. Row 1 is the newer one,
		// 10,000,000 fen = 100000.00.
		waitFor("my red packets", () -> list.getAdapter().getCount() == 3);
		assertEquals("15825000301", server.last("getWalletBonusDetailList").get("tel"));
		assertEquals(TODAY + "|领取100000.00元|", row(list, 1));
	}

	@Test
	public void missionTakenAndItsRewardClaimedOnItsPage() throws Exception {
		JSONObject me = user("15825000401", "王五", null, OLD);
		String id = me.getString("merchantId");
		server.state.missions.add(mission("m1", "首笔交易", 500));
		server.state.missions.add(mission("m2", "邀请好友", 1000));
		server.state.missions.add(mission("m3", "新春活动", 800));
		// `Map.of` is immutable, so it is copied into a map the server can change. m1 has no
		// status and offers "take", m2 has status "3" and offers "claim", and m3 has status "0"
		// and is refused.
		server.state.missionStatus.put(id, new ConcurrentHashMap<>(Map.of("m2", "3", "m3", "0")));
		JSONObject banner = new JSONObject(true);
		banner.put("id", "b1");
		banner.put("imageUrl", server.baseUrl() + "/files/mission.png");
		banner.put("readed", "true");
		server.state.missionBanners.add(banner);
		MainActivity main = login("15825000401", PWD);
		home(main).findViewById(R.id.layout_wdsy).performClick();
		MyIncomeActivity income = next(main, MyIncomeActivity.class);
		income.findViewById(R.id.cast_task).performClick();
		CastTaskActivity task = next(income, CastTaskActivity.class);
		ListView list = task.findViewById(R.id.listview);
		waitFor("the missions", () -> list.getAdapter().getCount() == 3);
		assertEquals(1, ((android.support.v4.view.ViewPager) ((BannerSlideShowView) task.findViewById(R.id.slide_show))
				.findViewById(R.id.viewPager)).getAdapter().getCount());
		assertEquals("完成一笔刷卡交易|1|领取\n任务|首笔交易|", row(list, 0));
		assertEquals("领取\n奖励", row(list, 1).split("\\|")[2]);
		// a mission not open to the merchant
		list.performItemClick(null, 2, 0);
		assertEquals("该任务不可领取 ", ShadowToast.getTextOfLatestToast());
		// Drains every started intent and checks that none names a component, so the refused
		// mission opened no screen.
		for (android.content.Intent i; (i = shadowOf(task).getNextStartedActivity()) != null;)
			assertNull(i.getComponent());

		// take the first mission on its page (the test plays the web view), come back: the list reloads
		list.performItemClick(null, 0, 0);
		WebMissionBrowserActivity web = next(task, WebMissionBrowserActivity.class);
		String url = shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
		// The page URL carries the mission id, a status of 1 and the merchant id.
		assertTrue(url, url.startsWith(server.baseUrl() + "/appweb/mission/detail?missionId=m1&status=1&merchantId=" + id));
		assertTrue(http(url, null).contains("value=\"accept\">领取任务"));
		// Posts the page's accept form the way the web view would, and the mission page then shows
		// it as in progress.
		assertTrue(http(server.baseUrl() + "/appweb/mission/detail", "missionId=m1&merchantId=" + id + "&op=accept").contains("进行中"));
		web.findViewById(R.id.btn_back).performClick();
		assertTrue(web.isFinishing());
		// Robolectric does not deliver activity results by itself, so the web screen's result code
		// is handed to the mission screen here. That makes the list reload.
		shadowOf(task).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), null);
		waitFor("the mission taken", () -> row(list, 0).contains("任务\n简介"));

		// the reward of a done mission goes into the e-wallet and shows as income from missions
		list.performItemClick(null, 1, 0);
		WebMissionBrowserActivity web2 = next(task, WebMissionBrowserActivity.class);
		assertTrue(http(shadowOf((WebView) web2.findViewById(R.id.web_view)).getLastLoadedUrl(), null).contains("领取奖励"));
		// The claim goes straight to the page. The screen's list changes only after the result is
		// delivered below.
		http(server.baseUrl() + "/appweb/mission/detail", "missionId=m2&merchantId=" + id + "&op=claim");
		shadowOf(task).receiveResult(web2.getIntent(), shadowOf(web2).getResultCode(), null);
		waitFor("the reward taken", () -> row(list, 1).contains("已领\n奖励"));
		// The 1000 fen reward reaches the wallet and is shown on the income screen as 10.00 yuan.
		assertEquals(1000, server.state.wallets.get(id).getLongValue("bonus"));
		MyIncomeActivity again = start(MyIncomeActivity.class);
		waitFor("the mission income", () -> shown(again, R.id.taskIncome).equals("您已领取10.00元"));
	}

	private static JSONObject mission(String id, String name, long reward) {
		JSONObject m = new JSONObject(true);
		m.put("id", id);
		m.put("name", name);
		// Only 首笔交易 gets its own remark. The other missions reuse their name as the remark.
		m.put("remarks", name.equals("首笔交易") ? "完成一笔刷卡交易" : name);
		m.put("reward", reward);
		return m;
	}

	/** GETs (form null) or POSTs a form to the URL, as the web view would; the page. */
	private static String http(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			// Turning on output makes the connection send a POST carrying the form.
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Reading the input stream sends the request and returns the page as UTF-8 text.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void listsPageThroughWhatTheServerHolds() {
		JSONObject me = user("15825000501", "王五", null, OLD);
		me.put("organId", "25000501");
		// Each of the 25 friends gets one income row, one friend of its own and one e-coin record,
		// so every paged list holds 25 entries.
		for (int i = 0; i < 25; i++) {
			JSONObject f = user(String.format("158250006%02d", i), "友" + i, me, LAST_MONTH);
			// The last friend stays outside the organ, so the organ ranking holds the merchant and
			// 24 friends, 25 in all.
			if (i < 24)
				f.put("organId", "25000501");
			income(me, f, TODAY, "交易分润", "1.00");
			user(String.format("158250007%02d", i), "友友" + i, f, LAST_MONTH);
			bonus(me, 100 + i);
		}
		login("15825000501", PWD);
		// header + rows
		MyIncome_PerformanceActivity perf = start(MyIncome_PerformanceActivity.class);
		pages(perf, "myTermDirectMemberInfo", 1);
		perf.findViewById(R.id.layout_tab1).performClick();
		pages(next(perf, MyIncome_DetailActivity.class), "incomeDetail", 1);
		pages(start(MyTeamActivity.class), "myTermDirectMemberInfo", 1);
		// the merchant and 24 friends of the organ are ranked; the first three sit in the header
		pages(start(RankingListActivity.class), "ranking", -2);
		RedPackgetDetailActivity red = start(RedPackgetDetailActivity.class);
		// Waits for the ranking request before switching tabs, so that `pages` checks the e-coin
		// detail request.
		waitFor("the ranking", () -> server.last("getBonusRankingList") != null);
		red.findViewById(R.id.layout_tab2).performClick();
		pages(red, "getWalletBonusDetailList", 1);
	}

	/** The screen's list shows the first 20 rows, then, pulled up, the other 5. */
	private static void pages(Activity a, String cmd, int extra) {
		ListView list = a.findViewById(R.id.listview);
		// `extra` is how far the adapter count differs from the rows the server sent: +1 for a
		// list header, -2 for ranking.
		waitFor(cmd + " first page", () -> list.getAdapter().getCount() == 20 + extra);
		WalletJobTest.pullUp(a, list);
		waitFor(cmd + " second page", () -> list.getAdapter().getCount() == 25 + extra);
		// The second page asks the server to start at offset 20.
		assertEquals("20", server.last(cmd).get("start"));
	}

	// ---- mends ----

	@Test
	public void screensOpenedWithoutLoginCloseWithoutCrashing() {
		// Each of these screens finishes at once when started without a login.
		for (Class<? extends Activity> cls : List.of(MyIncome_PerformanceActivity.class, MyIncome_DetailActivity.class,
				MyTeamActivity.class, RankingListActivity.class, RedPackgetDetailActivity.class))
			assertTrue(cls.getSimpleName(), start(cls).isFinishing());
	}

	@Test
	public void refusedListsShowTheServersMessage() {
		user("15825000801", "王五", null, OLD);
		login("15825000801", PWD);
		// the merchant is gone from the server since the login
		server.state.users.remove("15825000801");
		for (Class<? extends Activity> cls : List.of(MyIncome_PerformanceActivity.class, MyTeamActivity.class,
				RankingListActivity.class, RedPackgetDetailActivity.class, CastTaskActivity.class)) {
			// Clears the previous screen's dialog, so the wait can only match this screen's
			// refusal.
			ShadowDialog.reset();
			start(cls);
			waitFor(cls.getSimpleName() + " refusal", () -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().isShowing() && text(ShadowDialog.getLatestDialog()).contains("商户不存在"));
		}
	}

	@Test
	public void incomeWithNoReplyClosesItsProgressDialog() throws Exception {
		user("15825000901", "王五", null, OLD);
		login("15825000901", PWD);
		// the server cannot be reached
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		// Points the app's configured host at that port, and `loadConfig` below reads the file
		// back.
		try (FileOutputStream out = new FileOutputStream(AppInitializer.getConfigFilePath(app))) {
			out.write(("<config><configVersion>1.0</configVersion><server><host>127.0.0.1:" + port
					+ "</host></server></config>").getBytes(StandardCharsets.UTF_8));
		}
		app.loadConfig();
		MyIncomeActivity income = start(MyIncomeActivity.class);
		// The progress dialog must exist and be dismissed after the failed request. The total
		// stays empty.
		waitFor("the dialog closed", () -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", shown(income, R.id.totalIncome));
	}

}
