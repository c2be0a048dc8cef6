package com.zalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.model.Notification;
import com.zalraria.model.UserInfo;
import com.zalraria.receiver.JPushReceiver;
import com.zalraria.ui.BindMerchantInfoStep2Activity;
import com.zalraria.ui.ContactActivity;
import com.zalraria.ui.LoadingActivity;
import com.zalraria.ui.LoginActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.MerchantInfoActivity;
import com.zalraria.ui.MsgActivity;
import com.zalraria.ui.MyIncomeActivity;
import com.zalraria.ui.MyRateActivity;
import com.zalraria.ui.NotificationActivity;
import com.zalraria.ui.OpenD0Activity;
import com.zalraria.ui.SettingsActivity;
import com.zalraria.ui.UserGuideActivity;
import com.zalraria.ui.WebBrowserActivity;
import com.zalraria.ui.WeiXinPayActivity;
import com.zalraria.utils.PayUtils;
import com.zalraria.widget.badge.BadgeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.DbManager;
import org.xutils.x;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The main screen, its tabs and pages, push messages, upgrade, notifications, small screens. */
public class MainScreenJobTest extends JobTestBase {
	/**
	 * The plain password every merchant here logs in with; merchant() stores it encrypted with
	 * PayUtils.encryptPwd, so login() must key the same text.
	 */
	private static final String PWD = "abc12345";

	// ---- Main tabs, home tiles, banners, user tab ----

