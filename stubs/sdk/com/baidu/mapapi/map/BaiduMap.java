/* Stand-in for the Baidu map SDK (a map renderer): the map state of a MapView. Nothing is drawn;
 * an info window's view is added to the MapView so its text is on screen. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private final List<MarkerOptions> overlays = new ArrayList<MarkerOptions>();
	private int mapType = MAP_TYPE_NORMAL;
	private float zoom;
	private LatLng center;
	private InfoWindow infoWindow;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.zoom != null) {
			zoom = update.zoom;
		}
		if (update.center != null) {
			center = update.center;
		}
	}

	public void showInfoWindow(InfoWindow window) {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.view);
		}
		infoWindow = window;
		mapView.addView(window.view);
	}

	public void addOverlay(MarkerOptions options) {
		overlays.add(options);
	}
}
