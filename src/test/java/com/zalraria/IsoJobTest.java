package com.zalraria;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.zalraria.device.DeviceType;
import com.zalraria.trades.TradeProcess;
import com.zalraria.ui.MainActivity;
import com.zalraria.ui.OtherActivity;
import com.zalraria.ui.PwdInputActivity;
import com.zalraria.ui.dialog.TradeProcessDialog;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.TestReader;
import stubserver.Backend;
import stubserver.IsoHost;

/** Sign-in, main key, IC parameters; balance query; the ISO host's A0 and declines. */
public class IsoJobTest extends JobTestBase {

	@Before
	public void freshReader() {
		TradeProcess.instance.stop();
		TradeProcess.instance.setController(null);
	}

	/** The user tab's main-key and sign-in icons, run in that order; the reader is picked on the first. */
	private MainActivity signedInReader(String tel) {
		MainActivity main = merchantWithReader(tel, DeviceType.BBPOS);
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_user).performClick();
		waitFor("user tab", () -> main.findViewById(R.id.icon_mainkey) != null);
		main.findViewById(R.id.icon_mainkey).performClick();
		pickReader("WisePad-" + readerSn, "00:11:22:33:44:" + readerSn.substring(8));
		waitFor("main key", () -> "0820/102".equals(lastOp()) && TradeProcess.instance.tradeToken == null);
		main.findViewById(R.id.icon_signin).performClick();
		waitFor("sign-in", () -> "0800/003".equals(lastOp()) && TradeProcess.instance.tradeToken == null);
		return main;
	}

	/** The last ISO message of this test's reader, e.g. "0800/003". */
	private String lastOp() {
		List<String> log = isoLog();
		return log.isEmpty() ? null : log.get(log.size() - 1).split(" ")[0];
	}

	/** The ISO messages of this test's reader that the host has answered, as "op respCode". */
	private List<String> isoLog() {
		List<String> ops = new ArrayList<>();
		synchronized (server.requests) {
			for (Backend.Request r : server.requests)
				if ("iso".equals(r.service) && readerSn.equals(r.get("serialNo")))
					ops.add(r.get("op") + " " + r.get("respCode"));
		}
		return ops;
	}

	/** Home's "more" tile, then balance query in its popup; the card is read and the PIN keyed on the PIN pad. */
	private void queryBalance(MainActivity main, String pin) {
		((View) main.findViewById(R.id.layout_discount).getParent()).findViewById(R.id.layout_home).performClick();
		main.findViewById(R.id.layout_gengduoxuanxiang).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.layout_yukuanchaxun).performClick();
		pin(next(main, PwdInputActivity.class), pin);
	}

	/** Main key and sign-in from the user tab: the reader gets the host's keys, the app the new batch and trace. */
	@Test
	public void mainKeyAndSignInFromUserTab() {
		signedInReader("13900000801");
		JSONObject keys = server.state.isoTerminals.get(readerSn);
		assertNotEquals(IsoHost.FACTORY_TMK, keys.getString("tmk"));
		assertEquals(Arrays.asList("0820/102 00", "0800/003 00"), isoLog().subList(isoLog().size() - 2, isoLog().size()));
		assertEquals("000002", TradeProcess.instance.getDeviceParams().getBatchNo());
		assertEquals("000002", TradeProcess.instance.getDeviceParams().getTraceNo());
		assertEquals("000002", server.state.readers.get(readerSn).getString("batchNo"));
		// the reader MACs with the MAC key the host gave
		byte[] data = "0200 a message".getBytes(), mac[] = new byte[1][];
		new Thread(() -> mac[0] = TradeProcess.instance.getController().calcMac(data)).start();
		waitFor("the reader's MAC", () -> mac[0] != null);
		assertArrayEquals(TestReader.ecbMac(TestReader.hex(keys.getString("mak")), data), mac[0]);
	}

	/** From OtherActivity: main key, sign-in, then the IC parameters, AIDs and CA keys page by page. */
	@Test
	public void otherActivityLoadsKeysAndIcParameters() {
		merchantWithReader("13900000802", DeviceType.BBPOS);
		OtherActivity other = start(OtherActivity.class);
		other.findViewById(R.id.button_main_key).performClick();
		pickReader("WisePad-" + readerSn, "00:11:22:33:44:" + readerSn.substring(8));
		waitFor("main key", () -> "0820/102".equals(lastOp()) && TradeProcess.instance.tradeToken == null);
		other.findViewById(R.id.button_sign_in).performClick();
		waitFor("sign-in", () -> "0800/003".equals(lastOp()) && TradeProcess.instance.tradeToken == null);
		waitFor("signed in shown", () -> tradeDialog().contains("签到成功"));
		int from = isoLog().size();
		other.findViewById(R.id.button_ic_params).performClick();
		waitFor("IC parameters", () -> "0800/371".equals(lastOp()) && TradeProcess.instance.tradeToken == null);
		assertEquals(Arrays.asList("0820/382 00", "0800/380 00", "0800/380 00", "0820/382 00", "0800/380 00", "0800/381 00",
				"0820/372 00", "0800/370 00", "0800/370 00", "0800/371 00"), isoLog().subList(from, isoLog().size()));
	}

	/** Balance query from Home's "more" popup: swiped card, PIN, the host's field 54 shown in yuan. */
	@Test
	public void balanceQueryFromHomeMorePopup() {
		MainActivity main = signedInReader("13900000803");
		Long before = server.state.balances.put(TestReader.PAN, 123456L);
		try {
			queryBalance(main, "123456");
			waitFor("balance", () -> tradeDialog().contains("当前账户余额为：1234.56元"));
			assertEquals("0200/310000 00", isoLog().get(isoLog().size() - 1));
		} finally { // the test card is every test's card
			if (before == null)
				server.state.balances.remove(TestReader.PAN);
			else
				server.state.balances.put(TestReader.PAN, before);
		}
	}

	/** Balance query with a chip card and a wrong PIN: the host declines and the app shows the host's code and message. */
	@Test
	public void declinedBalanceQueryShowsHostMessage() {
		MainActivity main = signedInReader("13900000804");
		System.setProperty("reader.card", "ic");
		queryBalance(main, "654321");
		waitFor("decline", () -> tradeDialog().contains("查余失败：55 密码错误"));
		assertEquals("0200/310000 55", isoLog().get(isoLog().size() - 1));
	}

	/**
	 * A0 (the host has no valid MAC key for the reader) offers a sign-in; signing in there loads new keys, and the next
	 * query's MAC is made with them.
	 */
	@Test
	public void hostA0PromptsSignIn() {
		MainActivity main = signedInReader("13900000805");
		JSONObject keys = server.state.isoTerminals.get(readerSn);
		keys.remove("mak"); // the host has lost the reader's working keys
		queryBalance(main, "123456");
		waitFor("sign-in offered", () -> tradeDialog().contains("请签到") && tradeDialog().contains("MAC校验错，请重新签到"));
		TradeProcessDialog.getInstance().findViewById(R.id.btn_ok).performClick();
		waitFor("signed in", () -> "0800/003".equals(lastOp()) && tradeDialog().contains("签到成功"));
		assertNotNull(keys.getString("mak"));
		queryBalance(main, "123456");
		waitFor("balance", () -> tradeDialog().contains("当前账户余额为："));
		assertEquals("0200/310000 00", isoLog().get(isoLog().size() - 1));
	}
}
