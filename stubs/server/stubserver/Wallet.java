/* Stand-in backend: wallet, withdrawals, e-coin/points/wallet records, D+0 apply and D+1 of /posp/webapp and /posp/t0. */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

class Wallet {
	private static final AtomicInteger batch = new AtomicInteger();
	private static final String NO_WALLET = "商户尚未审核通过，暂无钱包";

	static void register(Backend b) {
		State s = b.state;
		// amounts in fen as integer strings; integral is read with getInt
		b.on("webapp", "getWallet", r -> {
			JSONObject w = wallet(s, r.get("merchantId"));
			if (w == null)
				return Backend.fail(NO_WALLET);
			JSONObject d = new JSONObject(true);
			d.put("balance", String.valueOf(w.getLongValue("onlineBalance") + w.getLongValue("bonus")));
			for (String k : new String[] { "onlineBalance", "bonus", "interest" })
				d.put(k, String.valueOf(w.getLongValue(k)));
			d.put("integral", w.getIntValue("integral"));
			return Backend.ok(d);
		});
		// the D+0 (POS) amount comes back in "message", in yuan
		b.on("t0", "queryMerchantAmount", r -> {
			JSONObject w = wallet(s, r.get("merchantId"));
			if (w == null)
				return Backend.fail(NO_WALLET);
			JSONObject o = Backend.ok(null);
			o.put("message", yuan(w.getLongValue("posAmount")));
			return o;
		});
		// type 0 online balance, 1 POS (D+0) amount, 2 e-wallet (bonus); amount in yuan; message = batch number
		b.on("t0", "withdraw", r -> {
			String merchantId = r.get("merchantId");
			String key = new String[] { "onlineBalance", "posAmount", "bonus" }[Integer.parseInt(r.get("type"))];
			long fen = Math.round(Double.parseDouble(r.get("amount")) * 100);
			JSONObject w = wallet(s, merchantId);
			if (w == null)
				return Backend.fail(NO_WALLET);
			synchronized (w) {
				if (fen <= 0 || fen > w.getLongValue(key))
					return Backend.fail("可提现金额不足");
				w.put(key, w.getLongValue(key) - fen);
			}
			if (key.equals("onlineBalance"))
				add(s.walletDetails, merchantId, "amount", fen, "2", "提现");
			else if (key.equals("bonus"))
				add(s.bonusDetails, merchantId, "bonus", fen, "1", "E钱包提现");
			JSONObject o = Backend.ok(null);
			o.put("message", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + batch.incrementAndGet());
			return o;
		});
		b.on("webapp", "getWalletBonusDetailList", r -> page(s, r, list(s.bonusDetails, r.get("merchantId"))));
		b.on("webapp", "getIntegralDetailList", r -> page(s, r, list(s.integralDetails, r.get("merchantId"))));
		// detailType 0 all, 1 income, 2 expend; timeType 0 hour, 1 day, 2 week, 3 month
		b.on("webapp", "getWalletOlDetailList", r -> {
			String type = r.fields.getOrDefault("detailType", "0");
			long[] spans = { 3600_000L, 86400_000L, 7 * 86400_000L, 30 * 86400_000L };
			String from = date(System.currentTimeMillis() - spans[Integer.parseInt(r.fields.getOrDefault("timeType", "3"))]);
			List<JSONObject> out = new ArrayList<>();
			for (JSONObject d : list(s.walletDetails, r.get("merchantId")))
				if ((type.equals("0") || type.equals(d.getString("detailType"))) && d.getString("createDate").compareTo(from) >= 0)
					out.add(d);
			return page(s, r, out);
		});
		// the hand-held ID photo is kept under /files; the D+0 status turns to "2" (under review)
		b.on("t0", "applyT0", r -> {
			byte[] photo = r.files.get("handheldIdPic");
			JSONObject u = user(s, r.get("merchantId"));
			if (photo == null || photo.length == 0)
				return Backend.fail("请上传手持身份证照片");
			if (u == null)
				return Backend.fail("商户不存在");
			b.files.put("t0-" + r.get("merchantId") + ".jpg", photo);
			u.put("merchantT0Status", "2");
			u.put("t0RefuseReason", "");
			return Backend.ok(null);
		});
		b.on("webapp", "openD1", r -> {
			JSONObject u = user(s, r.get("merchantId"));
			if (u == null)
				return Backend.fail("商户不存在");
			if ("1".equals(u.getString("d1Status")))
				return Backend.fail("您的D+1服务已开通");
			u.put("d1Status", "1");
			JSONObject o = Backend.ok(null);
			o.put("message", "开通D+1服务成功");
			return o;
		});
	}

	/** The wallet of an approved merchant (status "4"), created empty on first use; null for any other. */
	static JSONObject wallet(State s, String merchantId) {
		JSONObject u = user(s, merchantId);
		if (u == null || !"4".equals(u.getString("merchantStatus")))
			return null;
		return s.wallets.computeIfAbsent(merchantId, k -> new JSONObject());
	}

	static List<JSONObject> list(Map<String, List<JSONObject>> m, String merchantId) {
		return m.computeIfAbsent(merchantId, k -> new CopyOnWriteArrayList<>());
	}

	/** Adds a record (newest first): remarks, createDate, the amount under its key, detailType. */
	static void add(Map<String, List<JSONObject>> m, String merchantId, String amountKey, long amount, String detailType,
			String remarks) {
		JSONObject d = new JSONObject(true);
		d.put("remarks", remarks);
		d.put("createDate", date(System.currentTimeMillis()));
		d.put(amountKey, String.valueOf(amount));
		d.put("detailType", detailType);
		list(m, merchantId).add(0, d);
	}

	static JSONObject user(State s, String merchantId) {
		for (JSONObject u : s.users.values())
			if (merchantId != null && merchantId.equals(u.getString("merchantId")))
				return u;
		return null;
	}

	/** One page of the merchant's rows: {start, limit, totalProperty, root}. */
	static JSONObject page(State s, Backend.Request r, List<JSONObject> all) {
		if (wallet(s, r.get("merchantId")) == null)
			return Backend.fail(NO_WALLET);
		int start = Integer.parseInt(r.get("start")), limit = Integer.parseInt(r.get("limit"));
		JSONObject d = new JSONObject(true);
		d.put("start", start);
		d.put("limit", limit);
		d.put("totalProperty", all.size());
		d.put("root", new ArrayList<>(all.subList(Math.min(start, all.size()), Math.min(start + limit, all.size()))));
		return Backend.ok(d);
	}

	static String yuan(long fen) {
		return String.format("%d.%02d", fen / 100, fen % 100);
	}

	static String date(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}
}
