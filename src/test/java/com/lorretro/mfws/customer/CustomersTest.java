/*
 * Robolectric tests of the customer list, its search and filter, the add form and its option
 * pickers, plus static helpers that the other customer tests reuse. customers seeds the server's
 * customer area. open checks which screen an activity just started for a result and builds that
 * screen from the started intent. answer passes that screen's result code and intent back to the
 * starter through receiveResult. row and setInfo read and fill shown rows. Each test logs in,
 * waits for server replies, then checks adapter counts, toasts, or the records on
 * serverRule.server.
 */
package com.lorretro.mfws.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class CustomersTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/** Customers as the add screen sends them, the first with grade 重要 and area 黄浦区. */
	public static void customers(ServerRule serverRule, int count) throws Exception {
		// Customer i gets the name 客户i and the phone 021-5000000 followed by i, so customer 11
		// reads 021-500000011. All customers share one place, one set of coordinates and data_ids
		// 1001.
		for (int i = 0; i < count; i++) {
			JSONObject c = new JSONObject().put("user_id", "1001").put("customer_name", "客户" + i).put("customer_phone", "021-5000000" + i)
					.put("customer_place", "上海市黄浦区人民大道120号").put("customer_lat", "31.2304").put("customer_lon", "121.4737")
					.put("data_ids", new JSONArray().put("1001"));
			// Only customer 0 gets rating 51 and area 11, so filtering on that grade leaves it
			// alone, and the add test's expected district and level match these values.
			if (i == 0) {
				c.put("rating", "51").put("rating_name", "重要").put("area", new JSONArray().put("11")).put("area_name", new JSONArray().put("黄浦区"));
			}
			serverRule.server.customerArea.add(c);
		}
	}

	/** The screen that from started for a result, and hands it what that screen returns. */
	public static <T extends Activity> T open(Activity from, Class<T> screen) {
		// Fails unless the activity most recently started for a result is the given screen; the
		// screen is then built and set up from that intent, extras included.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		T opened = Robolectric.buildActivity(screen, started).setup().get();
		ServerRule.idle(0);
		return opened;
	}

	public static void answer(Activity from, Activity screen) {
		ServerRule.idle(0);
		// Result code and intent are read at the moment of the call, so the screen must already
		// have set its result; the intent that is delivered names the screen's class.
		shadowOf(from).receiveResult(new Intent(from, screen.getClass()), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		ServerRule.idle(0);
	}

	/** The texts that a shown row of the list holds, its name first. */
	static String row(ZrcListView list, int row) {
		// Uses the same position-to-child mapping as CustomerDetailTest.row; every text is
		// followed by '|', so a row reads name|phone|address|person|number|.
		android.view.View shown = list.getChildAt(row + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		StringBuilder texts = new StringBuilder();
		for (int id : new int[] { R.id.customer_tv_name, R.id.tv_phone, R.id.tv_address, R.id.tv_person, R.id.tv_number }) {
			texts.append(((TextView) shown.findViewById(id)).getText()).append('|');
		}
		return texts.toString();
	}

	static void setInfo(Activity screen, int row, String text) {
		EditText edit = screen.findViewById(row).findViewById(R.id.edt_info);
		edit.setText(text);
	}

	@Test
	public void theListPagesSearchesAndOpensACustomer() throws Exception {
		customers(serverRule, 12);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		CustomerManageActivity manage = Robolectric.setupActivity(CustomerManageActivity.class);
		ZrcListView list = manage.findViewById(R.id.customer_lv_list);
		// Twelve customers show as ten plus two rows (12); selecting row 9 loads the last two,
		// giving 14.
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		// Rows run newest first, so row 0 is 客户11, followed by its follow-up name and a count of
		// 0.
		assertEquals("客户11|021-500000011|上海市黄浦区人民大道120号|张三|0|", row(list, 0));
		list.setSelection(9);
		ServerRule.await(() -> list.getAdapter().getCount() == 14);


		((EditText) manage.findViewById(R.id.customer_edt_search)).setText("客户1");
		manage.findViewById(R.id.customer_btn_search).performClick();
		ServerRule.await(() -> list.getAdapter().getCount() == 5);
		((EditText) manage.findViewById(R.id.customer_edt_search)).setText("没有的客户");
		manage.findViewById(R.id.customer_btn_search).performClick();
		ServerRule.await(() -> "没有搜索到客户信息".equals(ShadowToast.getTextOfLatestToast()));

		// Clicking position 1 starts the detail tab activity directly, not for a result.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent detail = shadowOf(manage).getNextStartedActivity();
		assertEquals(CustomerDetailTabActivity.class.getName(), detail.getComponent().getClassName());
	}

	@Test
	public void aLoadMoreWithoutNetworkEndsTheLoad() throws Exception {
		// Twenty-five customers leave more pages to load after the first.
		customers(serverRule, 25);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		CustomerManageActivity manage = Robolectric.setupActivity(CustomerManageActivity.class);
		ZrcListView list = manage.findViewById(R.id.customer_lv_list);
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		ServerRule.loadMoreOfflineEnds(list, 9);
	}

	@Test
	public void aNewCustomerNeedsNameAndPhoneAndTakesItsPickedOptions() throws Exception {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		CustomerAddActivity add = Robolectric.setupActivity(CustomerAddActivity.class);
		ServerRule.idle(1);
		// Saving with no name must be refused with a toast that mentions the name.
		add.findViewById(R.id.customer_btn_save).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("名称"));
		setInfo(add, R.id.view_name, "新客户");
		setInfo(add, R.id.view_phone, "13900000000");

		add.findViewById(R.id.view_area).performClick();
		CustomerAddOptionActivity area = open(add, CustomerAddOptionActivity.class);
		ListView left = area.findViewById(R.id.customer_lv_option), right = area.findViewById(R.id.customer_lv_subOption);
		assertEquals(2, left.getAdapter().getCount());
		// Right-side picks: row 0, then row 1, then row 1 again, which unpicks it. Row 0 is left,
		// shown as 黄浦区 and saved as district 11.
		right.performItemClick(right.getChildAt(0), 0, 0);
		right.performItemClick(right.getChildAt(1), 1, 1);
		right.performItemClick(right.getChildAt(1), 1, 1);
		area.findViewById(R.id.customer_btn_sure).performClick();
		answer(add, area);
		assertEquals("黄浦区", ((TextView) add.findViewById(R.id.view_area).findViewById(R.id.tv_info)).getText().toString());

		add.findViewById(R.id.view_grade).performClick();
		CustomerAddSelectActivity grade = open(add, CustomerAddSelectActivity.class);
		ListView grades = grade.findViewById(R.id.customer_lv_condition);
		// Picking grade row 1 returns 重要 at once, without a sure button, and the form saves it as
		// level 51.
		grades.performItemClick(grades.getChildAt(1), 1, 1);
		answer(add, grade);
		assertEquals("重要", ((TextView) add.findViewById(R.id.view_grade).findViewById(R.id.tv_info)).getText().toString());

		add.findViewById(R.id.customer_btn_save).performClick();
		ServerRule.await(() -> add.isFinishing());
		// No customers were seeded, so the new customer must be at index 0.
		JSONObject saved = serverRule.server.customerArea.customers.get(0);
		assertEquals("新客户", saved.getString("customer_name"));
		assertEquals("11", saved.getString("district"));
		assertEquals("51", saved.getString("level"));
	}

	@Test
	public void theFilterAppliesItsChoicesAndResetClearsThem() throws Exception {
		customers(serverRule, 3);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		CustomerManageActivity manage = Robolectric.setupActivity(CustomerManageActivity.class);
		ZrcListView list = manage.findViewById(R.id.customer_lv_list);
		// Three customers plus two rows.
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 + 2);
		manage.findViewById(R.id.titlebar_right).performClick();
		CustomerSelectActivity filter = open(manage, CustomerSelectActivity.class);
		filter.findViewById(R.id.view_grade).performClick();
		CustomerAddSelectActivity grade = open(filter, CustomerAddSelectActivity.class);
		ListView grades = grade.findViewById(R.id.customer_lv_condition);
		// Grade row 1 is chosen in the filter; saving the filter makes the manage list reload with
		// only 客户0 (1 + 2).
		grades.performItemClick(grades.getChildAt(1), 1, 1);
		answer(filter, grade);
		filter.findViewById(R.id.customer_btn_save).performClick();
		answer(manage, filter);
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1 + 2);
		assertTrue(row(list, 0).startsWith("客户0|"));
		EditText search = manage.findViewById(R.id.customer_edt_search);
		search.setText("客户1");
		manage.findViewById(R.id.customer_btn_search).performClick();
		ServerRule.await(() -> "没有搜索到客户信息".equals(ShadowToast.getTextOfLatestToast()));
		// The toast count is taken after the no-match search; clearing the box and searching again
		// must add no toast, because the filtered customer is found.
		int toasts = ShadowToast.shownToastCount();
		search.setText("");
		manage.findViewById(R.id.customer_btn_search).performClick();
		ServerRule.idle(1);
		assertEquals("the cleared search finds the filter's customer", toasts, ShadowToast.shownToastCount());

		manage.findViewById(R.id.titlebar_right).performClick();
		CustomerSelectActivity again = open(manage, CustomerSelectActivity.class);
		assertEquals("重要", ((TextView) again.findViewById(R.id.view_grade).findViewById(R.id.tv_info)).getText().toString());
		// The filter reopens showing its last grade; titlebar_right resets it to 无, and saving
		// restores all three customers (3 + 2).
		again.findViewById(R.id.titlebar_right).performClick();
		assertEquals("无", ((TextView) again.findViewById(R.id.view_grade).findViewById(R.id.tv_info)).getText().toString());
		again.findViewById(R.id.customer_btn_save).performClick();
		answer(manage, again);
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3 + 2);
	}

	@Test
	public void theOptionPickersSelectUnselectOrChooseNothing() throws Exception {
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		CustomerAddActivity add = Robolectric.setupActivity(CustomerAddActivity.class);
		ServerRule.idle(1);
		add.findViewById(R.id.view_type).performClick();
		CustomerAddOptionActivity type = open(add, CustomerAddOptionActivity.class);
		ListView left = type.findViewById(R.id.customer_lv_option), right = type.findViewById(R.id.customer_lv_subOption);
		// Left row 1 shows one sub-option; clicking it twice picks and then unpicks it, so sure
		// returns no type extra.
		left.performItemClick(left.getChildAt(1), 1, 1);
		ServerRule.idle(0);
		assertEquals(1, right.getAdapter().getCount());
		right.performItemClick(right.getChildAt(0), 0, 0);
		right.performItemClick(right.getChildAt(0), 0, 0);
		type.findViewById(R.id.customer_btn_sure).performClick();
		assertNull(shadowOf(type).getResultIntent().getSerializableExtra("type"));

		add.findViewById(R.id.view_state).performClick();
		CustomerAddSelectActivity state = open(add, CustomerAddSelectActivity.class);
		ListView states = state.findViewById(R.id.customer_lv_condition);
		// Picking state row 0 returns at once with code 105 and no data extra.
		states.performItemClick(states.getChildAt(0), 0, 0);
		assertEquals(105, shadowOf(state).getResultCode());
		assertNull(shadowOf(state).getResultIntent().getSerializableExtra("data"));
	}
}
