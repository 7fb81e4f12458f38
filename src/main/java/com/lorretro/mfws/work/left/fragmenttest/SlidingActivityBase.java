/*
 * Operations an activity exposes for configuring and toggling its attached SlidingMenu.
 */
package com.lorretro.mfws.work.left.fragmenttest;

import android.view.View;
import android.view.ViewGroup;


public interface SlidingActivityBase {

	public void setBehindContentView(int id);

	public void setBehindContentView(View v);

	public void setBehindContentView(View v, ViewGroup.LayoutParams params);

	public SlidingMenu getSlidingMenu();

	public void toggle();

	public void showContent();

	public void showMenu();

	public void showSecondaryMenu();

	public void setSlidingActionBarEnabled(boolean b);

}
