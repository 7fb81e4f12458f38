/*
 * Tests the visit screens against the ServerRule server: the visit list and its paging, and a
 * visit's detail with its photo, recording, map position and history. It also covers sending a new
 * visit and the customer picker's paging. visited seeds one customer and some visits for user
 * 1001. It puts a photo and a recording into server.files, so the detail screen can fetch them by
 * the ids in p_ids and a_ids. Each activity is built from the Intent the previous screen started.
 * List tests move the selection near the end to trigger the next page, then wait on the adapter
 * count.
 */
package com.lorretro.mfws.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;
import com.lorretro.mfws.customer.CustomersTest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class VisitsTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * Makes a 120 by 90 solid-colour JPEG at quality 90. The 120 px width is what the detail and
	 * full-size views are later expected to show.
	 */
	static byte[] jpeg(int color) {
		Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** zhangsan visited the first customer count times, the last visit with a photo and a recording. */
	private void visited(int count) throws Exception {
		// Seeds one customer; each visit names info_id 1 and user 1001.
		CustomersTest.customers(serverRule, 1);
		for (int i = 0; i < count; i++) {
			// All visits share coordinates, place and distance 950, which the detail and map show
			// as 950米; only the report text varies with the index.
			serverRule.server.visitArea.add(new JSONObject().put("info_id", "1").put("user_id", "1001").put("lon", "121.4800")
					.put("lat", "31.2380").put("report", "第" + i + "次洽谈").put("place", "上海市黄浦区南京东路300号").put("distance", "950"));
		}
		serverRule.server.files.put("p1", jpeg(0xFF3366AA));
		serverRule.server.files.put("a1", Files.readAllBytes(new File("src/main/assets/notice.mp3").toPath()));
		// p_ids and a_ids name the keys put into server.files just above; size and audio_time
		// describe that recording.
		serverRule.server.visitArea.visits.get(0).put("customer_name", "东方明珠贸易有限公司").put("p_ids", "p1").put("a_ids", "a1").put("size", "2.25KB").put("audio_time", "00:00:03");
	}

	/**
	 * Native graphics make Robolectric decode bitmaps and measure text for real, which the
	 * image-width and view-overlap checks depend on.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theListPagesAndOpensADetailWithItsFilesAndLinks() throws Exception {
		visited(12);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		VisitCustomerActivity visits = Robolectric.setupActivity(VisitCustomerActivity.class);
		ZrcListView list = visits.findViewById(R.id.visit_lv_summary);
		// The adapter is null-checked first because getCount on a missing adapter would throw
		// before the first page arrives.
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		// Selecting row 9 brings the list near its end, which loads the next page; the adapter
		// then holds 14 entries.
		list.setSelection(9);
		ServerRule.await(() -> list.getAdapter().getCount() == 14);
		list.setSelection(0);
		ServerRule.idle(1);
		// Child views are indexed from the first visible row, so adapter position 1 is child 1 -
		// first visible, which is child 1 when the list starts at 0.
		list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.rl_detail).performClick();
		Intent open = shadowOf(visits).getNextStartedActivity();

		VisitDetailActivity detail = Robolectric.buildActivity(VisitDetailActivity.class, open).setup().get();
		assertEquals("第12次拜访", ((TextView) detail.findViewById(R.id.visit_tv_time)).getText().toString());
		assertEquals("950米", ((TextView) detail.findViewById(R.id.view_offset).findViewById(R.id.tv_info)).getText().toString());
		View company = detail.findViewById(R.id.view_company);
		// Layout check: the customer name's right edge may not pass the left edge of the label
		// beside it.
		assertTrue("the customer's name ends before 客户资料", company.findViewById(R.id.tv_info_name).getRight() <= company.findViewById(R.id.tv_info).getLeft());
		ImageView thumb = detail.findViewById(R.id.visit_iv_photo1);
		// The thumbnail loads asynchronously; a shown width of 120 means the JPEG from
		// server.files is displayed at its own size.
		ServerRule.await(() -> ServerRule.shownWidth(thumb) == 120);

		detail.findViewById(R.id.rl_record).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The first tap asks before fetching the recording, and the positive button accepts. Later
		// taps open the play screen once the file is there, so the await taps again on every check
		// and consumes the Intent that was started.
		ServerRule.await(() -> {
			detail.findViewById(R.id.rl_record).performClick();
			Intent play = shadowOf(detail).getNextStartedActivity();
			return play != null && VisitSoundPlayActivity.class.getName().equals(play.getComponent().getClassName());
		});

		detail.findViewById(R.id.view_position).performClick();
		VisitPositionActivity map = Robolectric.buildActivity(VisitPositionActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		// The position map carries two overlays and repeats the 950米 distance.
		assertEquals(2, ((MapView) map.findViewById(R.id.map)).getMap().getOverlays().size());
		assertEquals("950米", ((TextView) map.findViewById(R.id.view_offset).findViewById(R.id.tv_info)).getText().toString());

		detail.findViewById(R.id.titlebar_right).performClick();
		VisitHistoryActivity history = Robolectric.buildActivity(VisitHistoryActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		ZrcListView rows = history.findViewById(R.id.visit_lv_history);
		// The history list pages the same way as the main list: 12 entries at first, 14 after row
		// 9 is selected.
		ServerRule.await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 12);
		rows.setSelection(9);
		ServerRule.await(() -> rows.getAdapter().getCount() == 14);

		thumb.performClick();
		VisitHDPicBrowseActivity hd = Robolectric.buildActivity(VisitHDPicBrowseActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
		ImageView original = hd.findViewById(R.id.iv_pic);
		// The HD browser shows the same 120 px photo, and a volume-down key must not close it.
		ServerRule.await(() -> ServerRule.shownWidth(original) == 120);
		hd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertFalse(hd.isFinishing());
	}

	@Test
	public void aLoadMoreWithoutNetworkEndsTheLoad() throws Exception {
		visited(12);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		VisitCustomerActivity visits = Robolectric.setupActivity(VisitCustomerActivity.class);
		ZrcListView list = visits.findViewById(R.id.visit_lv_summary);
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 12);
		// Given the list and row 9, the same selection that loads the next page in the test above.
		ServerRule.loadMoreOfflineEnds(list, 9);
	}

	@Test
	public void aNewVisitIsSentWithItsPhotoAndRecordingAndHeadsTheList() throws Exception {
		CustomersTest.customers(serverRule, 3);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		VisitAddRecordActivity add = Robolectric.setupActivity(VisitAddRecordActivity.class);
		// Waits until the add screen has located itself and the position row names the city.
		ServerRule.await(() -> ((TextView) add.findViewById(R.id.view_position).findViewById(R.id.tv_info)).getText().toString().contains("上海"));
		add.findViewById(R.id.visit_ll_summit).performClick();
		// Submitting without a customer is refused with a toast.
		assertEquals("请选择客户后，再提交", ShadowToast.getTextOfLatestToast());

		add.findViewById(R.id.view_customer).performClick();
		VisitAddCustomerActivity pick = CustomersTest.open(add, VisitAddCustomerActivity.class);
		ZrcListView customers = pick.findViewById(R.id.visit_lv_company);
		// Three customers give a count of 5, two more than the customers, matching the 15 + 2
		// counts in the paging test below.
		ServerRule.await(() -> customers.getAdapter() != null && customers.getAdapter().getCount() == 5);
		customers.performItemClick(customers.getChildAt(1), 1, 1);
		CustomersTest.answer(add, pick);
		// Position 1 picked the second customer, whose name shows in the customer row after
		// CustomersTest.answer.
		assertEquals("客户2", ((TextView) add.findViewById(R.id.view_customer).findViewById(R.id.tv_info)).getText().toString());

		add.findViewById(R.id.visit_rl_summary).performClick();
		VisitAddSummaryActivity summary = CustomersTest.open(add, VisitAddSummaryActivity.class);
		((EditText) summary.findViewById(R.id.visit_edt_summary)).setText("签订意向书");
		summary.findViewById(R.id.titlebar_right).performClick();
		CustomersTest.answer(add, summary);

		add.findViewById(R.id.visit_iv_photo1).performClick();
		Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
		// The camera intent names an output URI. The test writes the JPEG to that path and answers
		// RESULT_OK with no data, as a camera does when it saves to the requested file.
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(jpeg(0xFF884422));
		}
		shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
		ServerRule.idle(0);

		add.findViewById(R.id.visit_ll_record).performClick();
		Intent record = shadowOf(add).getNextStartedActivityForResult().intent;
		File sound = new File(add.getExternalCacheDir(), "sound.mp3");
		Files.copy(new File("src/main/assets/notice.mp3").toPath(), sound.toPath());
		// 125 is the result code the record screen returns in AudioAndPhotosTest, with the
		// recording's path.
		shadowOf(add).receiveResult(record, 125, new Intent().putExtra("path", sound.getPath()));
		ServerRule.idle(0);

		add.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("您还没有提交拜访记录，是否退出？", shadowOf(ask).getMessage().toString());
		// Back with unsent data asks whether to leave; the negative button keeps the screen open
		// so that the visit can still be submitted.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ServerRule.idle(0);

		add.findViewById(R.id.visit_ll_summit).performClick();
		ServerRule.await(add::isFinishing);
		// After submitting, the screen finishes with result 144.
		assertEquals(144, shadowOf(add).getResultCode());
		// The server's visit at index 0 holds the summary, count 1, ids for both uploads, and the
		// same 00:00:03 that the seeded visits use for this file.
		JSONObject visit = serverRule.server.visitArea.visits.get(0);
		assertEquals("签订意向书", visit.getString("report"));
		assertEquals("1", visit.getString("count"));
		assertTrue(!visit.getString("p_ids").isEmpty() && !visit.getString("a_ids").isEmpty());
		assertEquals("00:00:03", visit.getString("audio_time"));

		VisitCustomerActivity visits = Robolectric.setupActivity(VisitCustomerActivity.class);
		ZrcListView list = visits.findViewById(R.id.visit_lv_summary);
		ServerRule.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		// The list opened afterwards shows the new visit's summary at child 1.
		assertEquals("签订意向书", ((TextView) list.getChildAt(1).findViewById(R.id.tv_summary)).getText().toString());

		// without a storage card the screen still opens, with no photos
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		VisitAddRecordActivity bare = Robolectric.setupActivity(VisitAddRecordActivity.class);
		assertEquals("1", bare.findViewById(R.id.visit_iv_photo1).getTag());
	}

	@Test
	public void theCustomerPickerPagesFifteenAtATimeWithoutRepeats() throws Exception {
		// 35 customers fill two pages of 15 and leave five over, so the second page never ends the
		// data.
		CustomersTest.customers(serverRule, 35);
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		ActivityController<VisitAddCustomerActivity> screen = Robolectric.buildActivity(VisitAddCustomerActivity.class, new Intent().putExtra("customer", "")).setup();
		ZrcListView customers = screen.get().findViewById(R.id.visit_lv_company);
		// The first page gives 15 customers plus two extra adapter entries.
		ServerRule.await(() -> customers.getAdapter() != null && customers.getAdapter().getCount() == 15 + 2);
		// Selecting row 14 reaches the end of the first page and loads the second.
		customers.setSelection(14);
		ServerRule.await(() -> customers.getAdapter().getCount() == 30 + 2);
		// back from another screen the first page is loaded again, and paging goes on after it
		screen.pause().resume();
		// After pause and resume, the list is back to its first page before paging again.
		ServerRule.await(() -> customers.getAdapter().getCount() == 15 + 2);
		customers.setSelection(14);
		ServerRule.await(() -> customers.getAdapter().getCount() == 30 + 2);
		java.util.Set<Object> names = new java.util.HashSet<>();
		for (int i = 1; i <= 30; i++) {
			names.add(((java.util.Map<?, ?>) customers.getAdapter().getItem(i)).get("customer"));
		}
		// The 30 customers at adapter positions 1 to 30 must all differ, so paging after the
		// reload continues instead of repeating rows.
		assertEquals(30, names.size());
	}
}
