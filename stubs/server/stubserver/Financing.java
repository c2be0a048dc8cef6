/*
 * Stand-in backend: the financing cmds of /posp/financing. Projects live in State.projects (FinancingProject fields,
 * amounts in fen; projectStatus 0 not open, 1 raising, 2 running, 3 settling, 4 ended and redeemable). Accounts live
 * in State.financing by merchant number: balance and frozenAmount in fen, and the records "purchases" (id, projectId,
 * purchaseAmount, createDate, status 0 held / 1 redeemed), "incomes" (amount, incomeType 0 recharge / 1 redeem,
 * createDate) and "withdraws" (amount, createDate), newest first. A purchase moves money from the balance into the
 * project; an ended project earns amount * rate% * cycleTime / 365 and a redeem pays both back; a card recharge
 * (the ISO host, field 48 "3") comes in through recharge(...).
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class Financing {
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static void register(Backend b) {
		State s = b.state;
		if (s.projects.isEmpty()) {
			s.projects.add(project("1001", "稳盈30天", 30, "6.5", "1", 100000, 5000000, 10000, 100000000, 25000000));
			s.projects.add(project("1002", "季季丰90天", 90, "7.2", "1", 500000, 10000000, 100000, 500000000, 0));
		}

		b.on("financing", "getProject", r -> page(r, s.projects));

		b.on("financing", "getWallet", r -> {
			JSONObject a = account(s, r.get("merchantId"));
			if (a == null)
				return Backend.fail("商户不存在");
			long balance = a.getLongValue("balance"), frozen = a.getLongValue("frozenAmount"), held = 0, profit = 0;
			for (Object o : a.getJSONArray("purchases")) {
				JSONObject p = (JSONObject) o;
				if ("0".equals(p.getString("status")))
					held += p.getLongValue("purchaseAmount");
				profit += profit(s, p);
			}
			JSONObject w = new JSONObject(true);
			w.put("balance", "" + balance);
			w.put("frozenAmount", "" + frozen);
			w.put("withdrawAmount", "" + (balance - frozen));
			w.put("totalPurchaseAmount", "" + held);
			w.put("totalAmount", "" + (balance + held));
			w.put("profit", "" + profit);
			return Backend.ok(w);
		});

		b.on("financing", "purchase", r -> {
			JSONObject a = account(s, r.get("merchantId")), pr = find(s.projects, r.get("projectId"));
			long amount = Long.parseLong(r.get("amount"));
			if (a == null || pr == null)
				return Backend.fail(a == null ? "商户不存在" : "项目不存在");
			synchronized (a) {
				if (!"1".equals(pr.getString("projectStatus")))
					return Backend.fail("项目不在认购期");
				if (amount < pr.getLongValue("minPurchaseAmount") || amount > pr.getLongValue("maxPurchaseAmount")
						|| amount % pr.getLongValue("increasingAmount") != 0)
					return Backend.fail("认购金额不符合项目要求");
				if (pr.getLongValue("totalPurchaseAmount") + amount > pr.getLongValue("cappedAmount"))
					return Backend.fail("项目剩余额度不足");
				if (amount > a.getLongValue("balance"))
					return Backend.fail("余额不足，请先充值");
				a.put("balance", a.getLongValue("balance") - amount);
				pr.put("totalPurchaseAmount", "" + (pr.getLongValue("totalPurchaseAmount") + amount));
				JSONObject p = new JSONObject(true);
				p.put("id", "P" + System.nanoTime());
				p.put("projectId", pr.getString("id"));
				p.put("purchaseAmount", "" + amount);
				p.put("createDate", now());
				p.put("status", "0");
				a.getJSONArray("purchases").add(0, p);
			}
			return Backend.ok(null);
		});

		b.on("financing", "redeem", r -> {
			JSONObject a = account(s, r.get("merchantId"));
			if (a == null)
				return Backend.fail("商户不存在");
			synchronized (a) {
				JSONObject p = find(a.getJSONArray("purchases"), r.get("purchaseId"));
				if (p == null || !p.getString("projectId").equals(r.get("projectId")))
					return Backend.fail("认购记录不存在");
				if (!"4".equals(find(s.projects, p.getString("projectId")).getString("projectStatus")) || !"0".equals(p.getString("status")))
					return Backend.fail("该项目当前不可赎回");
				long back = p.getLongValue("purchaseAmount") + profit(s, p);
				p.put("status", "1");
				a.put("balance", a.getLongValue("balance") + back);
				a.getJSONArray("incomes").add(0, record(back, "1"));
			}
			return Backend.ok(null);
		});

		b.on("financing", "withdraw", r -> {
			JSONObject a = account(s, r.get("merchantId"));
			long amount = Long.parseLong(r.get("amount"));
			if (a == null)
				return Backend.fail("商户不存在");
			synchronized (a) {
				if (amount <= 0 || amount > a.getLongValue("balance") - a.getLongValue("frozenAmount"))
					return Backend.fail("可提现余额不足");
				a.put("balance", a.getLongValue("balance") - amount);
				a.getJSONArray("withdraws").add(0, record(amount, null));
			}
			return Backend.ok(null);
		});

		// my projects: the project's fields with the purchase's over them (id is the purchase's)
		b.on("financing", "getMyProject", r -> rows(s, r, p -> {
			JSONObject pr = find(s.projects, p.getString("projectId")), row = new JSONObject(true);
			row.putAll(pr);
			row.putAll(p);
			row.put("projectName", pr.getString("name"));
			row.put("profit", "" + profit(s, p));
			row.put("remainingDay", "" + Math.max(0, ChronoUnit.DAYS.between(LocalDateTime.now(),
					LocalDateTime.parse(pr.getString("endDate"), DATE))));
			return row;
		}, "purchases", false));

		b.on("financing", "getPurchaseDetail", r -> rows(s, r, p -> detail(s, p, p.getString("createDate"), null), "purchases", false));

		b.on("financing", "getProfitDetail", r -> rows(s, r, p -> detail(s, p,
				find(s.projects, p.getString("projectId")).getString("endDate"), "" + profit(s, p)), "purchases", true));

		b.on("financing", "getIncomeDetail", r -> rows(s, r, Function.identity(), "incomes", false));

		b.on("financing", "getWithdrawDetail", r -> rows(s, r, Function.identity(), "withdraws", false));
	}

	/** A card recharge of the merchant's financing account (amount in fen), as the ISO host takes it. */
	public static void recharge(State s, String merchantId, long amount) {
		JSONObject a = account(s, merchantId);
		if (a == null)
			return;
		synchronized (a) {
			a.put("balance", a.getLongValue("balance") + amount);
			a.getJSONArray("incomes").add(0, record(amount, "0"));
		}
	}

	/** A project open for purchase: buying from 5 days ago to 5 days ahead, earning for cycleTime days after. */
	public static JSONObject project(String id, String name, int cycleTime, String rate, String projectStatus, long min,
			long max, long step, long capped, long total) {
		LocalDateTime now = LocalDateTime.now().withNano(0);
		JSONObject p = new JSONObject(true);
		p.put("id", id);
		p.put("name", name);
		p.put("cycleTime", "" + cycleTime);
		p.put("rate", rate);
		p.put("issuer", "深圳前海理财服务有限公司");
		p.put("profitType", "0");
		p.put("riskLevel", "1");
		p.put("breakEven", "0");
		p.put("isRecommend", "1");
		p.put("minPurchaseAmount", "" + min);
		p.put("maxPurchaseAmount", "" + max);
		p.put("increasingAmount", "" + step);
		p.put("cappedAmount", "" + capped);
		p.put("totalPurchaseAmount", "" + total);
		p.put("buyStartDate", DATE.format(now.minusDays(5)));
		p.put("buyEndDate", DATE.format(now.plusDays(5)));
		p.put("startDate", DATE.format(now.plusDays(6)));
		p.put("endDate", DATE.format(now.plusDays(6 + cycleTime)));
		p.put("canRedeemDate", DATE.format(now.plusDays(7 + cycleTime)));
		p.put("projectStatus", projectStatus);
		return p;
	}

	/** The account of a registered merchant (made on first use), or null for an unknown merchant number. */
	static JSONObject account(State s, String merchantId) {
		if (merchantId == null || s.users.values().stream().noneMatch(u -> merchantId.equals(u.getString("merchantId"))))
			return null;
		return s.financing.computeIfAbsent(merchantId, k -> {
			JSONObject a = new JSONObject(true);
			a.put("balance", 0L);
			a.put("frozenAmount", 0L);
			a.put("purchases", new JSONArray());
			a.put("incomes", new JSONArray());
			a.put("withdraws", new JSONArray());
			return a;
		});
	}

	/** What a purchase has earned: its share of an ended (settling or redeemable) project's rate over the cycle. */
	static long profit(State s, JSONObject p) {
		JSONObject pr = find(s.projects, p.getString("projectId"));
		if (pr == null || pr.getIntValue("projectStatus") < 3)
			return 0;
		return new java.math.BigDecimal(p.getString("purchaseAmount")).multiply(new java.math.BigDecimal(pr.getString("rate")))
				.multiply(new java.math.BigDecimal(pr.getString("cycleTime"))).divide(new java.math.BigDecimal(36500), 0,
						java.math.RoundingMode.DOWN).longValue();
	}

	static JSONObject detail(State s, JSONObject p, String date, String amount) {
		JSONObject pr = find(s.projects, p.getString("projectId")), d = new JSONObject(true);
		d.put("projectName", pr.getString("name"));
		d.put("rate", pr.getString("rate"));
		d.put("purchaseAmount", p.getString("purchaseAmount"));
		d.put("amount", amount);
		d.put("createDate", date);
		return d;
	}

	static JSONObject record(long amount, String incomeType) {
		JSONObject d = new JSONObject(true);
		d.put("amount", "" + amount);
		if (incomeType != null)
			d.put("incomeType", incomeType);
		d.put("createDate", now());
		return d;
	}

	/** A page of the merchant's records of one kind, each shown through f (profits: only those that earned). */
	static JSONObject rows(State s, Backend.Request r, Function<JSONObject, JSONObject> f, String kind, boolean earned) {
		JSONObject a = account(s, r.get("merchantId"));
		if (a == null)
			return Backend.fail("商户不存在");
		synchronized (a) {
			return page(r, a.getJSONArray(kind).stream().map(o -> (JSONObject) o)
					.filter(p -> !earned || profit(s, p) > 0).map(f).collect(Collectors.toList()));
		}
	}

	static JSONObject page(Backend.Request r, List<JSONObject> all) {
		int start = Integer.parseInt(r.get("start")), limit = Integer.parseInt(r.get("limit"));
		JSONObject d = new JSONObject(true);
		d.put("start", start);
		d.put("limit", limit);
		d.put("totalProperty", all.size());
		d.put("root", all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size())));
		return Backend.ok(d);
	}

	static JSONObject find(List<?> list, String id) {
		for (Object o : list)
			if (((JSONObject) o).getString("id").equals(id))
				return (JSONObject) o;
		return null;
	}

	static String now() {
		return DATE.format(LocalDateTime.now());
	}
}
