/*
 * Stand-in backend: income, team, rankings and missions. /posp/invite: myIncome, myAchievement, myTermInfo,
 * myTermDirectMemberInfo, incomeDetail, ranking; /posp/webapp: getBonusRankingList; /posp/mission: getMission; the
 * mission banner (MainScreen) and the mission page /appweb/mission/detail, whose form takes an open mission ("1" to
 * "2") or the reward of a done one ("3" to "4"; the reward goes into the e-wallet). A team is the users'
 * "inviterMerchantId" links (level one invited by the merchant, two by those, three by those) with their "regDate";
 * income is the merchant's rows in State.incomes (yuan); trading volume is the members' approved sales at the ISO
 * host (State.sales, fen).
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToLongFunction;

class Income {
	private static final String NO_MERCHANT = "商户不存在", ALL = "全部好友";
	/** Whole days, inclusive: from the first to the last day, as yyyy-MM-dd. */
	private static final String[] EVER = { "0000-00-00", "9999-99-99" };

	static void register(Backend b) {
		State s = b.state;
		b.on("invite", "myIncome", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null)
				return Backend.fail(NO_MERCHANT);
			String id = u.getString("merchantId");
			String[] month = month(YearMonth.now());
			long task = 0;
			for (JSONObject m : s.missions)
				if ("4".equals(status(s, id, m)))
					task += m.getLongValue("reward");
			JSONObject d = new JSONObject(true);
			d.put("totalIncome", sum(incomes(s, id, null, EVER)));
			d.put("monthIncome", sum(incomes(s, id, null, month)));
			d.put("monthPopularity", joined(members(s, id), month));
			d.put("taskIncome", Wallet.yuan(task));
			d.put("loanLimit", Objects.toString(u.getString("loanLimit"), "0.00"));
			return Backend.ok(d);
		});

		b.on("invite", "myAchievement", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null)
				return Backend.fail(NO_MERCHANT);
			String id = u.getString("merchantId");
			String[] today = { LocalDate.now().toString(), LocalDate.now().toString() };
			JSONObject w = Wallet.wallet(s, id);
			JSONObject d = new JSONObject(true);
			d.put("totalIncome", sum(incomes(s, id, null, EVER)));
			d.put("todayIncome", sum(incomes(s, id, null, today)));
			d.put("todayTradingVolume", Wallet.yuan(sales(s, members(s, id), today)[1]));
			d.put("balanceBonus", Wallet.yuan(w == null ? 0 : w.getLongValue("bonus")));
			return Backend.ok(d);
		});

		b.on("invite", "myTermInfo", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null)
				return Backend.fail(NO_MERCHANT);
			int[] n = levels(s, u);
			JSONObject d = new JSONObject(true);
			d.put("merchantId", u.getString("merchantId"));
			d.put("memberName", name(u));
			d.put("tel", u.getString("tel"));
			d.put("levelOneMemberNum", n[0]);
			d.put("levelTwoMemberNum", n[1]);
			d.put("levelThreeMemberNum", n[2]);
			return Backend.ok(d);
		});

		// the direct friends, newest first; showType "2" (the team screen) reads the counts, the others the sums
		b.on("invite", "myTermDirectMemberInfo", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null)
				return Backend.fail(NO_MERCHANT);
			List<JSONObject> root = new ArrayList<>();
			for (JSONObject m : members(s, u.getString("merchantId"))) {
				int[] n = levels(s, m);
				JSONObject o = new JSONObject(true);
				o.put("merchantId", m.getString("merchantId"));
				o.put("memberName", name(m));
				o.put("levelTwoMemberNum", n[0]);
				o.put("levelThreeMemberNum", n[1]);
				o.put("totalIncome", sum(incomes(s, u.getString("merchantId"), m.getString("merchantId"), EVER)));
				o.put("totalTradingVolume", Wallet.yuan(sales(s, List.of(m), EVER)[1]));
				root.add(o);
			}
			return Backend.ok(page(r, root, new JSONObject(true)));
		});

		// one friend's income (memberMerchantId), or all friends' (none, or the merchant's own), between two days
		b.on("invite", "incomeDetail", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null)
				return Backend.fail(NO_MERCHANT);
			String id = u.getString("merchantId"), memberId = r.get("memberMerchantId");
			boolean all = memberId == null || memberId.isEmpty() || memberId.equals(id);
			JSONObject m = all ? null : Wallet.user(s, memberId);
			if (!all && (m == null || !id.equals(m.getString("inviterMerchantId"))))
				return Backend.fail("好友不存在");
			String[] days = { day(r.get("startDate")), day(r.get("endDate")) };
			List<JSONObject> rows = incomes(s, id, all ? null : memberId, days);
			List<JSONObject> team = all ? members(s, id) : List.of(m);
			JSONObject d = new JSONObject(true);
			d.put("memberTel", all ? "" : m.getString("tel"));
			d.put("memberName", all ? ALL : name(m));
			d.put("tradeTimes", sales(s, team, days)[0]);
			d.put("invitationNumber", joined(members(s, all ? id : memberId), days));
			d.put("totalIncome", sum(rows));
			return Backend.ok(page(r, rows, d));
		});

		// friends who joined last month; rankingRange "1" among the merchants of the same organ, "2" nationwide
		b.on("invite", "ranking", r -> {
			JSONObject me = Wallet.user(s, r.get("merchantId"));
			if (me == null)
				return Backend.fail(NO_MERCHANT);
			String[] last = month(YearMonth.now().minusMonths(1));
			List<JSONObject> ranked = rank(s, u -> "2".equals(r.get("rankingRange"))
					|| Objects.equals(u.getString("organId"), me.getString("organId")) ? joined(members(s, u.getString("merchantId")), last) : -1);
			List<JSONObject> root = new ArrayList<>();
			JSONObject d = new JSONObject(true);
			for (JSONObject o : ranked) {
				if (o.getString("tel").equals(me.getString("tel"))) {
					d.put("myMemberCount", o.getString("count"));
					d.put("myMemberCountRanking", o.getString("rank"));
				}
				if (o.getLongValue("count") > 0)
					root.add(row(o, "memberCount", "memberCountRanking"));
			}
			return Backend.ok(page(r, root, d));
		});

		// e-coins received this month (fen), ranked; myTotalBonus is all the merchant has received
		b.on("webapp", "getBonusRankingList", r -> {
			JSONObject me = Wallet.user(s, r.get("merchantId"));
			if (me == null)
				return Backend.fail(NO_MERCHANT);
			List<JSONObject> ranked = rank(s, u -> received(s, u, month(YearMonth.now())));
			List<JSONObject> root = new ArrayList<>();
			JSONObject d = new JSONObject(true);
			for (JSONObject o : ranked) {
				if (o.getString("tel").equals(me.getString("tel"))) {
					d.put("myBonus", o.getString("count"));
					d.put("myRanking", o.getString("rank"));
				}
				if (o.getLongValue("count") > 0)
					root.add(row(o, "bonus", "id"));
			}
			d.put("myTotalBonus", String.valueOf(received(s, me, EVER)));
			return Backend.ok(page(r, root, d));
		});

		b.on("mission", "getMission", r -> {
			String id = r.get("merchantId");
			if (Wallet.user(s, id) == null)
				return Backend.fail(NO_MERCHANT);
			JSONArray data = new JSONArray();
			for (JSONObject m : s.missions) {
				JSONObject o = new JSONObject(true);
				for (String k : new String[] { "id", "name", "remarks" })
					o.put(k, m.getString(k));
				o.put("status", status(s, id, m));
				data.add(o);
			}
			return Backend.ok(data);
		});

		// the mission's page: its form (op accept / claim) takes the mission or its reward, then the page shows again
		b.page("/appweb/mission/detail", r -> {
			String id = r.get("merchantId"), op = r.get("op"), note = "";
			JSONObject m = null;
			for (JSONObject x : s.missions)
				if (x.getString("id").equals(r.get("missionId")))
					m = x;
			if (m == null || Wallet.user(s, id) == null)
				return html("<p>任务不存在</p>");
			Map<String, String> mine = s.missionStatus.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
			if ("accept".equals(op) && status(s, id, m).equals("1"))
				mine.put(m.getString("id"), "2");
			if ("claim".equals(op) && status(s, id, m).equals("3")) {
				JSONObject w = Wallet.wallet(s, id);
				if (w == null) {
					note = "<p>商户尚未审核通过，暂不能领取奖励</p>";
				} else {
					synchronized (w) {
						w.put("bonus", w.getLongValue("bonus") + m.getLongValue("reward"));
					}
					Wallet.add(s.bonusDetails, id, "bonus", m.getLongValue("reward"), "0", "任务奖励：" + m.getString("name"));
					mine.put(m.getString("id"), "4");
				}
			}
			String st = status(s, id, m);
			String form = !st.equals("1") && !st.equals("3") ? ""
					: "<form method=\"post\" action=\"/appweb/mission/detail\"><input type=\"hidden\" name=\"missionId\" value=\""
							+ m.getString("id") + "\"><input type=\"hidden\" name=\"merchantId\" value=\"" + id
							+ "\"><button name=\"op\" value=\"" + (st.equals("1") ? "accept\">领取任务" : "claim\">领取奖励") + "</button></form>";
			return html("<h3>" + m.getString("name") + "</h3><p>" + m.getString("remarks") + "</p><p>奖励"
					+ Wallet.yuan(m.getLongValue("reward")) + "元</p><p>" + new String[] { "不可领取", "可领取", "进行中", "已完成", "已领奖励" }[Integer.parseInt(st)]
					+ "</p>" + note + form);
		});
	}

	/** The merchant's status of a mission; "1" (open) until it changes. */
	static String status(State s, String merchantId, JSONObject mission) {
		return s.missionStatus.getOrDefault(merchantId, Map.of()).getOrDefault(mission.getString("id"), "1");
	}

	/** The users the merchant invited, newest first. */
	static List<JSONObject> members(State s, String merchantId) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject u : s.users.values())
			if (merchantId != null && merchantId.equals(u.getString("inviterMerchantId")))
				out.add(u);
		out.sort(Comparator.comparing((JSONObject u) -> Objects.toString(u.getString("regDate"), "")).reversed());
		return out;
	}

	/** How many friends the user has at levels one, two and three. */
	static int[] levels(State s, JSONObject u) {
		int[] n = new int[3];
		List<JSONObject> level = members(s, u.getString("merchantId"));
		for (int i = 0; i < 3; i++) {
			n[i] = level.size();
			List<JSONObject> next = new ArrayList<>();
			for (JSONObject m : level)
				next.addAll(members(s, m.getString("merchantId")));
			level = next;
		}
		return n;
	}

	static String name(JSONObject u) {
		String n = u.getString("accName");
		return n == null || n.isEmpty() ? u.getString("tel") : n;
	}

	/** The first and last day of a month. */
	static String[] month(YearMonth m) {
		return new String[] { m.atDay(1).toString(), m.atEndOfMonth().toString() };
	}

	/** yyyyMMdd as yyyy-MM-dd. */
	static String day(String d) {
		return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8);
	}

	/** Whether a time (yyyy-MM-dd ...) falls on one of the days. */
	static boolean in(String time, String[] days) {
		return time != null && time.substring(0, 10).compareTo(days[0]) >= 0 && time.substring(0, 10).compareTo(days[1]) <= 0;
	}

	static int joined(List<JSONObject> users, String[] days) {
		int n = 0;
		for (JSONObject u : users)
			if (in(u.getString("regDate"), days))
				n++;
		return n;
	}

	/** The merchant's income rows on those days, of one friend or (null) of all. */
	static List<JSONObject> incomes(State s, String merchantId, String memberId, String[] days) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject o : s.incomes.getOrDefault(merchantId, List.of()))
			if (in(o.getString("createDate"), days) && (memberId == null || memberId.equals(o.getString("memberMerchantId"))))
				out.add(o);
		return out;
	}

	static String sum(List<JSONObject> rows) {
		BigDecimal t = new BigDecimal("0.00");
		for (JSONObject o : rows)
			t = t.add(new BigDecimal(o.getString("income")));
		return t.toPlainString();
	}

	/** The users' approved (not voided) sales on those days: {count, amount in fen}. */
	static long[] sales(State s, List<JSONObject> users, String[] days) {
		long[] t = new long[2];
		synchronized (s.sales) {
			for (JSONObject sale : s.sales)
				for (JSONObject u : users)
					if (u.getString("merchantId").equals(sale.getString("merchantId")) && "1".equals(sale.getString("status"))
							&& in(sale.getString("dateTime"), days)) {
						t[0]++;
						t[1] += sale.getLongValue("amount");
					}
		}
		return t;
	}

	/** E-coins (fen) the user received on those days: its bonus records of detailType "0" or none. */
	static long received(State s, JSONObject u, String[] days) {
		long t = 0;
		for (JSONObject o : s.bonusDetails.getOrDefault(u.getString("merchantId"), List.of()))
			if (in(o.getString("createDate"), days) && (o.getString("detailType") == null || "0".equals(o.getString("detailType"))))
				t += o.getLongValue("bonus");
		return t;
	}

	/** The approved merchants with their count (those counting -1 left out), most first: linkman, tel, count, rank. */
	static List<JSONObject> rank(State s, ToLongFunction<JSONObject> count) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject u : s.users.values()) {
			long n = "4".equals(u.getString("merchantStatus")) ? count.applyAsLong(u) : -1;
			if (n >= 0) {
				JSONObject o = new JSONObject(true);
				o.put("linkman", name(u));
				o.put("tel", u.getString("tel"));
				o.put("count", String.valueOf(n));
				out.add(o);
			}
		}
		out.sort(Comparator.comparingLong((JSONObject o) -> -o.getLongValue("count")).thenComparing(o -> o.getString("tel")));
		for (int i = 0; i < out.size(); i++)
			out.get(i).put("rank", String.valueOf(i + 1));
		return out;
	}

	/** A ranked merchant as a list row, its count and rank under the app's names. */
	static JSONObject row(JSONObject o, String countKey, String rankKey) {
		JSONObject r = new JSONObject(true);
		r.put("linkman", o.getString("linkman"));
		r.put("tel", o.getString("tel"));
		r.put(countKey, o.getString("count"));
		r.put(rankKey, o.getString("rank"));
		return r;
	}

	/** One page of rows into d: {start, limit, totalProperty, root}. */
	static JSONObject page(Backend.Request r, List<JSONObject> all, JSONObject d) {
		int start = Integer.parseInt(r.get("start")), limit = Integer.parseInt(r.get("limit"));
		d.put("start", start);
		d.put("limit", limit);
		d.put("totalProperty", all.size());
		d.put("root", new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()))));
		return d;
	}

	static JSONObject html(String body) {
		JSONObject o = new JSONObject();
		o.put("html", "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
		return o;
	}
}
