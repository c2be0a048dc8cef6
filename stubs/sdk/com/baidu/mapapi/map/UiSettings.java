/* Stand-in for the Baidu map SDK (a map renderer): the gesture settings of a map. */
package com.baidu.mapapi.map;

public class UiSettings {
	private boolean allGesturesEnabled = true;

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}
}
