/*
 * Stand-in backend: merchant details of /posp/webapp (registration number check, bank branches, registration with
 * its photos, merchant info, rename, settlement account change, avatar) and the credit card check of
 * /posp/quickpay. The merchant is kept in the user's fields (State.users), so login and getUserStatus show it;
 * uploaded photos are kept in Backend.files and named by the URLs they are served at.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

class Merchants {
	private static final AtomicInteger uploads = new AtomicInteger();
	/** regMerchant's photo fields in the order of their resType numbers 01-05 (see the app's MerchantInfo). */
	private static final String[] PHOTOS = { "handheldIdPic", "identityPicA", "identityPicB", "bankPicA", "identityAndCardPic" };

	static void register(Backend b) {
		State s = b.state;
		s.organs.add("88888888");
		branch(s, "102", "440300", "中国工商银行深圳分行营业部", "102584000002");
		branch(s, "102", "440300", "中国工商银行深圳福田支行", "102584002015");
		branch(s, "105", "440300", "中国建设银行深圳分行", "105584000005");
		branch(s, "308", "440300", "招商银行深圳分行", "308584000013");
		branch(s, "102", "110100", "中国工商银行北京分行营业部", "102100000030");
		branch(s, "104", "440100", "中国银行广州分行", "104581000010");
		branch(s, "105", "310100", "中国建设银行上海分行", "105290000011");
		branch(s, "301", "330100", "交通银行杭州分行", "301331000011");

		b.on("webapp", "checkOrganId", r -> s.organs.contains(r.get("organId")) ? Backend.ok(null) : Backend.fail("注册编号不存在"));

		// branches of a bank in a city whose name holds the keyword: data.root [{name, code}]
		b.on("webapp", "getBankList", r -> {
			List<JSONObject> root = new ArrayList<>();
			for (JSONObject br : s.branches)
				if (br.getString("bankCode").equals(r.get("bankCode")) && br.getString("cityCode").equals(r.get("bankAreaCode"))
						&& br.getString("name").contains(r.get("branchName"))) {
					JSONObject o = new JSONObject(true);
					o.put("name", br.getString("name"));
					o.put("code", br.getString("code"));
					root.add(o);
				}
			JSONObject d = new JSONObject(true);
			d.put("root", root);
			return Backend.ok(d);
		});

		// the card holder's credit card: a valid card number (Luhn), a mobile number, a name and an ID number
		b.on("quickpay", "verifyCreditCard", r -> {
			if (!luhn(r.get("acctNo")))
				return Backend.fail("信用卡号有误");
			if (!r.get("tel").matches("1\\d{10}"))
				return Backend.fail("预留手机号有误");
			if (r.get("acctName").isEmpty() || !r.get("identityId").matches("\\d{17}[0-9Xx]|\\d{15}"))
				return Backend.fail("持卡人信息有误");
			return Backend.ok(null);
		});

		// binds the user (by tel) to the merchant details; the merchant then waits for review (merchantStatus "0")
		b.on("webapp", "regMerchant", r -> {
			JSONObject u = s.users.get(r.get("tel"));
			if (u == null)
				return Backend.fail("用户不存在");
			for (String k : new String[] { "organId", "identityNo", "bankName", "bankCode", "branchCode", "branchName", "accName",
					"accNo", "cityCode", "bankCityCode", "creditCardNo", "creditCardReservedTel", "isManualAudit" })
				u.put(k, r.get(k));
			u.put("address", r.get("addr"));
			// a merchant without a name of its own is named after its account holder
			String name = r.get("merchantName");
			u.put("merchantName", name == null || name.isEmpty() ? r.get("accName") : name);
			for (int i = 0; i < PHOTOS.length; i++)
				if (r.files.containsKey(PHOTOS[i]))
					u.put("resType0" + (i + 1) + "Url", save(b, u, PHOTOS[i], r));
			u.put("status", "1");
			u.put("merchantStatus", "0");
			u.remove("refuseReason");
			return Backend.ok(null);
		});

		// read by UserUtils.getMerchantInfo: the bank's code goes out as bankName, the cities by code
		b.on("webapp", "getMerchantInfo", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantNo"));
			if (u == null || !"1".equals(u.getString("status")))
				return Backend.fail("商户不存在");
			JSONObject d = new JSONObject(true);
			for (String k : new String[] { "merchantName", "organId", "accName", "identityNo", "accNo", "address", "tel",
					"branchCode", "branchName", "creditCardNo", "creditCardReservedTel", "resType01Url", "resType02Url",
					"resType03Url", "resType04Url" })
				d.put(k, u.get(k));
			d.put("bankName", u.get("bankCode"));
			d.put("city", u.get("cityCode"));
			d.put("bankCity", u.get("bankCityCode"));
			return Backend.ok(d);
		});

		b.on("webapp", "changeMerchantName", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null)
				return Backend.fail("商户不存在");
			u.put("merchantName", r.get("merchantName"));
			return Backend.ok(null);
		});

		// the new settlement account, with its photo picA
		b.on("webapp", "changeAccountInfo", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null)
				return Backend.fail("商户不存在");
			if (!r.files.containsKey("picA"))
				return Backend.fail("请上传照片");
			for (String k : new String[] { "bankName", "bankCode", "branchCode", "branchName", "accName", "accNo", "bankCityCode" })
				u.put(k, r.get(k));
			u.put("accountPicUrl", save(b, u, "picA", r));
			return Backend.ok(null);
		});

		b.on("webapp", "uploadHeadImg", r -> {
			JSONObject u = Wallet.user(s, r.get("merchantId"));
			if (u == null || !r.files.containsKey("headPic"))
				return Backend.fail("头像上传失败");
			u.put("headImgUrl", save(b, u, "headPic", r));
			return Backend.ok(null);
		});
	}

	private static void branch(State s, String bankCode, String cityCode, String name, String code) {
		JSONObject o = new JSONObject(true);
		o.put("bankCode", bankCode);
		o.put("cityCode", cityCode);
		o.put("name", name);
		o.put("code", code);
		s.branches.add(o);
	}

	/** Keeps an uploaded file under a new name and gives the URL it is served at. */
	private static String save(Backend b, JSONObject u, String field, Backend.Request r) {
		String name = u.getString("merchantId") + "-" + field + "-" + uploads.incrementAndGet() + ".jpg";
		b.files.put(name, r.files.get(field));
		return b.baseUrl() + "/files/" + name;
	}

	static boolean luhn(String no) {
		if (no == null || !no.matches("\\d{13,19}"))
			return false;
		int sum = 0;
		for (int i = 0; i < no.length(); i++) {
			int d = no.charAt(no.length() - 1 - i) - '0';
			if (i % 2 == 1 && (d *= 2) > 9)
				d -= 9;
			sum += d;
		}
		return sum % 10 == 0;
	}
}
