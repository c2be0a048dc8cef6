/*
 * Stand-in backend: the shop (/posp/shop), online card pay (/posp/online) and WeChat / Alipay QR pay (/posp/weixin,
 * /posp/alipay). Goods live in State.goods (ShopGoods fields, prices in yuan, bonus and freightBonus in e-coin fen as
 * the wallet keeps it; plus "images" for the goods banners and "detail" for its page), receiving addresses in
 * State.addresses by merchant number, orders in State.orders (ShopOrder fields, amounts in fen, newest first). An
 * order takes its goods' bonus + freightBonus from the wallet's e-coins and waits for payment of the rest by card:
 * payApply checks the buyer's signature and sends an SMS code (kept on the pay in State.onlinePays), authPay with
 * that code pays it (a shop order's payStatus turns "1"). weixinPay / alipayNativePay open a QR pay in
 * State.qrPays; once the payer pays (paid(...)), the result goes to the merchant's phone as a push message.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Shop {
	/** The key the app signs an online pay with (OnlinePayStep1Activity.ONLINE_BUYER_KEY). */
	static final String BUYER_KEY = "11111111111111111111111111111111";
	private static final AtomicInteger SEQ = new AtomicInteger();
	private static final SecureRandom RANDOM = new SecureRandom();

	static void register(Backend b) {
		State s = b.state;
		if (s.goods.isEmpty()) {
			s.goods.add(goods(b, "2001", "保温杯", "45", "60", "100", "20", "5"));
			s.goods.add(goods(b, "2002", "充电宝", "99", "129", "0", "0", "50"));
			s.shopBanners.add(b.baseUrl() + "/files/shop-banner-1.png");
		}

		b.on("shop", "getGoodsList", r -> Financing.page(r, views(s.goods)));
		// bannerType 0 the shop's, 1 the goods' own
		b.on("shop", "getBannerList", r -> {
			JSONObject g = Financing.find(s.goods, r.get("goodsId"));
			return Backend.ok(new JSONArray(new ArrayList<>("1".equals(r.get("bannerType"))
					? (g == null ? List.of() : g.getJSONArray("images")) : s.shopBanners)));
		});
		// the goods page that the detail screen's WebView loads
		b.on("shop", "getGoodsDetail", r -> {
			JSONObject g = Financing.find(s.goods, r.get("goodsId")), o = new JSONObject();
			o.put("html", "<html><body>" + (g == null ? "商品不存在" : g.getString("detail")) + "</body></html>");
			return o;
		});

		b.on("shop", "getAddressList", r -> {
			List<JSONObject> all = Wallet.list(s.addresses, r.get("merchantId"));
			JSONObject d = new JSONObject(true);
			d.put("start", 0);
			d.put("limit", all.size());
			d.put("totalProperty", all.size());
			d.put("root", new ArrayList<>(all));
			return Backend.ok(d);
		});
		b.on("shop", "getDefaultAddress", r -> {
			for (JSONObject a : Wallet.list(s.addresses, r.get("merchantId")))
				if ("1".equals(a.getString("isDefault")))
					return Backend.ok(a);
			return Backend.fail("请添加收货地址");
		});
		// the first address is the default
		b.on("shop", "addAddress", r -> {
			List<JSONObject> all = Wallet.list(s.addresses, r.get("merchantId"));
			JSONObject a = new JSONObject(true);
			a.put("id", "" + SEQ.incrementAndGet());
			a.put("isDefault", all.isEmpty() ? "1" : "0");
			all.add(fill(a, r));
			return Backend.ok(null);
		});
		b.on("shop", "editAddress", r -> {
			JSONObject a = Financing.find(Wallet.list(s.addresses, r.get("merchantId")), r.get("id"));
			if (a == null)
				return Backend.fail("地址不存在");
			fill(a, r);
			return Backend.ok(null);
		});
		b.on("shop", "deleteAddress", r -> {
			for (List<JSONObject> all : s.addresses.values())
				if (all.removeIf(a -> a.getString("id").equals(r.get("id"))))
					return Backend.ok(null);
			return Backend.fail("地址不存在");
		});
		b.on("shop", "setAddressDefault", r -> {
			List<JSONObject> all = Wallet.list(s.addresses, r.get("merchantId"));
			if (Financing.find(all, r.get("id")) == null)
				return Backend.fail("地址不存在");
			for (JSONObject a : all)
				a.put("isDefault", a.getString("id").equals(r.get("id")) ? "1" : "0");
			return Backend.ok(null);
		});

		b.on("shop", "applyOrder", r -> {
			String merchantId = r.get("merchantId");
			JSONObject g = Financing.find(s.goods, r.get("goodsId"));
			JSONObject a = Financing.find(Wallet.list(s.addresses, merchantId), r.get("addressId"));
			JSONObject w = Wallet.wallet(s, merchantId);
			int n = Integer.parseInt(r.get("goodsNumber"));
			if (g == null || a == null || w == null)
				return Backend.fail(g == null ? "商品不存在" : a == null ? "收货地址不存在" : "商户尚未审核通过");
			long bonus = g.getLongValue("bonus") + g.getLongValue("freightBonus");
			synchronized (s.goods) {
				if (n < 1 || n > g.getIntValue("inventory"))
					return Backend.fail("库存不足");
				if (bonus > w.getLongValue("bonus"))
					return Backend.fail("e币余额不足");
				g.put("inventory", "" + (g.getIntValue("inventory") - n));
				w.put("bonus", w.getLongValue("bonus") - bonus);
			}
			if (bonus > 0)
				Wallet.add(s.bonusDetails, merchantId, "bonus", bonus, "1", "商城兑换" + g.getString("name"));
			long price = fen(g.getString("actualPrice"));
			JSONObject o = new JSONObject(true);
			o.put("orderId", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + SEQ.incrementAndGet());
			o.put("merchantId", merchantId);
			o.put("goodsId", g.getString("id"));
			o.put("goodsName", g.getString("name"));
			o.put("goodsImageUrl", g.getString("imageUrl"));
			o.put("goodsNumber", "" + n);
			o.put("price", "" + price);
			o.put("totalPrice", "" + price * n);
			o.put("bonus", "" + bonus);
			o.put("payType", r.get("payType"));
			o.put("payStatus", "0");
			o.put("orderStatus", "0");
			o.put("sendStatus", "0");
			for (String k : new String[] { "linkman", "tel", "address", "postCode" })
				o.put(k, a.getString(k));
			o.put("createDate", now().replace(' ', 'T'));
			s.orders.add(0, o);
			JSONObject d = new JSONObject();
			d.put("orderId", o.getString("orderId"));
			return Backend.ok(d);
		});
		b.on("shop", "getOrderList", r -> {
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject o : s.orders)
				if (o.getString("merchantId").equals(r.get("merchantId")))
					mine.add(o);
			return Financing.page(r, mine);
		});
		// a cancelled order gives back its goods and e-coins
		b.on("shop", "cancelOrder", r -> {
			JSONObject o = order(s, r.get("orderId"));
			if (o == null || "1".equals(o.getString("orderStatus")) || "1".equals(o.getString("sendStatus")))
				return Backend.fail(o == null ? "订单不存在" : "1".equals(o.getString("orderStatus")) ? "订单已取消" : "订单已发货，不能取消");
			o.put("orderStatus", "1");
			JSONObject g = Financing.find(s.goods, o.getString("goodsId")), w = Wallet.wallet(s, o.getString("merchantId"));
			synchronized (s.goods) {
				g.put("inventory", "" + (g.getIntValue("inventory") + o.getIntValue("goodsNumber")));
				w.put("bonus", w.getLongValue("bonus") + o.getLongValue("bonus"));
			}
			if (o.getLongValue("bonus") > 0)
				Wallet.add(s.bonusDetails, o.getString("merchantId"), "bonus", o.getLongValue("bonus"), "0", "商城订单取消");
			return Backend.ok(null);
		});

		// type "0" sends buyer, bankCardNo, payerName, payerMobNo; other types merchantId, cardNo, owner, phone;
		// the reply's message is the pay's order id
		b.on("online", "payApply", r -> {
			String buyer = or(r.get("buyer"), r.get("merchantId")), card = or(r.get("bankCardNo"), r.get("cardNo"));
			String tel = or(r.get("payerMobNo"), r.get("phone")), amount = r.get("amount");
			if (!md5(buyer + amount + card + r.get("certNo") + tel + BUYER_KEY).equals(r.get("buyerSign")))
				return Backend.fail("签名错误");
			JSONObject order = null;
			if ("1".equals(r.get("orderType"))) {
				order = order(s, r.get("shopOrderId"));
				if (order == null || !order.getString("merchantId").equals(buyer))
					return Backend.fail("订单不存在");
				if ("1".equals(order.getString("orderStatus")) || "1".equals(order.getString("payStatus")))
					return Backend.fail("1".equals(order.getString("payStatus")) ? "订单已支付" : "订单已取消");
				if (fen(amount) != order.getLongValue("totalPrice"))
					return Backend.fail("支付金额与订单金额不符");
			}
			JSONObject p = new JSONObject(true);
			p.put("id", "OL" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + SEQ.incrementAndGet());
			p.put("merchantId", buyer);
			p.put("cardNo", card);
			p.put("amount", "" + fen(amount));
			p.put("tel", tel);
			p.put("orderType", r.get("orderType"));
			p.put("shopOrderId", order == null ? null : order.getString("orderId"));
			p.put("status", "0");
			p.put("verifyCode", String.format("%06d", RANDOM.nextInt(1000000)));
			s.onlinePays.add(0, p);
			JSONObject o = Backend.ok(null);
			o.put("message", p.getString("id"));
			return o;
		});
		b.on("online", "getCaptcha", r -> {
			JSONObject p = Financing.find(s.onlinePays, r.get("orderId"));
			if (p == null || !"0".equals(p.getString("status")))
				return Backend.fail("订单不存在");
			p.put("verifyCode", String.format("%06d", RANDOM.nextInt(1000000)));
			return Backend.ok(null);
		});
		b.on("online", "authPay", r -> {
			JSONObject p = Financing.find(s.onlinePays, r.get("orderId"));
			if (p == null || !"0".equals(p.getString("status")))
				return Backend.fail("订单不存在");
			if (!p.getString("verifyCode").equals(r.get("verifyCode")))
				return Backend.fail("验证码错误");
			p.put("status", "1");
			p.put("payDate", now());
			JSONObject order = order(s, p.getString("shopOrderId"));
			if (order != null) {
				order.put("payStatus", "1");
				order.put("payDate", now().replace(' ', 'T'));
			}
			return Backend.ok(null);
		});

		b.on("weixin", "weixinPay", r -> qrPay(b, r, "WEIXIN"));
		b.on("alipay", "alipayNativePay", r -> qrPay(b, r, "ALIPAY"));
	}

	/** A QR pay of the merchant: data {codeUrl, orderId}; the payer's app opens codeUrl. */
	static JSONObject qrPay(Backend b, Backend.Request r, String type) {
		if (Wallet.wallet(b.state, r.get("merchantId")) == null)
			return Backend.fail("商户尚未审核通过");
		JSONObject p = new JSONObject(true);
		p.put("id", type.charAt(0) + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + SEQ.incrementAndGet());
		p.put("merchantId", r.get("merchantId"));
		p.put("amount", "" + fen(r.get("amount")));
		p.put("payType", type);
		p.put("codeUrl", b.baseUrl() + "/appweb/qrpay/" + p.getString("id"));
		p.put("status", "0");
		b.state.qrPays.add(0, p);
		JSONObject d = new JSONObject(true);
		d.put("codeUrl", p.getString("codeUrl"));
		d.put("orderId", p.getString("id"));
		return Backend.ok(d);
	}

	/**
	 * The payer has paid the QR pay: it is marked paid, and the result message that the push service carries to
	 * the merchant's phone (CMD:WEIXINRESULT: / CMD:ALIPAYRESULT: and the JSON the receiver reads) is returned.
	 */
	public static String paid(State s, String orderId, String chOrderId) {
		JSONObject p = Financing.find(s.qrPays, orderId);
		p.put("status", "1");
		p.put("chOrderId", chOrderId);
		JSONObject m = new JSONObject(true);
		m.put("orderId", orderId);
		m.put("chOrderId", chOrderId);
		m.put("transTime", now());
		m.put("productName", "收款" + Wallet.yuan(p.getLongValue("amount")) + "元");
		m.put("payType", p.getString("payType").equals("WEIXIN") ? "微信支付" : "支付宝支付");
		return "CMD:" + p.getString("payType") + "RESULT:" + m.toJSONString();
	}

	private static JSONObject goods(Backend b, String id, String name, String price, String marketPrice, String bonus,
			String freightBonus, String inventory) {
		JSONObject g = new JSONObject(true);
		g.put("id", id);
		g.put("name", name);
		g.put("imageUrl", b.baseUrl() + "/files/goods-" + id + ".png");
		g.put("actualPrice", price);
		g.put("marketPrice", marketPrice);
		g.put("bonus", bonus);
		g.put("freightBonus", freightBonus);
		g.put("inventory", inventory);
		g.put("images", new JSONArray(List.of(b.baseUrl() + "/files/goods-" + id + "-1.png")));
		g.put("detail", "<h3>" + name + "</h3><p>包邮</p>");
		return g;
	}

	/** The goods as the list shows them (without their banners and page). */
	private static List<JSONObject> views(List<JSONObject> all) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject g : all) {
			JSONObject v = (JSONObject) g.clone();
			v.remove("images");
			v.remove("detail");
			out.add(v);
		}
		return out;
	}

	private static JSONObject order(State s, String orderId) {
		for (JSONObject o : s.orders)
			if (o.getString("orderId").equals(orderId))
				return o;
		return null;
	}

	private static JSONObject fill(JSONObject a, Backend.Request r) {
		for (String k : new String[] { "linkman", "tel", "postCode", "address" })
			a.put(k, r.get(k));
		return a;
	}

	static long fen(String yuan) {
		return new BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
	}

	private static String or(String a, String b) {
		return a != null ? a : b;
	}

	private static String now() {
		return Wallet.date(System.currentTimeMillis());
	}

	static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", x));
		return sb.toString();
	}
}
