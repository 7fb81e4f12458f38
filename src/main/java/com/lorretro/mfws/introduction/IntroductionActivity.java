/*
 * Pages through four intro layouts in a ViewPager. All of them are inflated up front into
 * pageViews, and four dot views are coloured to mark the current page. Only the last page's button
 * leaves: goOn records that the intro was seen, then opens the main screen or login depending on
 * the saved login flag.
 */
package com.lorretro.mfws.introduction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.login.Login;
import com.lorretro.mfws.util.MfwsApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次使用的引导页：四页滑动，最后一页的按钮记下已看过引导，再进入登录或主界面
 */
public class IntroductionActivity extends Activity {

	private static final int[] PAGES = { R.layout.activity_introduction0, R.layout.activity_introduction1,
			R.layout.activity_introduction2, R.layout.activity_introduction3 };
	/**
	 * One dot per page, matched to PAGES by index.
	 */
	private static final int[] DOTS = { R.id.page0, R.id.page1, R.id.page2, R.id.page3 };

	private final List<View> pageViews = new ArrayList<View>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_introduction);
		for (int page : PAGES) {
			pageViews.add(getLayoutInflater().inflate(page, null));
		}
		// The button is looked up on the last page's view only, so only that layout needs to
		// contain it.
		pageViews.get(PAGES.length - 1).findViewById(R.id.activity_introduction_goto_main_bt)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goOn();
					}
				});
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Pages are the views themselves, so the key from instantiateItem is compared by
				// identity.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Pre-built views are reused: destroyItem removes a view before the pager adds it
				// again later.
				container.addView(pageViews.get(position));
				return pageViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showDot(position);
			}
		});
		// onPageSelected does not fire for the starting page, so the first dot is set here by
		// hand.
		showDot(0);
	}

	private void showDot(int position) {
		for (int i = 0; i < DOTS.length; i++) {
			findViewById(DOTS[i]).setBackgroundResource(i == position ? R.color.mfws_FFFFFF : R.color.mfws_CCCCCC);
		}
	}

	/**
	 * 记下已看过引导，再像欢迎页一样进入登录或主界面
	 */
	private void goOn() {
		MfwsApplication.getCustomApplication().setFirstLogin("NO");
		MfwsApplication.getCustomApplication().savePrefs();
		// Only an exact "YES" counts as logged in. null or any other value goes to Login.
		boolean logIn = "YES".equals(MfwsApplication.getCustomApplication().getLogin());
		startActivity(new Intent(this, logIn ? MainActivity.class : Login.class));
		finish();
	}
}