	@Test
	public void homeShowsBannersAndItsTilesAndTabsOpenTheirPages() {
		// merchant() names the merchant "测试商户" + tel.substring(7); for "13505000001" that suffix
		// is "0001", which gives the name asserted below.
		String tel = "13505000001", merchantId = merchant(tel, PWD);
		server.state.banners.add(banner("11", "true"));
		server.state.banners.add(banner("12", "true"));
		// Home messages are keyed by merchantId and held in a mutable list; readed "false" makes
		// this one unread, which is what shows the alarm.
		server.state.homeMsgs.put(merchantId, new ArrayList<>(List.of(banner("0", "false"))));
		MainActivity main = login(tel, PWD);
		View home = page(main, R.id.grid_cards);
		// The two global banners fill slide_show and the one home message fills slide_show2, each
		// counted through its ViewPager's adapter.
		waitFor("both banners", () -> bannerCount(home, R.id.slide_show) == 2 && bannerCount(home, R.id.slide_show2) == 1);
		assertEquals("测试商户0001", ((TextView) home.findViewById(R.id.text_user_name)).getText().toString());
		// the empty card grid leaves the page to the banners and tiles
		assertEquals(0, home.findViewById(R.id.grid_cards).getHeight());
		// an unread home message shows the alarm
		assertEquals(View.VISIBLE, home.findViewById(R.id.layout_naozhong_content).getVisibility());

		// This tile is gated on merchant status; merchant() set status 1 and merchantStatus 4, so
		// it opens without a dialog.
		home.findViewById(R.id.layout_wdsy).performClick();
		opened(MyIncomeActivity.class);
		// the invite page at the configured host
		home.findViewById(R.id.layout_wyzq).performClick();
		// next() fails unless the very next screen intent names WebBrowserActivity, then starts it
		// so its views can be read.
		WebBrowserActivity web = next(main, WebBrowserActivity.class);
		assertEquals("我要赚钱", ((TextView) web.findViewById(R.id.text_title)).getText().toString());
		assertEquals(server.baseUrl() + "/appweb/invite", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

		// the first home message selects the financing tab; the tab bar selects the user tab
		ViewPager pager = main.findViewById(R.id.id_viewpager);
		// Pager items are 0 for home, 1 for financing and 2 for the user tab.
		banners(home, R.id.slide_show2).getChildAt(0).performClick();
		assertEquals(1, pager.getCurrentItem());
		View bar = (View) main.findViewById(R.id.layout_home).getParent();
		bar.findViewById(R.id.layout_user).performClick();
		assertEquals(2, pager.getCurrentItem());
		bar.findViewById(R.id.layout_home).performClick();
		assertEquals(0, pager.getCurrentItem());
		// so does the user's name on the home page
		home.findViewById(R.id.text_user_name).performClick();
		assertEquals(2, pager.getCurrentItem());
		// the tab bar shows the three pages it has
		assertEquals(View.GONE, bar.findViewById(R.id.layout_discount).getVisibility());
	}

	@Test
	public void gatedTileSendsUnboundUserToBindingAndShowsReviewUntilApproved() {
		String tel = "13505000002";
		// A bare user with no merchant fields set counts as not bound.
		stubserver.Accounts.newUser(server.state, tel, PayUtils.encryptPwd(tel, PWD));
		MainActivity main = login(tel, PWD);
		View home = page(main, R.id.grid_cards);
		// not bound: the status is checked at the server, then binding is offered
		home.findViewById(R.id.layout_wdsy).performClick();
		click(dialog("请实名认证开通POS收款"), "确定");
		opened(BindMerchantInfoStep2Activity.class);
		assertEquals(tel, server.last("getUserStatus").get("tel"));

		// bound and in review
		JSONObject u = server.state.users.get(tel);
		u.put("status", "1");
		u.put("merchantStatus", "0");
		home.findViewById(R.id.layout_wdsy).performClick();
		click(dialog("商户正在审核中"), "确定");
		// approved since: the tile opens
		u.put("merchantStatus", "4");
		home.findViewById(R.id.layout_wdsy).performClick();
		opened(MyIncomeActivity.class);
		// a tile that is not gated opens for anyone
		home.findViewById(R.id.layout_weizhang).performClick();
		assertEquals("http://m.weizhang8.cn/", opened(WebBrowserActivity.class).getStringExtra("url"));
	}

	@Test
	public void moreTileOpensThePopupAndItsItems() {
		String tel = "13505000003";
		merchant(tel, PWD);
		// With directMode "1" the home page shows the popup style of the more tile.
		server.state.users.get(tel).put("directMode", "1"); // the second style of the home page and its popup
		MainActivity main = login(tel, PWD);
		page(main, R.id.grid_cards).findViewById(R.id.layout_gengduoxuanxiang).performClick();
		// The popup is read from the application shadow as the latest one shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(R.id.layout_jipiao).performClick();
		assertFalse(popup.isShowing());
		assertEquals("机票", opened(WebBrowserActivity.class).getStringExtra("title"));
	}

	@Test
	public void userTabRowsOpenTheirScreensAndBadgeCountsUnread() {
		String tel = "13505000004";
		merchant(tel, PWD);
		server.state.users.get(tel).put("merchantT0Status", "1");
		// two unread notifications kept on the phone
		app.setDb(x.getDb(new DbManager.DaoConfig().setDbVersion(2)));
		for (int i = 1; i <= 2; i++) {
			Notification n = new Notification();
			n.setNotificationId(i);
			n.setTitle("通知" + i);
			Notification.save(n);
		}
		MainActivity main = login(tel, PWD);
		((View) main.findViewById(R.id.layout_home).getParent()).findViewById(R.id.layout_user).performClick();
		View user = page(main, R.id.layout_msg);
		waitFor("the unread badge", () -> find(user, "2") instanceof BadgeView);
		assertEquals(tel, ((TextView) user.findViewById(R.id.text_tel)).getText().toString());
		// each row keeps its word beside its icon
		for (String word : new String[] { "钱包", "设置", "明细", "消息" })
			assertNotNull(word, find(user, word));

		// rows[i] must open screens[i]; the two arrays are kept in step by index.
		int[] rows = { R.id.layout_user_info, R.id.icon_settings, R.id.icon_contact, R.id.icon_discount, R.id.icon_msg };
		Class<?>[] screens = { MerchantInfoActivity.class, SettingsActivity.class, ContactActivity.class,
				MyRateActivity.class, NotificationActivity.class };
		for (int i = 0; i < rows.length; i++) {
			user.findViewById(rows[i]).performClick();
			// opened() drains the started-intent queue up to the match, so each pass waits for the
			// screen of its own row.
			opened(screens[i]);
		}
		user.findViewById(R.id.icon_license).performClick();
		assertEquals(server.baseUrl() + "/appweb/help/license?organ_id=88888888",
				opened(WebBrowserActivity.class).getStringExtra("url"));

		// D+0 from the BoomMenu: not yet open, so its screen opens
		user.findViewById(R.id.boom).performClick();
		ViewGroup content = main.findViewById(android.R.id.content);
		// The BoomMenu items are found as the first child of the last view added to the content
		// frame; the lookup depends on that layout.
		ViewGroup items = (ViewGroup) ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
		assertEquals(2, items.getChildCount()); // D+0 and D+1
		items.getChildAt(0).performClick();
		opened(OpenD0Activity.class);

		// with the session gone (a password change ends it), 账户安全 and 消息 ask for a login and open nothing more
		UserInfo session = app.getUserInfo();
		// A null user stands for a session that has ended; it is put back below so the exit step
		// has someone to log out.
		app.setUserInfo(null);
		for (int row : new int[] { R.id.icon_account_security, R.id.icon_msg }) {
			user.findViewById(row).performClick();
			// the last screen asked for
			assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		app.setUserInfo(session);

		// exit: the user is logged out
		user.findViewById(R.id.exit_btn).performClick();
		click(dialog("你确定退出应用?"), "确定");
		assertNull(app.getUserInfo());
	}

	// ---- Push messages through JPushReceiver ----

	@Test
	public void loginElsewhereKicksOutToLoginButOwnLoginDoesNot() {
		String tel = "13505000005";
		merchant(tel, PWD);
		MainActivity main = login(tel, PWD);
		// The login time stamp the app holds; both pushes carry one that is one higher.
		long at = app.getUserInfo().getLoginTimeStamp();
		// A push naming this phone's own clientId must leave the session in place.
		push("CMD:APPLOGIN:{\"tel\":\"" + tel + "\",\"clientId\":\"" + app.getClientId() + "\",\"loginTimeStamp\":" + (at + 1) + "}");
		assertNotNull(app.getUserInfo());
		// The same push from another clientId must end the session and reopen login flagged as a
		// kick.
		push("CMD:APPLOGIN:{\"tel\":\"" + tel + "\",\"clientId\":\"other-phone\",\"loginTimeStamp\":" + (at + 1) + "}");
		assertTrue(opened(LoginActivity.class).getBooleanExtra("KICK_LOGIN", false));
		assertNull(app.getUserInfo());
		assertTrue(main.isFinishing());
	}

	@Test
	public void controlBitmapPushTurnsTilesOff() {
		String tel = "13505000006";
		merchant(tel, PWD);
		MainActivity main = login(tel, PWD);
		// All eleven control bits off, the same length as the "11111111111" that merchant() set.
		push("CMD:CONTROLBITMAP:{\"controlBitmap\":\"00000000000\"}");
		assertEquals("00000000000", app.getUserInfo().getControlBitmap());
		page(main, R.id.grid_cards).findViewById(R.id.layout_pos_pay).performClick();
		// The switched-off tile answers with a toast instead of opening.
		assertEquals("系统业务调整，暂不提供该服务", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payResultPushReachesWeiXinPay() {
		String tel = "13505000007";
		merchant(tel, PWD);
		login(tel, PWD);
		Intent it = new Intent().putExtra(WeiXinPayActivity.KEY_PAY_TYPE, com.zalraria.model.PayType.WEIXIN.getIntValue())
				.putExtra(WeiXinPayActivity.KEY_PAY_AMOUNT, "12.00");
		WeiXinPayActivity pay = start(WeiXinPayActivity.class, it);
		// The Alipay result push reaches the open pay screen even though it was started for
		// WeChat, and its text shows the Alipay payment.
		push("CMD:ALIPAYRESULT:{\"orderId\":\"A1\",\"chOrderId\":\"C1\",\"transTime\":\"2024-01-01 10:00:00\",\"productName\":\"P\",\"payType\":\"支付宝\"}");
		assertTrue(text(pay).contains("支付宝支付"));
	}

	@Test
	public void notificationOfTypeOneRefreshesHomeMessages() {
		String tel = "13505000008", merchantId = merchant(tel, PWD);
		login(tel, PWD);
		// Waits for the single request sent at login first, so the next getHomeMsg can be put down
		// to the notifications.
		waitFor("the first home messages", () -> homeMsgRequests(merchantId) == 1);
		notification(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"msgType\":\"0\"}");
		notification(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "{\"msgType\":\"1\"}");
		waitFor("the home messages again", () -> homeMsgRequests(merchantId) == 2);
	}

	@Test
	public void openedNotificationStartsTheAppAtTheSplashOrShowsIt() {
		String tel = "13505000009";
		merchant(tel, PWD);
		login(tel, PWD);
		// in front: shown over the current screen
		notification(JPushInterface.ACTION_NOTIFICATION_OPENED, "{}");
		// By default the shadow reports the app in front, so the opened notification shows as a
		// dialog over the current screen.
		assertTrue(text(dialog("维护通知")).contains("今晚停机维护"));
		// in the background: the app starts at the splash
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// One process entry with background importance makes the app look like it runs behind
		// other apps.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(am).setProcesses(Collections.singletonList(p));
		notification(JPushInterface.ACTION_NOTIFICATION_OPENED, "{}");
		// The splash is started carrying the notification title as an extra.
		assertEquals("维护通知", opened(LoadingActivity.class).getStringExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE));
		assertTrue(JPushReceiver.TAGJPUSH);
	}

	@Test
	public void otherMessageIsShownOnTheMainScreen() {
		String tel = "13505000010";
		merchant(tel, PWD);
		login(tel, PWD);
		// A message without a "CMD:" prefix is shown as a plain notice dialog.
		push("今日交易已结算");
		assertTrue(text(dialog("通知")).contains("今日交易已结算"));
	}

	// ---- Upgrade ----

	@Test
	public void appUpdateIsOfferedDownloadedAndInstalled() throws Exception {
		String tel = "13505000011";
		merchant(tel, PWD);
		// 300 × 1024 = 307200 bytes, which the offer shows as 307200 / 1024 = "300.0KB"; Random(1)
		// gives the same bytes on every run.
		byte[] apk = new byte[300 * 1024];
		new java.util.Random(1).nextBytes(apk);
		server.files.put("app-1.0.1.apk", apk);
		JSONObject release = release("0", "1.0.1", "app-1.0.1.apk", "修复已知问题");
		// The size is sent as a string, overriding the "0" that release() puts in.
		release.put("fileSize", String.valueOf(apk.length));
		server.state.appRelease = release;
		try {
			// Reports external storage as mounted while the app downloads.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			MainActivity main = login(tel, PWD);
			((View) main.findViewById(R.id.layout_home).getParent()).findViewById(R.id.layout_user).performClick();
			page(main, R.id.layout_msg).findViewById(R.id.icon_check_upgrade).performClick();
			Dialog offer = dialog("版本更新");
			assertTrue(text(offer).contains("修复已知问题"));
			assertTrue(text(offer).contains("300.0KB"));
			click(offer, "下载");
			Intent install = viewed();
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The installed file must match the served bytes exactly.
			assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		} finally {
			// The release is cleared even when an assertion fails.
			server.state.appRelease = null;
		}
	}

	@Test
	public void configUpdateDownloadsItsFilesAndRestarts() throws Exception {
		byte[] font = asset("iconfont.ttf");
		server.files.put("iconfont-1.1.ttf", font);
		// the new data file has one bank more
		File db = File.createTempFile("appdata", ".db");
		Files.write(db.toPath(), asset("appdata.db"));
		android.database.sqlite.SQLiteDatabase sql = android.database.sqlite.SQLiteDatabase.openDatabase(db.getPath(), null, 0);
		sql.execSQL("insert into bank (code, name) values (?, ?)", new Object[] { "9999", "新增银行" });
		sql.close();
		server.files.put("appdata-1.1.db", Files.readAllBytes(db.toPath()));
		String host = "127.0.0.1:" + server.port();
		server.files.put("config-1.1.xml", ("<config><configVersion>1.1</configVersion><server><host>" + host + "</host><isoHost>"
				+ host + "</isoHost></server><app><hotLine>400-111-2222</hotLine><dataFile><version>1.1</version><url>"
				+ server.baseUrl() + "/files/appdata-1.1.db</url></dataFile><iconFontFile><version>1.1</version><url>"
				+ server.baseUrl() + "/files/iconfont-1.1.ttf</url></iconFontFile></app></config>").getBytes("UTF-8"));
		server.state.configRelease = release("2", "1.1", "config-1.1.xml", "");
		try {
			LoadingActivity splash = start(LoadingActivity.class);
			click(dialog("应用配置参数更新"), "确定");
			// After the update the app restarts at the splash screen.
			opened(LoadingActivity.class);
			assertEquals("1.1", app.getConfigVersion());
			assertEquals("400-111-2222", app.getTel());
			assertArrayEquals(font, Files.readAllBytes(new File(AppInitializer.getIconFontFilePath(app)).toPath()));
			// Flag 1 opens the downloaded data file read-only to check that the new bank arrived.
			sql = android.database.sqlite.SQLiteDatabase.openDatabase(AppInitializer.getDataFilePath(app), null, 1);
			try (android.database.Cursor c = sql.rawQuery("select name from bank where code = ?", new String[] { "9999" })) {
				assertTrue(c.moveToFirst());
				assertEquals("新增银行", c.getString(0));
			}
			sql.close();
			assertTrue(splash.isFinishing());
		} finally {
			server.state.configRelease = null;
		}
	}

	@Test
	public void manualCheckSaysWhenNothingIsNew() {
		String tel = "13505000012";
		merchant(tel, PWD);
		MainActivity main = login(tel, PWD);
		((View) main.findViewById(R.id.layout_home).getParent()).findViewById(R.id.layout_user).performClick();
		page(main, R.id.layout_msg).findViewById(R.id.icon_check_upgrade).performClick();
		waitFor("the answer", () -> "当前版本是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		// "1.0" is the config version written into the XML before each test.
		assertEquals("1.0", server.last("checkVersion").get("configVersion"));
	}

	// ---- Notifications ----

	@Test
	public void notificationsListTheUsersMessagesAndOpenThem() {
		String tel = "13505000013";
		merchant(tel, PWD);
		server.state.messages.add(message(tel, "0", "维护通知", "今晚停机维护", null));
		server.state.messages.add(message(tel, "1", "新功能", "", server.baseUrl() + "/appweb/help"));
		// This message belongs to another tel, so the list must hold exactly the two above.
		server.state.messages.add(message("13505000099", "0", "别人的", "不该看到", null));
		login(tel, PWD);
		NotificationActivity list = start(NotificationActivity.class);
		ListView lv = list.findViewById(R.id.listview);
		waitFor("the messages", () -> lv.getAdapter().getCount() == 2);
		// Item 0 has no link and opens the message screen; item 1 has a link and opens the
		// browser.
		lv.performItemClick(null, 0, 0);
		MsgActivity msg = next(list, MsgActivity.class);
		// The "\n" suffix checks the whole text of one TextView, since text() ends each view's
		// text with a newline.
		assertTrue(text(msg).contains("维护通知\n"));
		assertTrue(text(msg).contains("今晚停机维护"));
		lv.performItemClick(null, 1, 1);
		assertEquals(server.baseUrl() + "/appweb/help", opened(WebBrowserActivity.class).getStringExtra("url"));
	}

	@Test
	public void notificationsWithNoMessagesSayNoData() {
		String tel = "13505000014";
		merchant(tel, PWD);
		login(tel, PWD);
		NotificationActivity list = start(NotificationActivity.class);
		waitFor("the empty list", () -> list.findViewById(R.id.layout_no_data).getVisibility() == View.VISIBLE);
		// With no data the loading indicator must be gone.
		assertEquals(View.GONE, list.findViewById(R.id.layout_load_info).getVisibility());
	}

	// ---- Rate, settings, contact, user guide ----

	@Test
	public void myRateShowsTheUsersRatesAndLimits() {
		String tel = "13505000015";
		merchant(tel, PWD);
		JSONObject u = server.state.users.get(tel);
		u.put("commission", "0.6");
		u.put("commissionD0", "0.5");
		u.put("commissionD0Fee", "2");
		u.put("withdrawLimit", "50000");
		u.put("settleCycle", "0");
		u.put("alipayD0Rate", "0.38");
		u.put("alipayD0Fee", "0");
		u.put("wechatD0Rate", "0.4");
		u.put("wechatD0Fee", "1");
		login(tel, PWD);
		String t = text(start(MyRateActivity.class));
		// Each value is checked as a whole view text: "0.6" becomes "0.60%", commissionD0 "0.5"
		// with fee "2" becomes "0.50%+2元", settleCycle "0" shows "实时到账", and a zero Alipay fee
		// leaves "0.38%" alone.
		for (String s : new String[] { "0.60%", "0.50%+2元", "50000元/日", "实时到账", "0.38%", "0.40%+1元" })
			assertTrue(s + " in " + t, t.contains(s + "\n"));
	}

	@Test
	public void settingsKeepTheVoicePrompt() {
		// The voice prompt starts on; each loadConfig re-reads the stored setting, so the checks
		// prove each click was saved.
		assertTrue(app.isVoicePrompt());
		SettingsActivity settings = start(SettingsActivity.class);
		settings.findViewById(R.id.layout_voice_prompt).performClick();
		app.loadConfig();
		assertFalse(app.isVoicePrompt());
		settings.findViewById(R.id.toggle_voice_prompt).performClick();
		app.loadConfig();
		assertTrue(app.isVoicePrompt());
	}

	@Test
	public void contactShowsTheHotlineAndDialsIt() {
		ContactActivity contact = start(ContactActivity.class);
		String hotline = app.getTel();
		assertTrue(text(contact).contains(hotline + "\n"));
		contact.findViewById(R.id.htv_tel).performClick();
		// The dial intent strips dashes, so a hotline "400-111-2222" would dial "tel:4001112222".
		assertEquals("tel:" + hotline.replace("-", ""), viewed().getDataString());
	}

	@Test
	public void userGuidePagesToItsEnterButton() {
		UserGuideActivity guide = start(UserGuideActivity.class);
		ViewPager pager = guide.findViewById(R.id.userguide_svp_pager);
		// Six dots stand for six guide pages; paging to the last and idling lets it lay out.
		assertEquals(6, ((ViewGroup) guide.findViewById(R.id.layout_dots)).getChildCount());
		for (int i = 1; i < 6; i++)
			pager.setCurrentItem(i);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View enter = null;
		// The enter button is taken from whichever page shows it.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i).findViewById(R.id.userguide_btn_enter).getVisibility() == View.VISIBLE)
				enter = pager.getChildAt(i).findViewById(R.id.userguide_btn_enter);
		enter.performClick();
		assertTrue(guide.isFinishing());
	}

	// ---- helpers ----

	private static JSONObject banner(String id, String readed) {
		// An ordered fastjson object keeps the keys in insertion order.
		JSONObject b = new JSONObject(true);
		b.put("id", id);
		b.put("imageUrl", server.baseUrl() + "/files/banner" + id + ".png");
		b.put("readed", readed);
		return b;
	}

	private static JSONObject release(String resType, String version, String file, String notes) {
		JSONObject r = new JSONObject(true);
		r.put("appResType", resType);
		r.put("appVer", version);
		r.put("updateType", "0");
		r.put("fileSize", "0");
		r.put("url", server.baseUrl() + "/files/" + file);
		r.put("notes", notes);
		return r;
	}

	private static JSONObject message(String tel, String type, String title, String text, String link) {
		JSONObject m = new JSONObject(true);
		// The id is one more than the current count, taken before the message is added, so ids run
		// 1, 2, 3 in the order of adding.
		m.put("id", String.valueOf(server.state.messages.size() + 1));
		m.put("tel", tel);
		m.put("msgType", type);
		m.put("linkTitle", title);
		m.put("pushMessage", text);
		m.put("link", link);
		m.put("readed", "false");
		m.put("createDate", "2024-01-01T10:00:00");
		return m;
	}

	/** A custom message as the push service hands it to the app. */
	private void push(String message) {
		// The text is passed in the extra the receiver reads as a custom message.
		Bundle extras = new Bundle();
		extras.putString(JPushInterface.EXTRA_MESSAGE, message);
		deliver(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).putExtras(extras));
	}

	/** A notification as the push service hands it to the app (received or opened). */
	private void notification(String action, String extra) {
		Bundle extras = new Bundle();
		// The notification id, title, alert and extra JSON match what the opened-notification test
		// expects to see.
		extras.putInt(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		extras.putString(JPushInterface.EXTRA_NOTIFICATION_TITLE, "维护通知");
		extras.putString(JPushInterface.EXTRA_ALERT, "今晚停机维护");
		extras.putString(JPushInterface.EXTRA_EXTRA, extra);
		deliver(new Intent(action).putExtras(extras));
	}

	/**
	 * Counts getHomeMsg requests for one merchant, holding the list's lock while reading as
	 * lastIso() does.
	 */
	private static int homeMsgRequests(String merchantId) {
		int n = 0;
		synchronized (server.requests) {
			for (stubserver.Backend.Request r : server.requests)
				if ("getHomeMsg".equals(r.cmd()) && merchantId.equals(r.get("merchantId")))
					n++;
		}
		return n;
	}

	private byte[] asset(String name) throws Exception {
		try (InputStream in = app.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Copies the whole asset into memory.
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	/**
	 * Each banner block holds its own ViewPager under the id viewPager.
	 */
	private static ViewGroup banners(View home, int id) {
		return (ViewGroup) home.findViewById(id).findViewById(R.id.viewPager);
	}

	private static int bannerCount(View home, int id) {
		return ((ViewPager) banners(home, id)).getAdapter().getCount();
	}

	/** Waits for the app to start a screen of the class and gives its intent. */
	private static Intent opened(Class<?> cls) {
		// Matches by full class name on intents that have a component.
		return started(cls.getSimpleName(), it -> it.getComponent() != null && it.getComponent().getClassName().equals(cls.getName()));
	}

	/** Waits for the app to ask the system to view something (a file to install, a number to dial). */
	private static Intent viewed() {
		// Matches any ACTION_VIEW intent, such as an install or a dial.
		return started("a view intent", it -> Intent.ACTION_VIEW.equals(it.getAction()));
	}

	private static Intent started(String what, java.util.function.Predicate<Intent> wanted) {
		ShadowApplication a = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] it = new Intent[1];
		waitFor(what, () -> {
			// Each intent taken from the queue is consumed; ones that don't match are dropped, and
			// the first match is returned.
			while ((it[0] = a.getNextStartedActivity()) != null)
				if (wanted.test(it[0]))
					return true;
			return false;
		});
		return it[0];
	}

	/**
	 * Hands byte arrays to JUnit, which reports the first index where they differ.
	 */
	private static void assertArrayEquals(byte[] a, byte[] b) {
		org.junit.Assert.assertArrayEquals(a, b);
	}
}
