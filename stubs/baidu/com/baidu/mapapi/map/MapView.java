// Stand-in for the Baidu SDK (see README): a plain view that draws its map's overlays and
// my-location point on a blank background; taps and drags go to its map, and its zoom buttons
// change the zoom.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

	private final BaiduMap map = new BaiduMap(this);
	private final ZoomControls zoomControls;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xFFEFEBE2);
		zoomControls = new ZoomControls(context);
		zoomControls.setOnZoomInClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.setMapStatus(MapStatusUpdateFactory.zoomBy(1, map.getMapStatus()));
			}
		});
		zoomControls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				map.setMapStatus(MapStatusUpdateFactory.zoomBy(-1, map.getMapStatus()));
			}
		});
		addView(zoomControls, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.RIGHT));
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControls.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * Does nothing: no scale bar is drawn, unlike the SDK.
	 */
	public void showScaleControl(boolean show) {
	}

	/**
	 * Empty, like onPause: there is no map rendering to resume or pause, unlike the SDK's MapView.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * Only clears the overlays and the info window, where the SDK's MapView releases its map.
	 */
	public void onDestroy() {
		map.clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		InfoWindow window = map.infoWindow;
		if (window != null) {
			Point p = map.toScreen(window.position);
			View v = window.view;
			int x = p.x - v.getMeasuredWidth() / 2, y = p.y + window.yOffset - v.getMeasuredHeight();
			v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : map.overlays) {
			if (overlay instanceof Polyline) {
				Polyline line = (Polyline) overlay;
				paint.setColor(line.color);
				paint.setStrokeWidth(line.width);
				for (int i = 1; i < line.points.size(); i++) {
					Point a = map.toScreen(line.points.get(i - 1)), b = map.toScreen(line.points.get(i));
					canvas.drawLine(a.x, a.y, b.x, b.y, paint);
				}
			} else if (overlay instanceof Marker) {
				// Markers are drawn as red circles and their icon is ignored, unlike the SDK,
				// which draws the icon.
				Point p = map.toScreen(((Marker) overlay).position);
				paint.setColor(Color.RED);
				canvas.drawCircle(p.x, p.y, 16, paint);
			}
		}
		MyLocationData data = map.myLocationData;
		if (map.myLocationEnabled && data != null) {
			// A plain blue dot: accuracy, direction and the location configuration are ignored,
			// unlike the SDK.
			Point p = map.toScreen(new LatLng(data.latitude, data.longitude));
			paint.setColor(Color.BLUE);
			canvas.drawCircle(p.x, p.y, 12, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragging = true;
				map.dragStart();
			}
			if (dragging) {
				map.drag(event.getX() - lastX, event.getY() - lastY, false);
				lastX = event.getX();
				lastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				map.drag(event.getX() - lastX, event.getY() - lastY, true);
			} else {
				map.tap(event.getX(), event.getY());
			}
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
