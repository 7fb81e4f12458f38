/*
 * Puts a SlidingMenu at the root of the activity's window and sends content views above it and
 * menu views behind it. All open, close and toggle calls forward to that SlidingMenu with
 * animation on. Subclasses must call super.onCreate before any setContentView or
 * setBehindContentView, because mSlidingMenu is created there.
 */
package com.lorretro.mfws.work.left.fragmenttest;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

/**
 * 带左侧侧滑菜单的Activity：内容页放在SlidingMenu之上，菜单页放在其后
 */
public class BaseSlidingFragmentActivity extends Activity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
		// Goes to Activity's own setContentView; the overrides below would instead hand the menu
		// to itself.
		super.setContentView(mSlidingMenu);
	}

	@Override
	public void setContentView(int id) {
		// Inflated with the sliding menu as parent but not attached, so the layout's root keeps
		// its layout parameters until setContent adds it.
		setContentView(getLayoutInflater().inflate(id, mSlidingMenu, false));
	}

	@Override
	public void setContentView(View v) {
		mSlidingMenu.setContent(v);
	}

	public void setBehindContentView(int id) {
		setBehindContentView(getLayoutInflater().inflate(id, mSlidingMenu, false));
	}

	public void setBehindContentView(View v) {
		mSlidingMenu.setMenu(v);
	}

	/**
	 * The given parameters are set on the view before it replaces any earlier menu view.
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		v.setLayoutParams(params);
		mSlidingMenu.setMenu(v);
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle(true);
	}

	public void showContent() {
		mSlidingMenu.showContent(true);
	}

	public void showMenu() {
		mSlidingMenu.showMenu(true);
	}

	public void showSecondaryMenu() {
		// 没有右侧菜单，与showMenu相同
		mSlidingMenu.showMenu(true);
	}

	public void setSlidingActionBarEnabled(boolean b) {
	}
}
