/* Stand-in backend: what the app has written, kept in memory so that a later read shows it. */
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class State {
	/** Registered users by phone number: their fields as the app reads them back (password hash included). */
	public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
	/** Captchas issued, by phone number. */
	public final Map<String, String> captchas = new ConcurrentHashMap<>();
}
