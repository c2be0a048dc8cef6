/* Stand-in for the JPush client SDK (a push service): the callback that setAlias reports to. */
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int responseCode, String alias, Set<String> tags);
}
