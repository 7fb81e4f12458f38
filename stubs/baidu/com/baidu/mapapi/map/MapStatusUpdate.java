// Stand-in for the Baidu SDK (see README). A change of the map status: what it gives replaces the current status.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

	private final MapStatus change;

	MapStatusUpdate(MapStatus change) {
		this.change = change;
	}

	MapStatus applyTo(MapStatus status) {
		LatLng target = change.target != null ? change.target : status.target;
		float zoom = change.zoom >= 0 ? change.zoom : status.zoom;
		return new MapStatus(Math.max(BaiduMap.MIN_ZOOM, Math.min(BaiduMap.MAX_ZOOM, zoom)), target);
	}
}
