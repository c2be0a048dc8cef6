package com.zalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;

import com.zalraria.device.DeviceConnectType;
import com.zalraria.device.DeviceType;
import com.zalraria.device.controller.DeviceController;
import com.zalraria.trades.GetParamTrans;
import com.zalraria.trades.TradeProcess;
import com.zalraria.trades.TransHandlerListener;
import com.zalraria.ui.DeviceListActivity;
import com.zalraria.ui.DeviceSelectActivity;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;

/** Choosing and binding a reader; the reader layer under TradeProcess. */
public class ReaderJobTest extends JobTestBase {

	/** The reader left connected by an earlier test is unplugged: TradeProcess and the readers are static. */
	@Before
	@After
	public void noReader() {
		DeviceController c = TradeProcess.instance.getController();
		if (c != null && c.isConnected())
			c.disConnect(true);
		TradeProcess.instance.setController(null);
		TradeProcess.instance.stop();
		TradeProcess.instance.clearDeviceParams();
		// the reader's answer comes a moment later
		long end = System.currentTimeMillis() + 400;
		waitFor("the reader to go", () -> System.currentTimeMillis() > end);
		System.clearProperty("reader.sn");
		System.clearProperty("reader.keys");
	}

	/** The audio reader is pulled out of the headset jack. */
	private void unplug() {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Home's "more" tile, then balance query in its popup: a trade that checks the reader's binding. */
	private void queryBalance(MainActivity main) {
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_home).performClick();
		main.findViewById(R.id.layout_gengduoxuanxiang).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.layout_yukuanchaxun).performClick();
	}

	/** Presses the button with this text in the dialog shown last. */
	private static void press(String text) {
		waitFor("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
		button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
	}

	private static Button button(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null)
					return b;
			}
		return null;
	}

	/** A reader bound to a merchant in the stand-in. */
	private static void bound(String sn, String merchantId) {
		JSONObject d = new JSONObject(true);
		d.put("serialNo", sn);
		d.put("merchantId", merchantId);
		d.put("terminalId", "1" + sn.substring(3));
		d.put("chMerchantId", "898000" + sn);
		d.put("chTerminalId", "2" + sn.substring(3));
		d.put("batchNo", "000001");
		d.put("traceNo", "000001");
		server.state.readers.put(sn, d);
	}

	/** The ISO messages the host got from the reader. */
	private static long isoRequests(String sn) {
		synchronized (server.requests) {
			return server.requests.stream().filter(r -> "iso".equals(r.service) && sn.equals(r.get("serialNo"))).count();
		}
	}

	/** The picture the trade dialog shows. */
	private static int picture() {
		ImageView image = TradeProcessDialog.getInstance().findViewById(R.id.image_show);
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/** Waits for the EMV step that follows a binding to download the IC parameters to their end and close its progress. */
	private static void emvStepEnds() {
		waitFor("the IC parameter download", () -> {
			synchronized (server.requests) {
				return server.requests.stream().anyMatch(r -> "0800/370".equals(r.get("op")) && "00".equals(r.get("respCode")));
			}
		});
		waitFor("the EMV progress closed", () -> TradeProcess.instance.tradeToken == null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && !(d instanceof TradeProcessDialog)));
	}

	/** The user tab's device management row opens the merchant's readers. */
	private DeviceListActivity deviceList(MainActivity main) {
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_user).performClick();
		waitFor("the user tab", () -> main.findViewById(R.id.icon_dev_bind) != null);
		int asked = server.requests.size();
		main.findViewById(R.id.icon_dev_bind).performClick();
		DeviceListActivity list = next(main, DeviceListActivity.class);
		waitFor("the merchant's readers", () -> server.requests.size() > asked && server.last("getMerchantDevice") != null);
		return list;
	}

	/** Taps the type in the grid of the app's reader types. */
	private void pickType(DeviceSelectActivity select, String typeName) {
		GridView grid = select.findViewById(R.id.grid_devices);
		assertEquals(app.getDeviceTypeList().length, grid.getAdapter().getCount());
		int position = 0;
		while (!app.getDeviceTypeList()[position].getName().equals(typeName))
			position++;
		grid.performItemClick(null, position, position);
	}

	/** No PIN pad was opened on the phone. */
	private static void noPinPad(Activity from) {
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;)
			assertTrue(i.getComponent() == null || !PwdInputActivity.class.getName().equals(i.getComponent().getClassName()));
	}

	/** Add -> the type grid -> pick the type -> OK; returns to the list, which binds. */
	private void addReader(DeviceListActivity list, String typeName) {
		list.findViewById(R.id.btn_add).performClick();
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		shadowOf(list).getNextStartedActivity();
		DeviceSelectActivity select = start(DeviceSelectActivity.class, pick);
		pickType(select, typeName);
		select.findViewById(R.id.btn_ok).performClick();
		assertTrue(select.isFinishing());
		shadowOf(list).receiveResult(pick, Activity.RESULT_OK, null);
	}

	/**
	 * The user tab's device list -> Add -> the reader type (saved) -> the Bluetooth picker -> the reader's
	 * parameters, binding and sign-in, each step in the trade dialog with the type's pictures -> the reader in the list.
	 */
	@Test
	public void addAReaderFromTheDeviceList() {
		String merchantId = merchant("13900000711", "abc12345");
		MainActivity main = login("13900000711", "abc12345");
		DeviceListActivity list = deviceList(main);
		assertFalse(text(list).contains("2700000001"));

		addReader(list, "P27");
		// the pick is saved
		app.setDeviceType(DeviceType.NONE);
		app.loadConfig();
		assertEquals(DeviceType.P27, app.getDeviceType());

		// each step shows in the trade dialog with the P27's pictures
		waitFor("the reader check", () -> tradeDialog().contains("正在检测设备"));
		assertEquals(R.drawable.p27_connect, picture());
		waitFor("the Bluetooth search", () -> tradeDialog().contains("正在搜索蓝牙设备"));
		assertEquals(R.drawable.p27_search, picture());
		pickReader("P27-0001", "00:11:22:33:44:71");
		waitFor("the binding", () -> tradeDialog().contains("设备绑定成功"));
		assertEquals(R.drawable.success, picture());

		Backend.Request bind = server.last("bindingPos");
		assertEquals("2700000001", bind.get("sn"));
		assertEquals(merchantId, bind.get("merchantNo"));
		assertEquals("2700000001", server.last("getTerminalInfo").get("sn"));
		// the sign-in after binding reached the host: the reader's batch moved on
		assertEquals("000002", server.state.readers.get("2700000001").getString("batchNo"));
		// then the EMV step downloads the IC parameters
		emvStepEnds();

		// the reader then shows in the list, connected
		list.finish();
		DeviceListActivity again = deviceList(main);
		waitFor("the reader in the list", () -> text(again).contains("2700000001"));
		assertTrue(text(again).contains("已连接"));
	}

	/** Each controller of the build connects through TradeProcess to its stand-in and reads its serial number. */
	@Test
	public void everyControllerReadsItsSerialNumber() {
		merchant("13900000712", "abc12345");
		login("13900000712", "abc12345");
		Object[][] readers = { { DeviceType.BBPOS, "5100000001" }, { DeviceType.I21B, "2100000001" },
				{ DeviceType.P27, "2700000001" }, { DeviceType.P8, "0800000001" }, { DeviceType.ME11, "NL00000001" },
				{ DeviceType.ME30, "NL00000001" }, { DeviceType.M60A1, "MF00000001" }, { DeviceType.M60A2, "MF00000001" } };
		for (Object[] r : readers) {
			DeviceType type = (DeviceType) r[0];
			app.setDeviceType(type);
			boolean[] done = new boolean[2];
			assertTrue(TradeProcess.instance.start(GetParamTrans.class, null, false, new TransHandlerListener() {
				public void onTransSucceed() {
					done[0] = true;
				}

				public void onTransFailed() {
					done[1] = true;
				}
			}));
			if (type.getConnectType() == DeviceConnectType.AUDIO) {
				waitFor("the plug prompt", () -> tradeDialog().contains("请插入刷卡器"));
				app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
			} else {
				pickReader(type + "-0001", "00:11:22:33:44:72");
			}
			waitFor(type + " connected", () -> done[0] || done[1]);
			assertTrue(type.toString(), done[0]);
			assertEquals(type.toString(), r[1], server.last("getTerminalInfo").get("sn"));
			assertEquals(type, TradeProcess.instance.getController().getDeviceType());
			noReader();
			if (type.getConnectType() == DeviceConnectType.AUDIO)
				unplug();
		}
		assertNull(TradeProcess.instance.tradeToken);
	}

	/** Binding a reader that another merchant holds is refused with the server's message; a trade with it, with the app's. */
	@Test
	public void aReaderOfAnotherMerchantIsRefused() {
		merchant("13900000713", "abc12345");
		String other = merchant("13900000714", "abc12345");
		System.setProperty("reader.sn", "2700000713");
		bound("2700000713", other);
		MainActivity main = login("13900000713", "abc12345");
		addReader(deviceList(main), "P27");
		pickReader("P27-0713", "00:11:22:33:44:73");
		waitFor("the refusal", () -> tradeDialog().contains("该设备已被其他商户绑定"));
		assertFalse(TradeProcess.instance.isControllerConnected());
		assertEquals(other, server.state.readers.get("2700000713").getString("merchantId"));

		queryBalance(main);
		pickReader("P27-0713", "00:11:22:33:44:73");
		waitFor("the refusal", () -> tradeDialog().contains("当前账号不能使用该设备"));
		waitFor("the reader let go", () -> TradeProcess.instance.getController() == null);
		noPinPad(main);
		assertEquals(0, isoRequests("2700000713"));
	}

	/** A trade with no reader type opens the type grid; an unbound reader is offered for binding there and then. */
	@Test
	public void aTradeOffersToBindAnUnboundReader() {
		String merchantId = merchant("13900000715", "abc12345");
		System.setProperty("reader.sn", "2700000715");
		MainActivity main = login("13900000715", "abc12345");
		assertEquals(DeviceType.NONE, app.getDeviceType());
		queryBalance(main);
		DeviceSelectActivity select = next(main, DeviceSelectActivity.class);
		pickType(select, "P27");
		assertTrue(select.isFinishing());
		assertEquals(DeviceType.P27, app.getDeviceType());
		pickReader("P27-0715", "00:11:22:33:44:75");
		press("确定"); // 当前设备未绑定，是否立即绑定？
		waitFor("the binding", () -> tradeDialog().contains("设备绑定成功"));
		emvStepEnds();
		assertEquals(merchantId, server.state.readers.get("2700000715").getString("merchantId"));
	}

	/**
	 * An audio reader connects when it is plugged into the headset jack; with no keypad of its own, the PIN is keyed on
	 * the phone's PIN pad, whose back button cancels the trade; pulling the reader out closes the PIN pad; the back key
	 * on the plug prompt ends the waiting trade.
	 */
	@Test
	public void audioReaderPlugsInAndTakesThePinOnThePhone() {
		merchant("13900000716", "abc12345");
		System.setProperty("reader.sn", "NL00000716");
		MainActivity main = login("13900000716", "abc12345");
		addReader(deviceList(main), "ME11");
		waitFor("the plug prompt", () -> tradeDialog().contains("请插入刷卡器"));
		assertEquals(R.drawable.me11_connect, picture());
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		waitFor("the binding", () -> tradeDialog().contains("设备绑定成功"));
		emvStepEnds();
		long signIn = isoRequests("NL00000716");

		queryBalance(main);
		PwdInputActivity pad = next(main, PwdInputActivity.class);
		assertTrue(text(pad).contains(standin.TestReader.PAN));
		pad.findViewById(R.id.btn_back).performClick();
		waitFor("the cancel", () -> tradeDialog().contains("交易取消"));
		assertNull(TradeProcess.instance.tradeToken);
		assertEquals(signIn, isoRequests("NL00000716"));

		queryBalance(main);
		PwdInputActivity again = next(main, PwdInputActivity.class);
		unplug();
		waitFor("the PIN pad closed", again::isFinishing);
		waitFor("the loss", () -> tradeDialog().contains("设备断开"));
		assertNull(TradeProcess.instance.tradeToken);

		queryBalance(main);
		waitFor("the plug prompt", () -> tradeDialog().contains("请插入刷卡器"));
		TradeProcessDialog.getInstance().onBackPressed(); // the back key, like the back icon, ends the waiting trade
		waitFor("the trade stopped", () -> TradeProcess.instance.tradeToken == null);
	}

	/**
	 * A reader with a keypad takes the PIN itself (no PIN pad on the phone); when nobody keys it, the PIN entry times
	 * out and the trade ends, so the next one can start.
	 */
	@Test
	public void keypadReaderTakesThePinAndItsTimeoutEndsTheTrade() {
		merchant("13900000717", "abc12345");
		System.setProperty("reader.sn", "NL00000717");
		MainActivity main = login("13900000717", "abc12345");
		addReader(deviceList(main), "ME30");
		pickReader("ME30-0717", "00:11:22:33:44:77");
		waitFor("the binding", () -> tradeDialog().contains("设备绑定成功"));
		emvStepEnds();
		queryBalance(main);
		waitFor("the balance", () -> tradeDialog().contains("当前账户余额为：10000元"));
		noPinPad(main);

		System.setProperty("reader.keys", "");
		queryBalance(main);
		waitFor("the PIN timeout", () -> tradeDialog().contains("交易超时，请重新操作"));
		TradeProcessDialog.getInstance().onBackPressed(); // the phone's back key closes the message
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.clearProperty("reader.keys");
		queryBalance(main);
		waitFor("the balance", () -> tradeDialog().contains("当前账户余额为：10000元"));
		assertTrue(ShadowToast.getTextOfLatestToast() == null || !ShadowToast.getTextOfLatestToast().contains("正在交易中"));
	}
}
