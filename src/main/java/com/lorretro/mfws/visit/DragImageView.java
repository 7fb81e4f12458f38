package com.lorretro.mfws.visit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可缩放、拖动的图片：双指缩放（1到4倍），放大后单指拖动，图片不离开给定的屏幕范围
 */
public class DragImageView extends ImageView {

	private static final float MAX_SCALE = 4;

	private Activity mActivity;
	private int screen_W, screen_H;
	private final Matrix matrix = new Matrix();
	private float baseScale = 1;
	private float lastX, lastY, lastDistance;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public void setmActivity(Activity mActivity) {
		this.mActivity = mActivity;
	}

	public void setScreen_W(int screen_W) {
		this.screen_W = screen_W;
		fitScreen();
	}

	public void setScreen_H(int screen_H) {
		this.screen_H = screen_H;
		fitScreen();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitScreen();
	}

	/** The image scaled to fit the screen, centred. */
	private void fitScreen() {
		if (getDrawable() == null || screen_W <= 0 || screen_H <= 0) {
			return;
		}
		float w = getDrawable().getIntrinsicWidth(), h = getDrawable().getIntrinsicHeight();
		baseScale = Math.min(screen_W / w, screen_H / h);
		matrix.setScale(baseScale, baseScale);
		matrix.postTranslate((screen_W - w * baseScale) / 2, (screen_H - h * baseScale) / 2);
		setImageMatrix(matrix);
	}

	private float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X] / baseScale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			lastDistance = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float d = distance(event);
				if (lastDistance > 0) {
					float factor = Math.max(1 / getScale(), Math.min(d / lastDistance, MAX_SCALE / getScale()));
					matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				}
				lastDistance = d;
			} else if (getScale() > 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			}
			lastX = event.getX();
			lastY = event.getY();
			keepInScreen();
			setImageMatrix(matrix);
			break;
		default:
			break;
		}
		// 放大时由自己处理拖动，不让外层翻页
		getParent().requestDisallowInterceptTouchEvent(getScale() > 1 || event.getPointerCount() > 1);
		return true;
	}

	private float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/** Smaller than the screen: centred; larger: no gap at any edge. */
	private void keepInScreen() {
		RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		matrix.mapRect(rect);
		float dx = 0, dy = 0;
		if (rect.width() <= screen_W) {
			dx = (screen_W - rect.width()) / 2 - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < screen_W) {
			dx = screen_W - rect.right;
		}
		if (rect.height() <= screen_H) {
			dy = (screen_H - rect.height()) / 2 - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < screen_H) {
			dy = screen_H - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
	}
}
