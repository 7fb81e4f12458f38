/*
 * Draws a ring whose arc shows progress out of max, with an optional integer percentage in the
 * middle. The two setters clamp their values and only schedule a redraw; onDraw reads max and
 * progress to size the ring from the view's smaller side, paint the full circle, paint the arc
 * over it and, unless the textIsDisplayable attribute is false, the percentage text. One Paint and
 * one RectF are reused on every draw, so each pass resets the paint settings it needs.
 */
package com.lorretro.mfws.visit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lorretro.mfws.R;

/**
 * 圆环进度条，textIsDisplayable 不为 false 时中间显示百分比
 */
public class RoundProgressBar extends View {

	/**
	 * Shared by the ring, the arc and the text, so each drawing step sets its own style, width and
	 * colour before use.
	 */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int max = 100;
	private int progress;
	private final boolean textIsDisplayable;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);
		// The attribute defaults to true, so the percentage is shown unless the layout sets it to
		// false.
		textIsDisplayable = a.getBoolean(R.styleable.RoundProgressBar_textIsDisplayable, true);
		a.recycle();
	}

	public synchronized void setMax(int max) {
		// Kept at least 1 so the divisions by max in onDraw never divide by zero.
		this.max = Math.max(1, max);
		// postInvalidate queues the redraw on the UI thread, so these synchronized setters may be
		// called from background threads.
		postInvalidate();
	}

	public synchronized void setProgress(int progress) {
		// Clamped into 0..max against the max current at the time of the call, e.g. 150 with max
		// 100 stores 100 and -5 stores 0.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	/**
	 * 进度归零
	 */
	public void reset() {
		setProgress(0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// For a 120x120 view the ring is 10 wide and the radius 50, so the stroke, centred on the
		// radius, reaches 55 and stays inside the 60-pixel half-side.
		float ringWidth = Math.min(getWidth(), getHeight()) / 12f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - ringWidth;
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);
		paint.setColor(0xFFDDDDDD);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(0xFF2485F1);
		oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
		// Starts at 12 o'clock (-90 degrees) and sweeps clockwise; progress 30 of 100 sweeps 108
		// degrees.
		canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		if (!textIsDisplayable) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		// Undoes the ring's stroke settings before the text is drawn with the shared paint.
		paint.setStrokeWidth(0);
		paint.setTextSize(radius / 2);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(0xFF444444);
		// Integer arithmetic truncates: progress 1 of max 3 gives 33%. The baseline is dropped by
		// a sixth of the radius so the text, sized to half the radius, sits near the centre.
		canvas.drawText(100 * progress / max + "%", cx, cy + radius / 6, paint);
	}
}
