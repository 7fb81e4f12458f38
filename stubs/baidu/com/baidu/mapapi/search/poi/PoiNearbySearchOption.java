// Stand-in for the Baidu SDK (see README).
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

public class PoiNearbySearchOption {

	LatLng location;
	String keyword;
	int radius = 3000;
	int pageNum;

	public PoiNearbySearchOption location(LatLng location) { this.location = location; return this; }
	public PoiNearbySearchOption keyword(String keyword) { this.keyword = keyword; return this; }
	public PoiNearbySearchOption radius(int radius) { this.radius = radius; return this; }
	/**
	 * Never read: all matches come in one answer, unlike the SDK's pages.
	 */
	public PoiNearbySearchOption pageNum(int pageNum) { this.pageNum = pageNum; return this; }
}
