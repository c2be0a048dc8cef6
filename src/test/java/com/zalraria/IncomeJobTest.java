package com.zalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.ui.FriendHistoryListActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.MyIncomeActivity;
import com.zalraria.ui.MyIncome_DetailActivity;
import com.zalraria.ui.MyIncome_PerformanceActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J25 income, team, ranking, red packets and missions. */
public class IncomeJobTest extends JobTestBase {
	private static final String PWD = "abc12345";
	private static final String TODAY = LocalDate.now() + " 10:00:00", OLD = LocalDate.now().minusDays(40) + " 10:00:00";

	/** An approved merchant named name, invited by inviter (or none) on regDate; its fields. */
	private static JSONObject user(String tel, String name, JSONObject inviter, String regDate) {
		merchant(tel, PWD);
		JSONObject u = server.state.users.get(tel);
		u.put("accName", name);
		u.put("regDate", regDate);
		if (inviter != null)
			u.put("inviterMerchantId", inviter.getString("merchantId"));
		return u;
	}

	/** An income row of the merchant, earned through the member. */
	private static void income(JSONObject u, JSONObject member, String date, String source, String yuan) {
		JSONObject o = new JSONObject(true);
		o.put("createDate", date);
		o.put("memberMerchantId", member.getString("merchantId"));
		o.put("memberName", member.getString("accName"));
		o.put("incomeSource", source);
		o.put("sourceRemarks", source + "：" + member.getString("tel"));
		o.put("income", yuan);
		server.state.incomes.computeIfAbsent(u.getString("merchantId"), k -> new CopyOnWriteArrayList<>()).add(o);
	}

	private static View home(MainActivity main) {
		waitFor("the home tiles", () -> main.findViewById(R.id.layout_wdsy) != null);
		return main.findViewById(R.id.layout_wdsy).getRootView();
	}

	@Test
	public void incomeSummaryPerformanceAndDetailByDateAndFriend() {
		JSONObject me = user("15825000001", "王五", null, OLD);
		JSONObject li = user("15825000002", "李四", me, TODAY), zhao = user("15825000003", "赵六", me, OLD);
		user("15825000004", "孙七", li, TODAY);
		income(me, li, TODAY, "交易分润", "12.50");
		income(me, zhao, OLD, "邀请奖励", "20.00");
		income(me, li, OLD, "交易分润", "5.00");
		MainActivity main = login("15825000001", PWD);
		home(main).findViewById(R.id.layout_wdsy).performClick();
		MyIncomeActivity income = next(main, MyIncomeActivity.class);
		waitFor("the summary", () -> text(income).contains("37.50元"));
		System.out.println("INCOME\n" + text(income));

		income.findViewById(R.id.layout_wdsy).performClick();
		MyIncome_PerformanceActivity perf = next(income, MyIncome_PerformanceActivity.class);
		ListView list = perf.findViewById(R.id.listview);
		waitFor("the friends", () -> list.getAdapter().getCount() == 3);
		System.out.println("PERF\n" + text(perf));
		list.performItemClick(null, 1, 0);
		MyIncome_DetailActivity detail = next(perf, MyIncome_DetailActivity.class);
		ListView rows = detail.findViewById(R.id.listview);
		waitFor("today's income", () -> rows.getAdapter().getCount() == 2);
		System.out.println("DETAIL\n" + text(detail));
		detail.findViewById(R.id.layout_tab1).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate from = LocalDate.now().minusDays(60);
		picker.updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the older income", () -> rows.getAdapter().getCount() == 3);
		System.out.println("DETAIL2\n" + text(detail));
		detail.findViewById(R.id.searchfriendBtn).performClick();
		FriendHistoryListActivity search = next(detail, FriendHistoryListActivity.class);
		((TextView) search.findViewById(R.id.tab_bar_keyword_et)).setText("赵");
		ListView found = search.findViewById(R.id.search_result_lstview);
		waitFor("the friend", () -> found.getAdapter().getCount() == 1);
		found.performItemClick(null, 0, 0);
		MyIncome_DetailActivity zd = next(search, MyIncome_DetailActivity.class);
		waitFor("x", () -> server.last("incomeDetail") != null && zhao.getString("merchantId").equals(server.last("incomeDetail").get("memberMerchantId")));
		WalletJobTest.idle(500);
		System.out.println("DETAIL3\n" + text(zd));
	}

