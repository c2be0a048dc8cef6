/*
 * Stand-in backend: version check and account cmds of /posp/webapp. Users live in State.users (tel -> fields as
 * UserUtils.parseUserInfo reads them, plus "password" and "payPassword" kept in the hashed form the app sends
 * (PayUtils.encryptPwd(tel, pwd)) and the "quickLoginToken" of the last SMS login). A captcha is issued per phone
 * and accepted once.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class Accounts {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final AtomicInteger MERCHANT_SEQ = new AtomicInteger();
	/** Fields the app never reads back. */
	private static final String[] SECRET = { "password", "payPassword", "quickLoginToken" };

	static void register(Backend b) {
		State s = b.state;
		// the latest release newer than the app's (MainScreen); none: data null
		b.on("webapp", "checkVersion", r -> MainScreen.checkVersion(s, r));

		// type 1 register, 2 change password, 3 reset password, 4 SMS login / withdraw password
		b.on("webapp", "getCaptcha", r -> {
			String tel = r.get("tel");
			boolean known = s.users.containsKey(tel);
			if ("1".equals(r.get("type")) && known)
				return Backend.fail("该手机号已注册");
			if (!"1".equals(r.get("type")) && !known)
				return Backend.fail("该手机号未注册");
			s.captchas.put(tel, String.format("%04d", RANDOM.nextInt(10000)));
			return Backend.ok(null);
		});

		b.on("webapp", "regUser", r -> {
			String tel = r.get("tel");
			if (s.users.containsKey(tel))
				return Backend.fail("该手机号已注册");
			if (!captcha(s, tel, r.get("captcha")))
				return Backend.fail("验证码错误");
			if (!r.get("password").equals(r.get("confirmPwd")))
				return Backend.fail("两次密码不一致");
			newUser(s, tel, r.get("password"));
			return Backend.ok(null);
		});

		// isSMS "0": password hash, "1": SMS captcha, "2": the quick-login token of the last SMS login
		b.on("webapp", "login", r -> {
			JSONObject u = s.users.get(r.get("tel"));
			String isSMS = r.get("isSMS"), pwd = r.get("password");
			if (u == null)
				return Backend.fail("该手机号未注册");
			boolean ok = "1".equals(isSMS) ? captcha(s, r.get("tel"), pwd)
					: pwd != null && pwd.equals(u.getString("2".equals(isSMS) ? "quickLoginToken" : "password"));
			if (!ok)
				return Backend.fail("1".equals(isSMS) ? "验证码错误" : "2".equals(isSMS) ? "快捷登录已失效，请重新登录" : "用户名或密码错误");
			u.put("clientId", r.get("clientId"));
			JSONObject data = view(u);
			data.put("loginTimeStamp", System.currentTimeMillis());
			if ("1".equals(isSMS)) {
				u.put("quickLoginToken", UUID.randomUUID().toString().replace("-", ""));
				data.put("quickLoginToken", u.getString("quickLoginToken"));
			}
			return Backend.ok(data);
		});

		b.on("webapp", "getUserStatus", r -> {
			JSONObject u = s.users.get(r.get("tel"));
			return u == null ? Backend.fail("用户不存在") : Backend.ok(view(u));
		});

		b.on("webapp", "initPwd", r -> {
			JSONObject u = s.users.get(r.get("tel"));
			if (u == null)
				return Backend.fail("该手机号未注册");
			if (!captcha(s, r.get("tel"), r.get("captcha")))
				return Backend.fail("验证码错误");
			if (!r.get("password").equals(r.get("confirmPwd")))
				return Backend.fail("两次密码不一致");
			u.put("password", r.get("password"));
			return Backend.ok(null);
		});

		b.on("webapp", "updatePwd", r -> {
			JSONObject u = s.users.get(r.get("tel"));
			if (u == null)
				return Backend.fail("该手机号未注册");
			if (!u.getString("password").equals(r.get("oldPwd")))
				return Backend.fail("原密码错误");
			if (!captcha(s, r.get("tel"), r.get("captcha")))
				return Backend.fail("验证码错误");
			u.put("password", r.get("newPwd"));
			return Backend.ok(null);
		});

		// password is the login password (hash), payPassword the new withdraw password (hash)
		b.on("webapp", "initPayPwd", r -> {
			JSONObject u = s.users.get(r.get("tel"));
			if (u == null)
				return Backend.fail("该手机号未注册");
			if (!u.getString("password").equals(r.get("password")))
				return Backend.fail("登录密码错误");
			if (!captcha(s, r.get("tel"), r.get("captcha")))
				return Backend.fail("验证码错误");
			u.put("payPassword", r.get("payPassword"));
			u.put("isSetPayPwd", "1");
			return Backend.ok(null);
		});
	}

	/** A newly registered user (regDate: now): not yet bound to a merchant (status "0"), every function off. */
	public static JSONObject newUser(State s, String tel, String passwordHash) {
		JSONObject u = new JSONObject(true);
		u.put("tel", tel);
		u.put("password", passwordHash);
		u.put("merchantId", String.format("8886%011d", MERCHANT_SEQ.incrementAndGet()));
		u.put("merchantName", "");
		u.put("status", "0");
		u.put("merchantStatus", "0");
		u.put("d1Status", "0");
		u.put("controlBitmap", "00000000000");
		u.put("isOpenQuickPay", "0");
		u.put("isSetPayPwd", "0");
		u.put("olPayType", "0");
		u.put("regDate", Wallet.date(System.currentTimeMillis()));
		s.users.put(tel, u);
		return u;
	}

	/** The user's fields as login and getUserStatus answer them. */
	static JSONObject view(JSONObject u) {
		JSONObject data = new JSONObject(true);
		data.putAll(u);
		for (String k : SECRET)
			data.remove(k);
		return data;
	}

	/** True when the code is the one issued to the phone; it is used up then. */
	static boolean captcha(State s, String tel, String code) {
		return code != null && s.captchas.remove(tel, code);
	}
}
