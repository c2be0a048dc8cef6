package com.zalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.ui.AccountSecurityActivity;
import com.zalraria.ui.ChangePasswordActivity;
import com.zalraria.ui.ChangePayPasswordActivity;
import com.zalraria.ui.InitPwdActivity;
import com.zalraria.ui.LoadingActivity;
import com.zalraria.ui.LockPatternActivity;
import com.zalraria.ui.LockPatternSettingsActivity;
import com.zalraria.ui.LoginActivity;
import com.zalraria.ui.LoginCodeActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.RegisterActivity;
import com.zalraria.ui.UserGuideActivity;
import com.zalraria.utils.AuthoSharePreference;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.lockpatternview.LockPatternView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.Backend;

/** Register, log in (password, SMS code, quick login), reset and change passwords, pattern lock. */
public class AccountJobTest extends JobTestBase {

	/** Register from the login screen; back on it with the phone filled in, the new account logs in. */
	@Test
	public void registerThenLogIn() {
		LoginActivity login = start(LoginActivity.class);
		app.setFirstSetLockPattern(false); // the pattern offer is tested on its own
		login.findViewById(R.id.btn_register).performClick();
		RegisterActivity reg = next(login, RegisterActivity.class);
		List<String> labels = labels(reg.findViewById(R.id.btn_get_captcha));
		String code = captcha(reg, "13900000001", "1");
		set(reg, R.id.edit_password, "abc12345");
		set(reg, R.id.edit_confirm_password, "abc12345");
		set(reg, R.id.edit_captcha, code);
		reg.findViewById(R.id.btn_register).performClick();
		clickDialog("确定");
		returnTo(login, reg);
		assertEquals("13900000001", field(login, R.id.edit_user_name).replace(" ", ""));
		// the countdown starts at 120, as its comment says (it showed 119 when the label read the field late)
		assertEquals("120", labels.get(0));

		set(login, R.id.edit_password, "abc12345");
		login.findViewById(R.id.btn_login).performClick();
		next(login, MainActivity.class);
	}

