package com.zalraria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.device.DeviceType;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.LoginActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.CustomDialog;
import com.zalraria.ui.dialog.TradeProcessDialog;
import com.zalraria.utils.PayUtils;

import stubserver.Accounts;
import stubserver.Backend;

/**
 * Runs the app's own screens against the backend stand-in, started in this JVM on a free port; the
 * app reaches it through its own setting, the config XML that App.loadConfig reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected static Backend server;
	protected App app;
	/** The serial number of the reader that merchantWithSignedInReader bound. */
	protected String readerSn;

	@Before
	public void pointAppAtServer() throws Exception {
		// a fresh stand-in for every test: what one test writes is not seen by the next
		if (server != null)
			server.stop();
		server = new Backend(0);
		app = (App) RuntimeEnvironment.getApplication();
		String host = "127.0.0.1:" + server.port();
		String xml = "<config><configVersion>1.0</configVersion><server><host>" + host + "</host><isoHost>" + host
				+ "</isoHost></server></config>";
		try (FileOutputStream out = new FileOutputStream(AppInitializer.getConfigFilePath(app))) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		app.loadConfig();
	}

	/**
	 * Puts a registered, bound and approved merchant (every function on) into the stand-in; returns its merchantId.
	 * Its fields are server.state.users.get(tel).
	 */
	protected static String merchant(String tel, String pwd) {
		JSONObject u = Accounts.newUser(server.state, tel, PayUtils.encryptPwd(tel, pwd));
		u.put("merchantName", "测试商户" + tel.substring(7));
		u.put("status", "1");
		u.put("merchantStatus", "4");
		u.put("controlBitmap", "11111111111");
		u.put("accName", "张三");
		u.put("accNo", "6222020200112233445");
		u.put("branchName", "中国工商银行深圳分行");
		u.put("identityNo", "440301199001011234");
		return u.getString("merchantId");
	}

	/**
	 * Logs the user in on the app's login screen (as one who has already passed the first lock-pattern offer) and
	 * returns the main screen it opens.
	 */
	protected MainActivity login(String tel, String pwd) {
		LoginActivity login = start(LoginActivity.class);
		app.setFirstSetLockPattern(false);
		((TextView) login.findViewById(R.id.edit_user_name)).setText(tel);
		((TextView) login.findViewById(R.id.edit_password)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
		return next(login, MainActivity.class);
	}

	/**
	 * A merchant (password abc12345) with a reader of the type (SN "51" + tel.substring(3), kept in readerSn) bound to it
	 * in the stand-in, logged in. Returns the main screen.
	 */
	protected MainActivity merchantWithReader(String tel, DeviceType type) {
		TradeProcess.instance.stop();
		TradeProcess.instance.setController(null);
		String merchantId = merchant(tel, "abc12345");
		readerSn = "51" + tel.substring(3);
		System.setProperty("reader.sn", readerSn);
		JSONObject d = new JSONObject(true);
		d.put("serialNo", readerSn);
		d.put("merchantId", merchantId);
		d.put("terminalId", "1" + tel.substring(4));
		d.put("chMerchantId", "898" + tel);
		d.put("chTerminalId", "2" + tel.substring(4));
		d.put("batchNo", "000001");
		d.put("traceNo", "000001");
		server.state.readers.put(readerSn, d);
		app.setDeviceType(type);
		return login(tel, "abc12345");
	}

	/**
	 * merchantWithReader; then on the user tab the reader is picked, loads its main key and signs in. Returns the main
	 * screen.
	 */
	protected MainActivity merchantWithSignedInReader(String tel, DeviceType type) {
		MainActivity main = merchantWithReader(tel, type);
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_user).performClick();
		waitFor("user tab", () -> main.findViewById(R.id.icon_mainkey) != null);
		main.findViewById(R.id.icon_mainkey).performClick();
		pickReader(type + "-" + readerSn, "00:11:22:33:44:" + readerSn.substring(8));
		waitFor("main key", () -> "0820/102 00".equals(lastIso()) && TradeProcess.instance.tradeToken == null);
		main.findViewById(R.id.icon_signin).performClick();
		waitFor("sign-in", () -> "0800/003 00".equals(lastIso()) && TradeProcess.instance.tradeToken == null);
		return main;
	}

	/** The last ISO message of readerSn that the host answered, as "op respCode" (e.g. "0200/000000 00"), or null. */
	protected String lastIso() {
		synchronized (server.requests) {
			for (int i = server.requests.size() - 1; i >= 0; i--) {
				Backend.Request r = server.requests.get(i);
				if ("iso".equals(r.service) && readerSn.equals(r.get("serialNo")))
					return r.get("op") + " " + r.get("respCode");
			}
		}
		return null;
	}

	@After
	public void forgetReaderSettings() {
		System.clearProperty("reader.sn");
		System.clearProperty("reader.card");
	}

	/** Runs the main looper (advancing its clock) until the condition holds, for at most 15 s. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the activity to start another screen and starts that screen the way the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent[] started = new Intent[1];
		// intents without a component (the permission request) are not screens of the app
		waitFor("a screen after " + from.getClass().getSimpleName(),
				() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null && started[0].getComponent() != null);
		org.junit.Assert.assertEquals(expected.getName(), started[0].getComponent().getClassName());
		return start(expected, started[0]);
	}

	/**
	 * Plays the phone's radio (Robolectric's shadow adapter): once the app's Bluetooth picker searches, the one
	 * reader nearby is found, and it is picked in the picker's list.
	 */
	protected void pickReader(String name, String address) {
		waitFor("the reader picker", () -> ShadowDialog.getLatestDialog() instanceof CustomDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		waitFor("the Bluetooth search", () -> shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(w -> w.getIntentFilter().hasAction(BluetoothDevice.ACTION_FOUND)));
		shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
		BluetoothDevice reader = ShadowBluetoothDevice.newInstance(address);
		shadowOf(reader).setName(name);
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		ListView list = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		waitFor("the reader in the picker", () -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
	}

	/** The text of the trade process dialog while it shows, else "". */
	protected static String tradeDialog() {
		TradeProcessDialog d = TradeProcessDialog.getInstance();
		StringBuilder sb = new StringBuilder();
		if (d != null && d.isShowing())
			collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** The first view of the class in the tree, or null. */
	protected static <T extends View> T findView(View v, Class<T> cls) {
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = findView(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		return null;
	}

	/**
	 * Delivers a broadcast (a push from the JPush service) to the receiver that the manifest declares for it, as the
	 * system does; Robolectric does not register manifest receivers, so sendBroadcast would not reach it.
	 */
	protected static void deliver(Intent intent) {
		android.content.Context app = RuntimeEnvironment.getApplication();
		java.util.List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		org.junit.Assert.assertEquals(1, found.size());
		try {
			((android.content.BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).getConstructor().newInstance())
					.onReceive(app, intent);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first visible TextView (a Button too) in the tree that shows the label, or null. */
	protected static View find(View v, String label) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && label.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), label);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Waits for a showing dialog with the text; returns it. */
	protected static Dialog dialog(String text) {
		waitFor("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** Clicks the dialog's button with the label and runs what that posts. */
	protected static void click(Dialog d, String button) {
		find(d.getWindow().getDecorView(), button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text of every TextView of the dialog, one per line. */
	protected static String text(Dialog d) {
		StringBuilder sb = new StringBuilder();
		collect(d.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	/** The page of the main screen's ViewPager that holds the view. */
	protected static View page(MainActivity main, int id) {
		ViewPager pager = main.findViewById(R.id.id_viewpager);
		View[] found = new View[1];
		waitFor("the page with " + main.getResources().getResourceEntryName(id), () -> {
			for (int i = 0; i < pager.getChildCount(); i++)
				if (pager.getChildAt(i).findViewById(id) != null)
					return (found[0] = pager.getChildAt(i)) != null;
			return false;
		});
		return found[0];
	}

	/** Keys the PIN on the app's PIN pad (its digits are shuffled) and confirms. */
	protected static void pin(PwdInputActivity pad, String pin) {
		for (char c : pin.toCharArray())
			for (int id : new int[] { R.id.text_num0, R.id.text_num1, R.id.text_num2, R.id.text_num3, R.id.text_num4,
					R.id.text_num5, R.id.text_num6, R.id.text_num7, R.id.text_num8, R.id.text_num9 })
				if (((TextView) pad.findViewById(id)).getText().toString().equals(String.valueOf(c)))
					pad.findViewById(id).performClick();
		pad.findViewById(R.id.btn_next).performClick();
	}

	/** The text of every TextView on the screen, one per line. */
	protected static String text(Activity a) {
		StringBuilder sb = new StringBuilder();
		collect(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}
}