	@Test
	public void probeOthers() {
		JSONObject me = user("15825000011", "王五", null, OLD);
		me.put("organId", "25000001");
		JSONObject li = user("15825000012", "李四", me, LocalDate.now().minusMonths(1).withDayOfMonth(3) + " 10:00:00");
		user("15825000013", "孙七", li, TODAY);
		for (int i = 0; i < 5; i++) {
			JSONObject o = user("158250001" + (20 + i), "其他" + i, null, OLD);
			o.put("organId", "25000001");
			for (int j = 0; j <= i; j++)
				user("15825002" + i + "0" + j, "友" + i + j, o, LocalDate.now().minusMonths(1).withDayOfMonth(5) + " 10:00:00");
		}
		server.state.missions.add(JSONObject.parseObject("{\"id\":\"m1\",\"name\":\"首笔交易\",\"remarks\":\"完成一笔刷卡交易\",\"reward\":500}"));
		server.state.missions.add(JSONObject.parseObject("{\"id\":\"m2\",\"name\":\"邀请好友\",\"remarks\":\"邀请一位好友\",\"reward\":1000}"));
		server.state.missionStatus.put(me.getString("merchantId"), new java.util.concurrent.ConcurrentHashMap<>(java.util.Map.of("m2", "3")));
		server.state.missionBanners.add(JSONObject.parseObject("{\"id\":\"b1\",\"imageUrl\":\"" + server.baseUrl() + "/files/none.png\",\"readed\":\"true\"}"));
		MainActivity main = login("15825000011", PWD);
		home(main).findViewById(R.id.layout_wdtd).performClick();
		com.zalraria.ui.MyTeamActivity team = next(main, com.zalraria.ui.MyTeamActivity.class);
		WalletJobTest.idle(1500);
		System.out.println("TEAM\n" + text(team));
		home(main).findViewById(R.id.layout_phb).performClick();
		com.zalraria.ui.RankingListActivity rank = next(main, com.zalraria.ui.RankingListActivity.class);
		WalletJobTest.idle(1500);
		System.out.println("RANK\n" + text(rank));
		rank.findViewById(R.id.layout_tab2).performClick();
		WalletJobTest.idle(1500);
		System.out.println("RANK2\n" + text(rank));
		home(main).findViewById(R.id.layout_redranking).performClick();
		com.zalraria.ui.RedPackgetDetailActivity red = next(main, com.zalraria.ui.RedPackgetDetailActivity.class);
		WalletJobTest.idle(1500);
		System.out.println("RED\n" + text(red));
		red.findViewById(R.id.layout_tab2).performClick();
		WalletJobTest.idle(1500);
		System.out.println("RED2\n" + text(red));
		com.zalraria.ui.CastTaskActivity task = start(com.zalraria.ui.CastTaskActivity.class);
		WalletJobTest.idle(1500);
		System.out.println("TASK\n" + text(task));
		ListView l = task.findViewById(R.id.listview);
		l.performItemClick(null, 0, 0);
		com.zalraria.ui.WebMissionBrowserActivity web = next(task, com.zalraria.ui.WebMissionBrowserActivity.class);
		System.out.println("URL " + shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
		web.findViewById(R.id.btn_back).performClick();
		shadowOf(task).receiveResult(web.getIntent(), shadowOf(web).getResultCode(), null);
		WalletJobTest.idle(1500);
		System.out.println("TASK2\n" + text(task));
	}
}
