// Stand-in for the Baidu SDK (see README).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdateFactory {

	public static MapStatusUpdate newMapStatus(MapStatus status) {
		return new MapStatusUpdate(status);
	}

	public static MapStatusUpdate newLatLng(LatLng target) {
		return new MapStatusUpdate(new MapStatus(-1, target));
	}

	public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
		return new MapStatusUpdate(new MapStatus(zoom, target));
	}

	public static MapStatusUpdate zoomBy(float amount, MapStatus status) {
		return new MapStatusUpdate(new MapStatus(status.zoom + amount, null));
	}
}