	/** Registration refusals: the form's password rule, then a captcha the server did not issue. */
	@Test
	public void registerRefusesWeakPasswordAndWrongCaptcha() {
		RegisterActivity reg = start(RegisterActivity.class);
		String code = captcha(reg, "13900000002", "1");
		set(reg, R.id.edit_password, "12345678");
		set(reg, R.id.edit_confirm_password, "12345678");
		set(reg, R.id.edit_captcha, code);
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals("密码需要字母和数字组成", ShadowToast.getTextOfLatestToast());
		assertFalse(sent("regUser", "13900000002"));

		set(reg, R.id.edit_password, "abc12345");
		set(reg, R.id.edit_confirm_password, "abc12345");
		set(reg, R.id.edit_captcha, code.equals("0000") ? "1111" : "0000");
		reg.findViewById(R.id.btn_register).performClick();
		waitFor("the server's refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(server.state.users.containsKey("13900000002"));
	}

	/** Password login sends the hashed password and opens the main screen with its tabs. */
	@Test
	public void passwordLoginOpensMainWithTabs() {
		merchant("13900000003", "abc12345");
		MainActivity main = login("13900000003", "abc12345");
		Backend.Request r = server.last("login");
		assertEquals("0", r.get("isSMS"));
		assertEquals(PayUtils.encryptPwd("13900000003", "abc12345"), r.get("password"));
		assertEquals(3, ((ViewPager) main.findViewById(R.id.id_viewpager)).getAdapter().getCount());
		assertEquals("13900000003", app.getUserInfo().getTel());
		assertTrue(app.getUserInfo().getBindStatus());
	}

	/** Login refusals: the validator stops a bad phone and an empty password; the server's message for a wrong one. */
	@Test
	public void loginRefusals() {
		merchant("13900000004", "abc12345");
		LoginActivity login = start(LoginActivity.class);
		set(login, R.id.edit_user_name, "2390000000");
		set(login, R.id.edit_password, "abc12345");
		login.findViewById(R.id.btn_login).performClick();
		assertNotNull(((TextView) login.findViewById(R.id.edit_user_name)).getError());

		set(login, R.id.edit_user_name, "13900000004");
		set(login, R.id.edit_password, "");
		login.findViewById(R.id.btn_login).performClick();
		assertNotNull(((TextView) login.findViewById(R.id.edit_password)).getError());
		assertFalse(sent("login", "13900000004"));

		set(login, R.id.edit_password, "abc99999");
		login.findViewById(R.id.btn_login).performClick();
		waitFor("the server's message", () -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** SMS-code login stores the quick-login token; the next start logs in with it by itself. */
	@Test
	public void smsLoginThenQuickLoginOnNextStart() {
		merchant("13900000005", "abc12345");
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.btn_code_login).performClick();
		LoginCodeActivity codeLogin = next(login, LoginCodeActivity.class);
		set(codeLogin, R.id.edit_captcha, captcha(codeLogin, "13900000005", "4"));
		codeLogin.findViewById(R.id.btn_login).performClick();
		next(codeLogin, MainActivity.class);
		String token = server.state.users.get("13900000005").getString("quickLoginToken");
		assertEquals(token, AuthoSharePreference.getQuickLoginToken(app));

		LoadingActivity splash = start(LoadingActivity.class);
		next(splash, UserGuideActivity.class); // first run
		next(splash, MainActivity.class);
		assertEquals("2", server.last("login").get("isSMS"));
		assertEquals(token, server.last("login").get("password"));
	}

	/** The SMS-login screen's "密码登录" leads back to the password login. */
	@Test
	public void codeLoginLeadsBackToPasswordLogin() {
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.btn_code_login).performClick();
		LoginCodeActivity codeLogin = next(login, LoginCodeActivity.class);
		codeLogin.findViewById(R.id.other_login).performClick();
		next(codeLogin, LoginActivity.class);
	}

	/** A quick login the server refuses leads on to the login screen (the splash used to stay put). */
	@Test
	public void failedQuickLoginOpensLoginScreen() {
		merchant("13900000006", "abc12345");
		AuthoSharePreference.putisSms(app, true);
		AuthoSharePreference.putTel(app, "13900000006");
		AuthoSharePreference.putQuickLoginToken(app, "stale-token");
		LoadingActivity splash = start(LoadingActivity.class);
		next(splash, UserGuideActivity.class);
		next(splash, LoginActivity.class);
		assertEquals("2", server.last("login").get("isSMS"));
		assertEquals("快捷登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	/** Reset the password with a type-3 captcha; the new password logs in. */
	@Test
	public void resetPasswordThenLogIn() {
		merchant("13900000007", "abc12345");
		LoginActivity login = start(LoginActivity.class);
		login.findViewById(R.id.txt_right_link).performClick();
		InitPwdActivity init = next(login, InitPwdActivity.class);
		set(init, R.id.edit_captcha, captcha(init, "13900000007", "3"));
		set(init, R.id.edit_password, "new12345");
		set(init, R.id.edit_confirm_password, "new12345");
		init.findViewById(R.id.btn_reset_pwd).performClick();
		clickDialog("确定");
		assertTrue(init.isFinishing());
		login("13900000007", "new12345");
	}

	/** After the first login the user draws a pattern twice (four cells at least); the next start unlocks with it. */
	@Test
	public void createPatternThenUnlockWithIt() {
		merchant("13900000008", "abc12345");
		LoginActivity login = start(LoginActivity.class);
		set(login, R.id.edit_user_name, "13900000008");
		set(login, R.id.edit_password, "abc12345");
		login.findViewById(R.id.btn_login).performClick();
		LockPatternActivity create = next(login, LockPatternActivity.class);
		draw(create, 0, 3, 6);
		assertEquals("最少连接四个点", field(create, R.id.text_tip));
		draw(create, 0, 3, 6, 7);
		draw(create, 0, 3, 6, 7);
		returnTo(login, create);
		next(login, MainActivity.class);
		assertEquals("1478", app.getLockPattern());

		LoginActivity again = start(LoginActivity.class);
		LockPatternActivity unlock = next(again, LockPatternActivity.class);
		draw(unlock, 0, 3, 6, 7);
		waitFor("the unlock's login", unlock::isFinishing);
		assertEquals(PayUtils.encryptPwd("13900000008", "abc12345"), server.last("login").get("password"));
		returnTo(again, unlock);
		next(again, MainActivity.class);
	}

	/** Five wrong patterns fall back to the login screen, which asks for the account (result 1002, once unsent). */
	@Test
	public void fiveWrongPatternsFallBackToAccountLogin() {
		app.setLastLoginUser("13900000009");
		app.setLockPatternFlag(true);
		app.setLockPattern("1478");
		app.setFirstSetLockPattern(false);
		LoginActivity login = start(LoginActivity.class);
		set(login, R.id.edit_user_name, "13900000009");
		LockPatternActivity unlock = next(login, LockPatternActivity.class);
		for (int i = 0; i < 4; i++)
			draw(unlock, 0, 1, 2, 5);
		assertEquals("密码输入错误，您还可以输入1次", field(unlock, R.id.text_tip));
		draw(unlock, 0, 1, 2, 5);
		returnTo(login, unlock);
		assertEquals("", field(login, R.id.edit_user_name));
		assertTrue(app.isFirstSetLockPattern());
		assertFalse(sent("login", "13900000009"));
	}

	/** Login kick-out, then the pattern unlock after an SMS login: it uses the token, not the code as a password. */
	@Test
	public void kickedOutAfterSmsLoginUnlocksWithToken() {
		merchant("13900000010", "abc12345");
		LoginCodeActivity codeLogin = start(LoginCodeActivity.class);
		set(codeLogin, R.id.edit_captcha, captcha(codeLogin, "13900000010", "4"));
		codeLogin.findViewById(R.id.btn_login).performClick();
		next(codeLogin, MainActivity.class);
		app.setLockPatternFlag(true);
		app.setLockPattern("1478");

		LoginActivity login = start(LoginActivity.class,
				new android.content.Intent(app, LoginActivity.class).putExtra("KICK_LOGIN", true));
		assertTrue(text(ShadowDialog.getLatestDialog()).contains("您的账号已经在别处登录"));
		clickDialog("确定");
		LockPatternActivity unlock = next(login, LockPatternActivity.class);
		draw(unlock, 0, 3, 6, 7);
		waitFor("the unlock's login", unlock::isFinishing);
		Backend.Request r = server.last("login");
		assertEquals("2", r.get("isSMS"));
		assertEquals(server.state.users.get("13900000010").getString("quickLoginToken"), r.get("password"));
	}

	/** The security screen shows the lock on; the settings screen changes it or turns it off. */
	@Test
	public void changeOrTurnOffPattern() {
		merchant("13900000011", "abc12345");
		login("13900000011", "abc12345");
		app.setLockPatternFlag(true);
		app.setLockPattern("1478");
		AccountSecurityActivity security = start(AccountSecurityActivity.class);
		assertTrue(text(security).contains("登录密码修改\n支付密码修改\n图形锁设置\n已开启\n"));
		security.findViewById(R.id.layout_lock_pattern).performClick();
		LockPatternSettingsActivity settings = next(security, LockPatternSettingsActivity.class);

		settings.findViewById(R.id.btn_change_pattern).performClick();
		LockPatternActivity change = next(settings, LockPatternActivity.class);
		draw(change, 2, 5, 8, 7);
		draw(change, 2, 5, 8, 7);
		assertTrue(change.isFinishing());
		assertEquals("3698", app.getLockPattern());

		settings.findViewById(R.id.btn_cancel_pattern).performClick();
		returnTo(security, settings);
		assertEquals("未开启", field(security, R.id.text_lock_pattern_status));
		assertFalse(app.getLockPatternFlag());
	}

	/** Change the login password (type-2 captcha), back to the login screen; the new one logs in. */
	@Test
	public void changeLoginPassword() {
		merchant("13900000012", "abc12345");
		login("13900000012", "abc12345");
		ChangePasswordActivity change = start(ChangePasswordActivity.class);
		set(change, R.id.edit_captcha, captcha(change, "13900000012", "2"));
		set(change, R.id.edit_old_password, "abc12345");
		set(change, R.id.edit_password, "xyz12345");
		set(change, R.id.edit_confirm_password, "xyz12345");
		change.findViewById(R.id.btn_change_password).performClick();
		clickDialog("确定");
		next(change, LoginActivity.class);
		assertEquals(PayUtils.encryptPwd("13900000012", "xyz12345"),
				server.state.users.get("13900000012").getString("password"));
		login("13900000012", "xyz12345");
	}

	/** Set the withdraw password with the login password and a type-4 captcha. */
	@Test
	public void setWithdrawPassword() {
		merchant("13900000013", "abc12345");
		login("13900000013", "abc12345");
		ChangePayPasswordActivity pay = start(ChangePayPasswordActivity.class);
		set(pay, R.id.edit_captcha, captcha(pay, "13900000013", "4"));
		set(pay, R.id.edit_login_password, "abc12345");
		set(pay, R.id.edit_pay_password, "135790");
		set(pay, R.id.edit_confirm_password, "135790");
		pay.findViewById(R.id.btn_change_password).performClick();
		clickDialog("确定");
		assertTrue(app.getUserInfo().isSetPayPwd());
		JSONObject u = server.state.users.get("13900000013");
		assertEquals("1", u.getString("isSetPayPwd"));
		assertEquals(PayUtils.encryptPwd("13900000013", "135790"), u.getString("payPassword"));
	}

	// --- helpers ---

	/** Whether the app sent the cmd for the phone. */
	private static boolean sent(String cmd, String tel) {
		synchronized (server.requests) {
			return server.requests.stream().anyMatch(r -> cmd.equals(r.cmd()) && tel.equals(r.get("tel")));
		}
	}

	private static void set(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	private static String field(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Types the phone (where the screen has the field), asks for a captcha of the given type and returns the one the server issued. */
	private static String captcha(Activity a, String tel, String type) {
		if (a.findViewById(R.id.edit_user_name) != null)
			set(a, R.id.edit_user_name, tel);
		server.state.captchas.remove(tel);
		a.findViewById(R.id.btn_get_captcha).performClick();
		waitFor("a captcha for " + tel, () -> server.state.captchas.containsKey(tel));
		assertEquals(type, server.last("getCaptcha").get("type"));
		return server.state.captchas.get(tel);
	}

	/** Every label the view shows, in order. */
	private static List<String> labels(View v) {
		List<String> seen = new ArrayList<>();
		((TextView) v).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void onTextChanged(CharSequence s, int a, int b, int c) {
			}

			public void afterTextChanged(Editable s) {
				seen.add(s.toString());
			}
		});
		return seen;
	}

	/** Waits for a dialog with the button and clicks it. */
	private static void clickDialog(String button) {
		View[] found = new View[1];
		waitFor("a dialog with " + button, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && (found[0] = find(d.getWindow().getDecorView(), button)) != null;
		});
		found[0].performClick();
		waitFor("the dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Draws the cells (0-8, row by row) on the screen's pattern view with one finger stroke. */
	private static void draw(Activity a, int... cells) {
		LockPatternView v = a.findViewById(R.id.lpv_lock);
		waitFor("the pattern view's layout", () -> v.getWidth() > 0);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length; i++) {
			float x = v.getWidth() * (cells[i] % 3 + 0.5f) / 3, y = v.getHeight() * (cells[i] / 3 + 0.5f) / 3;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == cells.length - 1)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/** Waits for the child screen to finish and hands its result to the screen that started it. */
	private static void returnTo(Activity parent, Activity child) {
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}
}
