/*
 * Stand-in backend: the main screen's cmds. Home banners at bannerUrl (the mission screen's with resId
 * mission_banner) and the home messages of getHomeMsg, the users' messages (getMsg, paged), and the update offer of
 * checkVersion (the latest app or config release newer than what the app reports). All come from State.
 */
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

class MainScreen {

	static void register(Backend b) {
		State s = b.state;
		b.page("/appweb/res/banner", r -> Backend.ok(new JSONArray(new ArrayList<>(
				"mission_banner".equals(r.get("resId")) ? s.missionBanners : s.banners))));

		b.on("webapp", "getHomeMsg", r -> Backend.ok(new JSONArray(new ArrayList<>(
				s.homeMsgs.getOrDefault(r.get("merchantId"), List.of())))));

		// the user's messages, newest first, from start, at most limit
		b.on("webapp", "getMsg", r -> {
			List<JSONObject> mine = new ArrayList<>();
			for (JSONObject m : s.messages)
				if (m.getString("tel").equals(r.get("tel")))
					mine.add(m);
			int start = Integer.parseInt(r.get("start")), limit = Integer.parseInt(r.get("limit"));
			JSONObject data = new JSONObject(true);
			data.put("start", start);
			data.put("limit", limit);
			data.put("totalProperty", mine.size());
			data.put("root", mine.subList(Math.min(start, mine.size()), Math.min(start + limit, mine.size())));
			return Backend.ok(data);
		});
	}

	/** checkVersion: the app release if newer than "version", else the config release if newer than "configVersion". */
	static JSONObject checkVersion(State s, Backend.Request r) {
		JSONObject offer = newer(s.appRelease, r.get("version")) ? s.appRelease
				: newer(s.configRelease, r.get("configVersion")) ? s.configRelease : null;
		if (offer == null)
			return Backend.ok(null);
		JSONObject reply = Backend.ok(offer);
		reply.put("message", offer.getString("notes"));
		return reply;
	}

	/** Versions compare by their digits, as the app compares them ("1.0.1" is 101). */
	private static boolean newer(JSONObject release, String version) {
		return release != null && version != null && num(release.getString("appVer")) > num(version);
	}

	private static long num(String version) {
		String digits = version.replaceAll("\\D", "");
		return digits.isEmpty() ? 0 : Long.parseLong(digits);
	}
}
