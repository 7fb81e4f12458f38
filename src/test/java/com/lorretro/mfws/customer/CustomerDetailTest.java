/*
 * Robolectric tests of a customer's detail screens, run against the server that serverRule.server
 * holds. Each test seeds that server's customer area and logs in. It then opens the first customer
 * from the manage list to get the detail intent, and drives the data, contacts or remarks screen
 * built from that intent. Started screens are built and answered through CustomersTest.open and
 * answer. After the UI shows its success toast or finishes, the test checks the records on the
 * server. The helpers read label–value rows, map adapter positions to shown child views, and press
 * OK on the latest dialog.
 */
package com.lorretro.mfws.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class CustomerDetailTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/** The first customer's screen as the list opens it: its intent. */
	private Intent detailOfFirst() {
		// Builds the manage list only to click a customer, so every caller must seed at least one
		// customer and log in before calling this.
		CustomerManageActivity manage = Robolectric.setupActivity(CustomerManageActivity.class);
		ZrcListView list = manage.findViewById(R.id.customer_lv_list);
		// The adapter counts two rows besides the customers (three customers give 3 + 2 in
		// CustomersTest), so a count above two means at least one customer has loaded; position 1
		// is then the first customer's entry.
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Only the started intent is returned; each test builds the detail, contacts or remarks
		// activity from it itself.
		return shadowOf(manage).getNextStartedActivity();
	}

	/**
	 * Reads the tv_info text nested inside the row whose id is given, which is the value shown
	 * beside that row's label.
	 */
	private static String info(android.app.Activity screen, int row) {
		return ((TextView) screen.findViewById(row).findViewById(R.id.tv_info)).getText().toString();
	}

	/** The row view of an adapter position, where it shows. */
	private static View row(ZrcListView list, int position) {
		// Turns an adapter position into a child index as position + header views − first visible
		// position; position 0 with one header and first visible 0 gives child 1. getChildAt
		// returns null when the position is scrolled out of view.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/**
	 * Casts the latest dialog to AlertDialog, so it must only be called right after an action that
	 * shows a confirm dialog; idle(0) follows before the caller's next check.
	 */
	private static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.idle(0);
	}

	/**
	 * Native graphics mode gives the views real measured bounds, which the label-versus-value
	 * position check below compares.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theDetailShowsItsDataCallsAndChangesTheFollowUpStaff() throws Exception {
		// One seeded customer, 客户0, whose phone 021-50000000 is what the tel: intent below must
		// carry.
		CustomersTest.customers(serverRule, 1);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		Intent open = detailOfFirst();
		CustomerDetailTabActivity detail = Robolectric.buildActivity(CustomerDetailTabActivity.class, open).setup().get();
		// Robolectric's tab host does not start the tabs' activities: start the first as the tab would
		CustomerDataActivity data = Robolectric.buildActivity(CustomerDataActivity.class,
				new Intent(detail, CustomerDataActivity.class).putExtras(open.getExtras())).setup().get();
		// Registers data as the tab host's current activity; the follow-up change made through the
		// host is later read back from data's view_follow row.
		shadowOf(detail).setCurrentActivity(data);
		assertEquals("客户0", info(data, R.id.view_name));
		assertEquals("张三", info(data, R.id.view_follow));
		View place = data.findViewById(R.id.view_position);
		assertTrue("the place stands right of its label", place.findViewById(R.id.tv_info_name).getRight() <= place.findViewById(R.id.tv_info).getLeft());
		data.findViewById(R.id.view_phone).findViewById(R.id.iv_icon).performClick();
		Intent call = shadowOf(data).getNextStartedActivity();
		assertEquals("tel:021-50000000", call.getDataString());

		// The title bar's right button opens a popup list; its item 2 starts the staff picker for
		// a result on the detail host.
		detail.findViewById(R.id.titlebar_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView items = popup.getContentView().findViewById(R.id.lv_add);
		items.performItemClick(items.getChildAt(2), 2, 2);
		CustomerFollowActivity follow = CustomersTest.open(detail, CustomerFollowActivity.class);
		ServerRule.idle(1);
		ListView root = follow.findViewById(R.id.customer_lv_employee);
		// Row 0 of the root list descends into staff, and the staff list reuses the same view id,
		// so it is looked up again before picking.
		root.performItemClick(root.getChildAt(0), 0, 0);
		ServerRule.idle(1);
		ListView staff = follow.findViewById(R.id.customer_lv_employee);
		// Picking row 0 and then row 1 must end with followings_id 1002 on the server and the
		// second staff name on the data tab.
		staff.performItemClick(staff.getChildAt(0), 0, 0);
		staff.performItemClick(staff.getChildAt(1), 1, 1);
		follow.findViewById(R.id.customer_btn_sure).performClick();
		CustomersTest.answer(detail, follow);
		ServerRule.await(() -> "修改跟进人成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1002", serverRule.server.customerArea.customers.get(0).getString("followings_id"));
		assertEquals("李四", info(data, R.id.view_follow));
	}

	@Test
	public void contactsAreListedAddedEditedCalledAndDeleted() throws Exception {
		CustomersTest.customers(serverRule, 1);
		// Twelve contacts for info_id 1, with mobiles 1370000000 followed by i % 10, so contacts
		// 10 and 11 repeat the endings 0 and 1.
		for (int i = 0; i < 12; i++) {
			serverRule.server.customerArea.contact(new JSONObject().put("info_id", "1").put("contact_name", "联系人" + i)
					.put("contact_mobile", "1370000000" + (i % 10)), false);
		}
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		Intent tab = detailOfFirst();
		CustomerContactActivity contacts = Robolectric.buildActivity(CustomerContactActivity.class, tab).setup().get();
		ZrcListView list = contacts.findViewById(R.id.customer_lv_contact);
		// The first page shows ten contacts plus two other rows (12); selecting row 9 loads the
		// remaining two, giving 14.
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		list.setSelection(9);
		ServerRule.await(() -> list.getAdapter().getCount() == 14);

		contacts.findViewById(R.id.ll_add_contact).performClick();
		CustomerContactAddActivity add = CustomersTest.open(contacts, CustomerContactAddActivity.class);
		// Saving before a name is entered must be refused with a toast.
		add.findViewById(R.id.customer_btn_save).performClick();
		assertEquals("请输入姓名后，再提交", ShadowToast.getTextOfLatestToast());
		// Each pair is a row id and an index into values; the row opens the edit screen, and its
		// typed text is handed back to the add form through answer.
		int[][] rows = { { R.id.view_name, 0 }, { R.id.view_phone, 1 } };
		String[] values = { "王经理", "13600000000" };
		for (int[] row : rows) {
			add.findViewById(row[0]).performClick();
			CustomerEditActivity edit = CustomersTest.open(add, CustomerEditActivity.class);
			((EditText) edit.findViewById(R.id.edt_content)).setText(values[row[1]]);
			edit.findViewById(R.id.titlebar_right).performClick();
			CustomersTest.answer(add, edit);
		}
		// The first save is sent after the session was taken by another login; after logging in
		// again, the same form must save and toast success.
		ServerRule.loginElsewhere("zhangsan");
		add.findViewById(R.id.customer_btn_save).performClick();
		ServerRule.idle(1);
		ServerRule.backKeepsThe600Dialog();
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		add.findViewById(R.id.customer_btn_save).performClick();
		ServerRule.await(() -> "联系人添加成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject added = serverRule.server.customerArea.contacts.get(0);
		assertEquals("王经理", added.getString("contact_name"));

		// Position 1 opens a seeded contact, whose mobile starts 137, not the added one, whose
		// mobile starts 136; its phone icon must start a tel: intent.
		list.performItemClick(list.getChildAt(1), 1, 1);
		CustomerContactInfoDetailActivity contact = CustomersTest.open(contacts, CustomerContactInfoDetailActivity.class);
		contact.findViewById(R.id.iv_phone).performClick();
		assertTrue(shadowOf(contact).getNextStartedActivity().getDataString().startsWith("tel:137"));
		// The job field is filled and saved; the screen finishes only after the confirm dialog is
		// accepted, and the server then holds the new position at index 1.
		contact.findViewById(R.id.titlebar_right).performClick();
		((EditText) contact.findViewById(R.id.view_job).findViewById(R.id.edt_info)).setText("采购");
		contact.findViewById(R.id.customer_btn_save).performClick();
		confirm();
		ServerRule.await(contact::isFinishing);
		JSONObject edited = serverRule.server.customerArea.contacts.get(1);
		assertEquals("采购", edited.getString("contact_position"));

		list.performItemClick(list.getChildAt(1), 1, 1);
		CustomerContactInfoDetailActivity doomed = CustomersTest.open(contacts, CustomerContactInfoDetailActivity.class);
		doomed.findViewById(R.id.customer_btn_delete).performClick();
		confirm();
		ServerRule.await(doomed::isFinishing);
		// 12 seeded + 1 added − 1 deleted leaves 12 on the server.
		assertEquals(12, serverRule.server.customerArea.contacts.size());
	}

	@Test
	public void remarksAreListedEditedAndDeletedWithPagingStartingOver() throws Exception {
		CustomersTest.customers(serverRule, 1);
		// Twenty-five remarks for info_id 1, enough for a third page after the first two.
		for (int i = 0; i < 25; i++) {
			serverRule.server.customerArea.remark(new JSONObject().put("info_id", "1").put("user_id", "1001").put("remark", "备注" + i), false);
		}
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		CustomerRemarkActivity remarks = Robolectric.buildActivity(CustomerRemarkActivity.class, detailOfFirst()).setup().get();
		ZrcListView list = remarks.findViewById(R.id.customer_lv_contactInfo);
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		list.setSelection(9);
		// 12 is ten remarks plus two rows; selecting row 9 loads the second page, giving 22.
		ServerRule.await(() -> list.getAdapter().getCount() == 22);

		list.setSelection(0);
		ServerRule.idle(1);
		// After scrolling to the top, clicking position 1 must reveal the first row's rl_edit bar
		// before its delete button can be pressed.
		list.performItemClick(row(list, 0), 1, 1);
		ServerRule.await(() -> row(list, 0).findViewById(R.id.rl_edit).getVisibility() == View.VISIBLE);
		View bar = row(list, 0).findViewById(R.id.rl_edit);
		bar.findViewById(R.id.btn_delete).performClick();
		confirm();
		// After the delete, the list reloads from its first page (back to 12), and paging again
		// reaches 22.
		ServerRule.await(() -> list.getAdapter().getCount() == 12);
		list.setSelection(9);
		ServerRule.await(() -> list.getAdapter().getCount() == 22);
		// Rows run newest first from index 1. If 备注24 was the one deleted, index 1 is 备注23 and
		// index 11 is 备注13; that only holds when paging restarted rather than appended.
		assertEquals("备注13", ((java.util.Map<?, ?>) list.getAdapter().getItem(11)).get("remark"));

		list.setSelection(0);
		ServerRule.idle(1);
		list.performItemClick(row(list, 0), 1, 1);
		ServerRule.await(() -> row(list, 0).findViewById(R.id.rl_edit).getVisibility() == View.VISIBLE);
		row(list, 0).findViewById(R.id.btn_edit).performClick();
		CustomerRemarkEditActivity edit = CustomersTest.open(remarks, CustomerRemarkEditActivity.class);
		((EditText) edit.findViewById(R.id.edt_content)).setText("");
		edit.findViewById(R.id.titlebar_right).performClick();
		// Saving empty text must leave the edit screen open.
		assertTrue(!edit.isFinishing());
		((EditText) edit.findViewById(R.id.edt_content)).setText("已回访");
		edit.findViewById(R.id.titlebar_right).performClick();
		ServerRule.await(() -> "备注修改成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("已回访", serverRule.server.customerArea.remarks.get(0).getString("remark"));
		for (String request : new String[] { "CustomerRemarkListRequest", "CustomerRemarkAddRequest",
				"CustomerRemarkModifyRequest", "CustomerRemarkDeleteRequest" }) {
			// No logged line under any remark request tag may contain the login password.
			for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag(request)) {
				assertFalse(sent.msg, sent.msg.contains("123456"));
			}
		}
		// Ends with the same offline load-more check that CustomersTest runs, here with 19.
		ServerRule.loadMoreOfflineEnds(list, 19);
	}
}
