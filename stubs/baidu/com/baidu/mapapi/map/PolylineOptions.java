// Stand-in for the Baidu SDK (see README).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class PolylineOptions extends OverlayOptions {

	private List<LatLng> points;
	private int width = 5, color = 0xff000000;
	private List<BitmapDescriptor> textures;
	private List<Integer> textureIndex;

	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions points(List<LatLng> points) {
		if (points == null || points.size() < 2) {
			throw new IllegalArgumentException("a polyline needs at least two points");
		}
		this.points = points;
		return this;
	}

	/**
	 * Textures are stored but never drawn; only colour and width show, unlike the SDK.
	 */
	public PolylineOptions customTextureList(List<BitmapDescriptor> textures) {
		this.textures = textures;
		return this;
	}

	public PolylineOptions textureIndex(List<Integer> textureIndex) {
		this.textureIndex = textureIndex;
		return this;
	}

	@Override
	Overlay newOverlay(BaiduMap map) {
		return new Polyline(map, points, width, color);
	}
}
