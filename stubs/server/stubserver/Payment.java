/*
 * Stand-in backend, card payment: the signature that the signing screen uploads after a trade (kept with the trade),
 * the trade's voucher image at /appweb/voucher, and the merchant's last card sale (getLastTransDetail), which the app
 * asks for when a sale's reply was lost. Card sales are the ISO host's (State.sales), online card pays Shop's.
 */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class Payment {

	static void register(Backend b) {
		State s = b.state;
		// type = the trade's chType ("1" online card pay, else a card sale), appFlowNo, file pic = the signature (JPEG)
		b.on("webapp", "signature", r -> {
			JSONObject t = trade(s, r.get("type"), r.get("appFlowNo"));
			if (t == null || r.files.get("pic") == null)
				return Backend.fail("交易不存在");
			b.files.put("signature-" + r.get("appFlowNo") + ".jpg", r.files.get("pic"));
			t.put("sign", true);
			return Backend.ok(null);
		});

		// the voucher of a trade as a PNG: id = the trade's id or appFlowNo, chType as in signature
		b.page("/appweb/voucher", r -> {
			JSONObject t = trade(s, r.get("chType"), r.get("id"));
			if (t == null)
				return Backend.fail("交易不存在");
			JSONObject u = Wallet.user(s, t.getString("merchantId"));
			String id = t.getString("1".equals(r.get("chType")) ? "id" : "appFlowNo");
			BufferedImage slip = new BufferedImage(384, 480, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = slip.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, slip.getWidth(), slip.getHeight());
			g.setColor(Color.BLACK);
			String[] lines = { "POS签购单", "商户: " + (u == null ? "" : u.getString("merchantName")),
					"卡号: " + mask(t.getString("cardNo")), "金额: " + Wallet.yuan(t.getLongValue("amount")) + "元",
					"时间: " + (t.containsKey("dateTime") ? t.getString("dateTime") : t.getString("payDate")),
					"参考号: " + (t.containsKey("refNo") ? t.getString("refNo") : id),
					"2".equals(t.getString("status")) ? "已撤销" : "交易成功", "持卡人签名:" };
			for (int i = 0; i < lines.length; i++)
				g.drawString(lines[i], 16, 32 + i * 28);
			byte[] sign = b.files.get("signature-" + id + ".jpg");
			if (sign != null)
				g.drawImage(ImageIO.read(new ByteArrayInputStream(sign)), 16, 256, 352, 208, null);
			g.dispose();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(slip, "png", png);
			JSONObject reply = new JSONObject();
			reply.put("image", png.toByteArray());
			return reply;
		});

		// the merchant's newest card sale, or data null
		b.on("webapp", "getLastTransDetail", r -> {
			JSONObject last = null;
			synchronized (s.sales) {
				for (JSONObject x : s.sales)
					if (x.getString("merchantId") != null && x.getString("merchantId").equals(r.get("merchantId")))
						last = x;
			}
			if (last == null)
				return Backend.ok(null);
			JSONObject d = new JSONObject(true);
			d.put("amount", Wallet.yuan(last.getLongValue("amount")));
			for (String k : new String[] { "appFlowNo", "refNo", "cardNo", "dateTime" })
				d.put(k, last.getString(k));
			JSONObject u = Wallet.user(s, last.getString("merchantId"));
			d.put("merchantName", u == null ? null : u.getString("merchantName"));
			d.put("statusText", "2".equals(last.getString("status")) ? "已撤销" : "交易成功");
			d.put("sign", last.getBooleanValue("sign"));
			return Backend.ok(d);
		});
	}

	/** A trade by chType and id: "1" an online card pay by its id, else a card sale by its id or appFlowNo. */
	static JSONObject trade(State s, String chType, String id) {
		if (id == null)
			return null;
		if ("1".equals(chType))
			return Financing.find(s.onlinePays, id);
		synchronized (s.sales) {
			for (JSONObject x : s.sales)
				if (id.equals(x.getString("id")) || id.equals(x.getString("appFlowNo")))
					return x;
		}
		return null;
	}

	static String mask(String cardNo) {
		return cardNo == null || cardNo.length() < 10 ? cardNo
				: cardNo.substring(0, 6) + "******" + cardNo.substring(cardNo.length() - 4);
	}
}
