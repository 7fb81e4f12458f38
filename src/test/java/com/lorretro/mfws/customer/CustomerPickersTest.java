/*
 * Robolectric tests of two pickers used by the customer screens. The position map locates the
 * user, lists nearby places after a drag, searches, and returns the tapped place as its result.
 * The staff picker descends from a root list into a staff list, toggles picks, and returns them as
 * a CustomerFollowEmployee extra. Both tests log in first; the helpers fetch the map's place list
 * and read the name of one of its PoiInfo rows.
 */
package com.lorretro.mfws.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.search.core.PoiInfo;
import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CustomerPickersTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	private static ListView places(CustomerPositionActivity map) {
		return map.findViewById(R.id.customer_lv_position);
	}

	private static String place(ListView list, int row) {
		return ((PoiInfo) list.getAdapter().getItem(row)).name;
	}

	@Test
	public void thePositionMapLocatesDragsSearchesAndReturnsAPlace() throws Exception {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		CustomerPositionActivity map = Robolectric.setupActivity(CustomerPositionActivity.class);
		// Locating fills the list with exactly one place, and the test waits for that before
		// checking its address.
		ServerRule.await(() -> places(map) != null && places(map).getAdapter().getCount() == 1);
		assertEquals("上海市黄浦区人民大道120号", ((PoiInfo) places(map).getAdapter().getItem(0)).address);
		ServerRule.idle(1);

		// Searching with an empty box must be refused with a toast.
		map.findViewById(R.id.customer_btn_search).performClick();
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
		// a search that finds nothing leaves map-move searching on
		((EditText) map.findViewById(R.id.customer_edt_search)).setText("没有的地方");
		map.findViewById(R.id.customer_btn_search).performClick();
		ServerRule.await(() -> "未找到结果".equals(ShadowToast.getTextOfLatestToast()));
		MapView view = map.findViewById(R.id.map);
		// A down, move and up gesture drags the map 60 px left and 20 px down over 100 ms; after
		// the failed search, the drag must list at least three places.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 110, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 120, 0));
		ServerRule.await(() -> places(map).getAdapter().getCount() > 1);
		assertTrue(places(map).getAdapter().getCount() >= 3);

		ServerRule.idle(1);
		((EditText) map.findViewById(R.id.customer_edt_search)).setText("外滩");
		map.findViewById(R.id.customer_btn_search).performClick();
		// Search results replace the list, and row 0 must be named exactly as the query.
		ServerRule.await(() -> "外滩".equals(place(places(map), 0)));
		// Tapping a place sets result code 100 and returns its address and latitude as string
		// extras.
		places(map).performItemClick(places(map).getChildAt(0), 0, 0);
		assertEquals(100, shadowOf(map).getResultCode());
		assertEquals("上海市黄浦区中山东一路1号", shadowOf(map).getResultIntent().getStringExtra("address"));
		assertEquals("31.24", shadowOf(map).getResultIntent().getStringExtra("latitude"));
	}

	@Test
	public void theStaffPickerDescendsTogglesAndReturnsThePicked() throws Exception {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		CustomerFollowActivity follow = Robolectric.buildActivity(CustomerFollowActivity.class,
				new android.content.Intent().putExtra("select", (java.io.Serializable) null)).setup().get();
		ServerRule.idle(1);
		ListView root = follow.findViewById(R.id.customer_lv_employee);
		assertEquals(2, root.getAdapter().getCount());
		root.performItemClick(root.getChildAt(0), 0, 0);
		ServerRule.idle(1);
		ListView staff = follow.findViewById(R.id.customer_lv_employee);
		assertEquals(2, staff.getAdapter().getCount());
		// Row 1 is picked, then row 0 is picked and unpicked, leaving one pick, as the sure
		// button's count (1) shows.
		staff.performItemClick(staff.getChildAt(1), 1, 1);
		staff.performItemClick(staff.getChildAt(0), 0, 0);
		staff.performItemClick(staff.getChildAt(0), 0, 0);
		assertEquals("确认(1)", ((android.widget.Button) follow.findViewById(R.id.customer_btn_sure)).getText().toString());

		// Back steps up from staff to the two-row root list instead of finishing; volume down
		// leaves the screen open.
		follow.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		ServerRule.idle(1);
		assertEquals(2, ((ListView) follow.findViewById(R.id.customer_lv_employee)).getAdapter().getCount());
		follow.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(follow.isFinishing());
		follow.findViewById(R.id.customer_btn_sure).performClick();
		List<Map<String, String>> picked = ((CustomerFollowEmployee) shadowOf(follow).getResultIntent()
				.getSerializableExtra("follow")).getEmployeeInfo();
		assertEquals(1, picked.size());
		assertEquals("李四", picked.get(0).get("name"));
	}
}
