/*
 * Lays a content layer over a menu layer and slides the content right to reveal the menu. All
 * geometry is derived from one openFraction in setOpenFraction: content offset, menu offset, menu
 * visibility and fade. Setters reapply it at the current fraction, moveTo animates it,
 * onTouchEvent drags it, and onSizeChanged reapplies it because menu width depends on the view
 * width.
 */
package com.lorretro.mfws.work.left.fragmenttest;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 侧滑菜单：菜单在内容之后，打开时内容向右移开，只留出 behindOffset 的宽度
 */
public class SlidingMenu extends FrameLayout {

	/** 内容页触摸模式：边缘滑动打开、全屏滑动打开、不可滑动 */
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/**
	 * Behind is added first, so it is drawn under the content layer.
	 */
	private final FrameLayout behind, above;
	/**
	 * Width of content left visible when fully open; the menu gets the rest of the width.
	 */
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private boolean fadeEnabled;
	private float fadeDegree;
	/**
	 * Fraction of the menu width by which the menu layer lags while the content slides.
	 */
	private float behindScrollScale;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	/** 打开的程度，0为关闭，1为完全打开 */
	private float openFraction;
	/**
	 * The animation in progress, cancelled before another moveTo starts so two animations never
	 * drive openFraction at once.
	 */
	private ValueAnimator animator;
	/**
	 * Set on ACTION_DOWN in onInterceptTouchEvent and read by onTouchEvent for the rest of the
	 * gesture.
	 */
	private float downX;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
		// Before layout the width is 0, so this puts both layers at offset 0 with the menu hidden.
		setOpenFraction(0);
	}

	void setContent(View view) {
		above.removeAllViews();
		above.addView(view);
	}

	void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	/**
	 * Reapplied at once, so a change while open moves the layers immediately.
	 */
	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		setOpenFraction(openFraction);
	}

	public void setShadowWidth(int shadowWidth) {
		this.shadowWidth = shadowWidth;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		this.fadeEnabled = fadeEnabled;
		setOpenFraction(openFraction);
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
		setOpenFraction(openFraction);
	}

	public void setBehindScrollScale(float behindScrollScale) {
		this.behindScrollScale = behindScrollScale;
		setOpenFraction(openFraction);
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/**
	 * True only at exactly 1, so mid-animation or mid-drag counts as not showing and toggle then
	 * opens.
	 */
	public boolean isMenuShowing() {
		return openFraction == 1;
	}

	public void showMenu(boolean animate) {
		moveTo(1, animate);
	}

	public void showContent(boolean animate) {
		moveTo(0, animate);
	}

	public void toggle(boolean animate) {
		moveTo(isMenuShowing() ? 0 : 1, animate);
	}

	private int menuWidth() {
		// E.g. width 1080 and offset 180 give 900; clamped to 0 when the offset exceeds the width
		// or before layout.
		return Math.max(0, getWidth() - behindOffset);
	}

	private void moveTo(float target, boolean animate) {
		if (animator != null) {
			animator.cancel();
		}
		if (!animate) {
			setOpenFraction(target);
			return;
		}
		// Runs from the current fraction, not from an end, for a fixed 250 ms whatever the
		// distance.
		animator = ValueAnimator.ofFloat(openFraction, target);
		animator.setDuration(250);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenFraction((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void setOpenFraction(float fraction) {
		openFraction = fraction;
		// 菜单宽度为屏幕宽度减去 behindOffset
		if (behind.getLayoutParams().width != menuWidth() && menuWidth() > 0) {
			behind.getLayoutParams().width = menuWidth();
			behind.requestLayout();
		}
		// With a 900-wide menu at fraction 0.5 the content moves 450 right; with scale 0.25 the
		// menu sits at -900*0.25*0.5 = -112.5.
		above.setTranslationX(menuWidth() * fraction);
		behind.setTranslationX(-menuWidth() * behindScrollScale * (1 - fraction));
		// Hidden only when fully closed.
		behind.setVisibility(fraction > 0 ? VISIBLE : INVISIBLE);
		// With fade degree 0.4 the menu's alpha runs from 0.6 when closed to 1 when open.
		behind.setAlpha(fadeEnabled ? 1 - fadeDegree * (1 - fraction) : 1);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setOpenFraction(openFraction);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// 内容页左边缘的阴影
		if (shadowDrawable != null && shadowWidth > 0 && openFraction > 0) {
			// Placed just left of the content's current left edge and drawn after the children, so
			// it lies over the menu.
			int left = (int) above.getTranslationX() - shadowWidth;
			shadowDrawable.setBounds(left, 0, left + shadowWidth, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			float contentLeft = above.getTranslationX();
			// 菜单打开时点击内容页关闭菜单；关闭时按触摸模式决定能否滑出菜单
			dragging = isMenuShowing() ? downX >= contentLeft
					: touchModeAbove == TOUCHMODE_FULLSCREEN
							|| (touchModeAbove == TOUCHMODE_MARGIN && downX < getWidth() / 20f);
		}
		// When open the down itself is taken so a tap on the content goes here; when closed only
		// the first move is taken, so downs and taps still reach the children.
		return dragging && (isMenuShowing() || ev.getAction() == MotionEvent.ACTION_MOVE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return false;
		}
		float start = isMenuShowing() ? 1 : 0;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (menuWidth() > 0) {
				// The fraction follows the finger: a 450-pixel drag from closed with a 900-wide
				// menu gives 0.5, clamped into 0..1.
				setOpenFraction(Math.max(0, Math.min(1, start + (ev.getX() - downX) / menuWidth())));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// Under 10 pixels of travel is treated as a tap and closes the menu; longer drags snap
			// to the nearer end.
			if (Math.abs(ev.getX() - downX) < 10) {
				showContent(true);
			} else {
				moveTo(openFraction > 0.5f ? 1 : 0, true);
			}
			return true;
		default:
			return true;
		}
	}
}
