// Stand-in for the Baidu SDK (see README): the map of a MapView. It keeps the status, overlays,
// info window, my-location data and listeners that the code sets, gives them back, and calls the
// listeners: a status change after the status is set or animated, or the map is dragged; a marker
// click or a map click after a tap on the view.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	static final float MIN_ZOOM = 3, MAX_ZOOM = 19;

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	private final MapView view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status = new MapStatus(12, new LatLng(39.915, 116.404));
	InfoWindow infoWindow;
	MyLocationData myLocationData;
	boolean myLocationEnabled;
	MyLocationConfiguration myLocationConfiguration;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private OnMapStatusChangeListener statusChangeListener;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setMapStatus(MapStatusUpdate update) {
		changeStatus(update.applyTo(status));
	}

	/**
	 * Applies the change at once with no animation frames, unlike the SDK, which animates the
	 * change over time.
	 */
	public void animateMapStatus(MapStatusUpdate update) {
		changeStatus(update.applyTo(status));
	}

	/** The new status shows at once; the listener hears start, change and finish on the main thread. */
	void changeStatus(final MapStatus newStatus) {
		status = newStatus;
		view.requestLayout();
		view.invalidate();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (statusChangeListener != null) {
					statusChangeListener.onMapStatusChangeStart(newStatus);
					statusChangeListener.onMapStatusChange(newStatus);
					statusChangeListener.onMapStatusChangeFinish(newStatus);
				}
			}
		});
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.newOverlay(this);
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	void remove(Overlay overlay) {
		overlays.remove(overlay);
		view.invalidate();
	}

	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	/** Removes the overlays and the info window. */
	public void clear() {
		overlays.clear();
		hideInfoWindow();
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		view.addView(window.view);
	}

	public void hideInfoWindow() {
		if (infoWindow != null) {
			view.removeView(infoWindow.view);
			infoWindow = null;
		}
		view.invalidate();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		view.invalidate();
	}

	/**
	 * Stored only: drawing ignores the mode, direction flag and marker, and FOLLOWING never moves
	 * the map, unlike the SDK.
	 */
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidate();
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	/** A tap on the view: the nearest marker within 48 px, else a map click. */
	void tap(float x, float y) {
		Marker hit = null;
		double best = 48;
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			if (overlay instanceof Marker) {
				Point p = toScreen(((Marker) overlay).position);
				double d = Math.hypot(p.x - x, p.y - y);
				if (d <= best) {
					best = d;
					hit = (Marker) overlay;
				}
			}
		}
		if (hit != null && markerClickListener != null) {
			markerClickListener.onMarkerClick(hit);
		} else if (hit == null && mapClickListener != null) {
			mapClickListener.onMapClick(fromScreen(x, y));
		}
	}

	/** A drag on the view moves the target by the pixels dragged. */
	void drag(float dx, float dy, boolean finished) {
		LatLng t = status.target;
		double ppd = pixelsPerDegree();
		status = new MapStatus(status.zoom, new LatLng(t.latitude + dy / ppd, t.longitude - dx / ppd));
		view.invalidate();
		if (statusChangeListener != null) {
			if (finished) {
				statusChangeListener.onMapStatusChangeFinish(status);
			} else {
				statusChangeListener.onMapStatusChange(status);
			}
		}
	}

	void dragStart() {
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChangeStart(status);
		}
	}

	/**
	 * A flat projection, linear in degrees with no Mercator scaling, so it only approximates where
	 * the SDK would place points far from the target.
	 */
	private double pixelsPerDegree() {
		return 256 * Math.pow(2, status.zoom) / 360;
	}

	Point toScreen(LatLng point) {
		double ppd = pixelsPerDegree();
		return new Point((int) (view.getWidth() / 2 + (point.longitude - status.target.longitude) * ppd),
				(int) (view.getHeight() / 2 - (point.latitude - status.target.latitude) * ppd));
	}

	LatLng fromScreen(float x, float y) {
		double ppd = pixelsPerDegree();
		return new LatLng(status.target.latitude - (y - view.getHeight() / 2) / ppd,
				status.target.longitude + (x - view.getWidth() / 2) / ppd);
	}
}
