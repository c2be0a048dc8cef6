/* Stand-in for the Baidu map SDK (a map renderer): a change of zoom level or centre. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final Float zoom;
	final LatLng center;

	MapStatusUpdate(Float zoom, LatLng center) {
		this.zoom = zoom;
		this.center = center;
	}
}
