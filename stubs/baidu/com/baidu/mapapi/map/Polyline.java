// Stand-in for the Baidu SDK (see README).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class Polyline extends Overlay {

	final List<LatLng> points;
	final int width, color;

	Polyline(BaiduMap map, List<LatLng> points, int width, int color) {
		super(map);
		this.points = points;
		this.width = width;
		this.color = color;
	}
}
