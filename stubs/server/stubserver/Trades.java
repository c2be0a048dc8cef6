/*
 * Stand-in backend: quick pay's credit cards (/posp/quickpay) and the trade lists (/posp/webapp). A merchant's credit
 * cards live in State.creditCards; the stand-in has no bank to check a card's holder details with, so a card added
 * waits unverified (status "1") until its holder's photo is sent for manual review ("2"), which an operator passes
 * ("0") or fails ("3") in the state. checkCreditCard answers with a top-level "status" as the app reads it: 0 verified,
 * 1 card number invalid (swipe again), 2 not added, 3 unverified, 4 under review, 5 review failed. The trade lists are
 * the ISO host's approved card sales (State.sales), not the financing top-ups: getTransDetail with the app's type and
 * time filters, getRevoke the ones still voidable (paid, on this reader, in its current batch; not quick pay, which the
 * trade detail never shows voided).
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Trades {
	private static final AtomicInteger SEQ = new AtomicInteger();
	/** TransFilterPopupWindow's trade types "1".."6" as the chType of the rows ("0" = all). */
	private static final String[] CH_TYPES = { null, "1", "0", "2", "3", "4", "5" };
	/** Its time ranges "0".."3" in minutes: an hour, a day, a week, a month. */
	private static final long[] MINUTES = { 60, 24 * 60, 7 * 24 * 60, 30 * 24 * 60 };

	static void register(Backend b) {
		State s = b.state;
		b.on("quickpay", "applyQuickPay", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null || !"4".equals(u.getString("merchantStatus")))
				return Backend.fail("商户尚未审核通过，不能开通极速收款");
			u.put("isOpenQuickPay", "1");
			return Backend.ok(null).fluentPut("message", "极速收款开通成功");
		});

		b.on("quickpay", "checkCreditCard", r -> {
			JSONObject c = card(s, r.get("merchantId"), r.get("acctNo"));
			String st = c == null ? null : c.getString("status");
			String[] a = !Merchants.luhn(r.get("acctNo")) ? new String[] { "1", "卡号有误" }
					: c == null ? new String[] { "2", "该信用卡尚未认证，请先添加" }
					: "0".equals(st) ? new String[] { "0", "信用卡已认证" }
					: "2".equals(st) ? new String[] { "4", "该信用卡正在审核中" }
					: "3".equals(st) ? new String[] { "5", "该信用卡审核未通过，请重新上传资料" }
					: new String[] { "3", "该信用卡未认证，请上传资料人工审核" };
			JSONObject o = "0".equals(st) ? Backend.ok(null) : Backend.fail(a[1]);
			return o.fluentPut("message", a[1]).fluentPut("status", Integer.valueOf(a[0]));
		});

		b.on("quickpay", "getCreditCardList", r -> {
			List<JSONObject> cards = cards(s, r.get("merchantId"));
			r.fields.put("start", "0"); // the list comes whole
			r.fields.put("limit", "" + cards.size());
			return Financing.page(r, new ArrayList<>(cards));
		});

		b.on("quickpay", "addCreditCard", r -> {
			if (Wallet.user(s, r.get("merchantId")) == null)
				return Backend.fail("商户不存在");
			if (!Merchants.luhn(r.get("acctNo")))
				return Backend.fail("信用卡号有误");
			if (!r.get("tel").matches("1\\d{10}"))
				return Backend.fail("预留手机号有误");
			if (!r.get("identityId").matches("\\d{17}[0-9Xx]|\\d{15}"))
				return Backend.fail("身份证号有误");
			if (card(s, r.get("merchantId"), r.get("acctNo")) != null)
				return Backend.fail("该信用卡已添加");
			JSONObject c = new JSONObject(true);
			c.put("id", "CC" + SEQ.incrementAndGet());
			c.put("status", "1");
			for (String k : new String[] { "acctNo", "acctName", "identityId", "tel" })
				c.put(k, r.get(k));
			c.put("cardType", "信用卡");
			cards(s, r.get("merchantId")).add(0, c);
			return Backend.ok(null).fluentPut("message", "添加成功，请上传资料人工审核");
		});

		b.on("quickpay", "delCreditCard", r -> {
			JSONObject c = Financing.find(cards(s, r.get("merchantId")), r.get("id"));
			if (c == null)
				return Backend.fail("信用卡不存在");
			cards(s, r.get("merchantId")).remove(c);
			return Backend.ok(null);
		});

		// the holder's ID card and credit card in one photo (file identityAndCardPic) for review by an operator
		b.on("quickpay", "manualAudit", r -> {
			JSONObject c = card(s, r.get("merchantId"), r.get("acctNo"));
			if (c == null || !("1".equals(c.getString("status")) || "3".equals(c.getString("status"))))
				return Backend.fail(c == null ? "信用卡不存在" : "该信用卡无需审核");
			byte[] photo = r.files.get("identityAndCardPic");
			if (photo == null || photo.length == 0)
				return Backend.fail("请上传证件照片");
			String name = c.getString("id") + "-identityAndCardPic-" + SEQ.incrementAndGet() + ".jpg";
			b.files.put(name, photo);
			c.put("photo", b.baseUrl() + "/files/" + name);
			c.put("status", "2");
			return Backend.ok(null);
		});

		b.on("webapp", "getTransDetail", r -> {
			String t = r.get("transType"), time = r.get("timeType");
			String chType = t == null ? null : CH_TYPES[Integer.parseInt(t)];
			LocalDateTime since = LocalDateTime.now().minusMinutes(MINUTES[time == null ? 3 : Integer.parseInt(time)]);
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject x : sales(s, r.get("merchantNo")))
				if ((chType == null || chType.equals(chType(x)))
						&& !LocalDateTime.parse(x.getString("dateTime"), Financing.DATE).isBefore(since))
					rows.add(row(s, x));
			return Financing.page(r, rows);
		});

		b.on("webapp", "getRevoke", r -> {
			JSONObject reader = s.readers.get(r.get("sn"));
			List<JSONObject> rows = new ArrayList<>();
			for (JSONObject x : sales(s, r.get("merchantNo")))
				if (reader != null && x.getString("serialNo").equals(r.get("sn")) && "1".equals(x.getString("status"))
						&& x.getString("batchNo").equals(reader.getString("batchNo")) && !"3".equals(chType(x)))
					rows.add(row(s, x));
			return Financing.page(r, rows);
		});
	}

	private static List<JSONObject> cards(State s, String merchantId) {
		return Wallet.list(s.creditCards, merchantId);
	}

	private static JSONObject card(State s, String merchantId, String acctNo) {
		for (JSONObject c : cards(s, merchantId))
			if (c.getString("acctNo").equals(acctNo))
				return c;
		return null;
	}

	/** The merchant's card sales, newest first, without its financing top-ups (scene "3"). */
	private static List<JSONObject> sales(State s, String merchantId) {
		List<JSONObject> list = new ArrayList<>();
		synchronized (s.sales) {
			for (JSONObject x : s.sales)
				if (merchantId != null && merchantId.equals(x.getString("merchantId")) && !"3".equals(x.getString("scene")))
					list.add(0, x);
		}
		return list;
	}

	/** Quick pay (scene "2") is chType "3", the multi-rate sales (scene "0"/"1") "4", a plain POS sale "0". */
	private static String chType(JSONObject sale) {
		String scene = sale.getString("scene");
		return "2".equals(scene) ? "3" : "0".equals(scene) || "1".equals(scene) ? "4" : "0";
	}

	/** A sale as the app's TransDetail: amount in fen, the sale's appFlowNo as its id (the voucher's). */
	private static JSONObject row(State s, JSONObject x) {
		JSONObject u = Wallet.user(s, x.getString("merchantId"));
		JSONObject d = new JSONObject(true);
		d.put("id", x.getString("appFlowNo"));
		for (String k : new String[] { "appFlowNo", "batchNo", "cardNo", "refNo", "status", "traceNo", "merchantId" })
			d.put(k, x.getString(k));
		d.put("chType", chType(x));
		d.put("merchantName", u == null ? null : u.getString("merchantName"));
		d.put("terminalId", x.getString("chTerminalId"));
		d.put("transDate", x.getString("dateTime"));
		d.put("txAmt", x.getString("amount"));
		return d;
	}
}
