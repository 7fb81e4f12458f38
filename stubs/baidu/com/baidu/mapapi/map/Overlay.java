// Stand-in for the Baidu SDK (see README). An overlay that the map holds until it is removed or the map is cleared.
package com.baidu.mapapi.map;

public class Overlay {

	final BaiduMap map;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.remove(this);
	}
}
