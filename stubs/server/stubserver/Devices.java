/*
 * Stand-in backend: the card readers of /posp/webapp. Every serial number is a reader in stock; State.readers keeps
 * the ones bound to a merchant (sn -> serialNo, merchantId, terminalId, chMerchantId, chTerminalId, batchNo,
 * traceNo, the fields DeviceUtils.getDeviceParamsInfo reads). A reader bound to another merchant is refused.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class Devices {
	private static final AtomicInteger NEXT = new AtomicInteger(1);

	static void register(Backend b) {
		State s = b.state;
		// the serial numbers of the merchant's readers
		b.on("webapp", "getMerchantDevice", r -> {
			JSONArray sns = new JSONArray();
			for (JSONObject d : s.readers.values())
				if (d.getString("merchantId").equals(r.get("merchantNo")))
					sns.add(d.getString("serialNo"));
			return Backend.ok(sns);
		});

		// an unbound reader answers with an empty merchant number
		b.on("webapp", "getTerminalInfo", r -> {
			String sn = r.get("sn");
			if (sn == null || sn.isEmpty())
				return Backend.fail("未知的设备");
			JSONObject d = s.readers.get(sn);
			if (d != null)
				return Backend.ok(d);
			JSONObject free = new JSONObject(true);
			free.put("serialNo", sn);
			free.put("merchantId", "");
			return Backend.ok(free);
		});

		b.on("webapp", "bindingPos", r -> {
			String sn = r.get("sn"), merchantNo = r.get("merchantNo");
			if (sn == null || sn.isEmpty() || merchantNo == null || merchantNo.isEmpty())
				return Backend.fail("参数错误");
			JSONObject d = s.readers.get(sn);
			if (d != null && !d.getString("merchantId").equals(merchantNo))
				return Backend.fail("该设备已被其他商户绑定");
			if (d == null) {
				int n = NEXT.getAndIncrement();
				d = new JSONObject(true);
				d.put("serialNo", sn);
				d.put("merchantId", merchantNo);
				d.put("terminalId", String.format("%08d", 10000000 + n));
				d.put("chMerchantId", String.format("898%012d", n));
				d.put("chTerminalId", String.format("%08d", 20000000 + n));
				d.put("batchNo", "000001");
				d.put("traceNo", "000001");
				s.readers.put(sn, d);
			}
			return Backend.ok(d);
		});
	}
}
