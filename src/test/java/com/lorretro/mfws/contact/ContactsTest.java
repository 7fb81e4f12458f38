/*
 * Robolectric tests of the contacts tab against MfwsServer through ServerRule. Each opens the main
 * screen as a user, switches to the contacts tab, and reads the list's visible rows by name. They
 * cover pinyin ordering and search, the letter side bar, refresh after server-side changes and
 * after a refused sync, the contact card's calls, and avatar download into the list, the menu and
 * the card.
 */
package com.lorretro.mfws.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;
import com.lorretro.mfws.contact.pinyin.SideBarPhoneBook;
import com.lorretro.mfws.leave.LeaveTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	/**
	 * Only the list's current child views are read, and children without a name view, such as
	 * headers, are skipped.
	 */
	private static String names(ZrcListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = list.getChildAt(i).findViewById(R.id.Name_Contact);
			if (name != null) {
				names.append(name.getText()).append(' ');
			}
		}
		return names.toString().trim();
	}

	private static MainActivity contactsTabAs(String user) {
		MainActivity main = ServerRule.mainAs(user);
		main.findViewById(R.id.view_contact).performClick();
		// A second of looper time lets the tab's sync and list load finish before rows are read.
		ServerRule.idle(1);
		return main;
	}

	@Test
	public void theStaffAreSyncedListedByPinyinAndFound() throws Exception {
		MainActivity main = contactsTabAs("zhangsan");
		ZrcListView list = main.findViewById(R.id.country_lvcountry);
		// Sorted by pinyin: li, wang, zhang; the third row is the first under W and carries the
		// catalog letter.
		assertEquals("李四 王五 张三", names(list));
		assertEquals("W", ((TextView) list.getChildAt(2).findViewById(R.id.Catalog_Contact)).getText().toString());

		EditText search = main.findViewById(R.id.filter_edit);
		// Both pinyin and Chinese characters match, each applied only when the search button is
		// clicked.
		search.setText("wang");
		main.findViewById(R.id.contact_select_but).performClick();
		ServerRule.idle(1);
		assertEquals("王五", names(list));
		search.setText("张");
		main.findViewById(R.id.contact_select_but).performClick();
		ServerRule.idle(1);
		assertEquals("张三", names(list));

		search.setText("");
		main.findViewById(R.id.contact_select_but).performClick();
		SideBarPhoneBook bar = main.findViewById(R.id.sidrbar);
		// Splitting the bar into 27 equal slots, 25.5/27 of its height is the middle of slot index
		// 25, which is expected to select Z.
		float z = bar.getHeight() * 25.5f / 27;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, z, 0));
		assertEquals("Z", ((TextView) main.findViewById(R.id.dialog)).getText().toString());
		// Position 2 after headers is the row for 张三.
		assertEquals(2, list.getSelectedItemPosition() - list.getHeaderViewsCount());

		// Changed on the server only; the list shows it after a pull refresh syncs again.
		serverRule.server.staffArea.rename("1003", "王小五");
		list.refresh();
		ServerRule.await(() -> names(list).contains("王小五"));

		// a server that refuses the sync ends the refresh as failed
		serverRule.answerAll("{\"status_code\":\"505\",\"error_msg\":\"用户不存在\"}");
		list.refresh();
		ServerRule.await(() -> !"正在刷新...".equals(LeaveTest.headerText(list)));
		// The header's text is empty once the failed refresh has ended.
		assertEquals("", LeaveTest.headerText(list));
	}

	@Test
	public void theCardShowsTheContactAndCallsTheirPhones() {
		MainActivity main = contactsTabAs("zhangsan");
		ZrcListView list = main.findViewById(R.id.country_lvcountry);
		// Row 1 is 李四, whose user id 1002 travels in the intent to the card.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals("1002", open.getStringExtra("userId"));
		ContactDialog card = Robolectric.buildActivity(ContactDialog.class, open).setup().get();
		assertEquals("李四", ((TextView) card.findViewById(R.id.Name_Contact_Dialog)).getText().toString());
		assertEquals("销售部销售代表", ((TextView) card.findViewById(R.id.Post_Contact_Dialog)).getText().toString());
		card.findViewById(R.id.CallPhone_Contact_Dialog).performClick();
		// The mobile number is dialled first; the landline button then starts an ACTION_CALL with
		// its own number.
		assertEquals("tel:13800000002", shadowOf(card).getNextStartedActivity().getDataString());
		card.findViewById(R.id.CallLandline_Contact_Dialog).performClick();
		Intent call = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:021-60000002", call.getDataString());
	}

	@Test
	public void uploadedAvatarsAreDownloadedAndShown() throws Exception {
		Bitmap face = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// A fixed seed makes the same 100x100 picture every run; 0xFF000000 keeps each pixel
		// opaque.
		Random random = new Random(1);
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				face.setPixel(x, y, 0xFF000000 | random.nextInt(0xFFFFFF));
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		face.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Avatars go to users 1001 and 1003 only; 1002 keeps the placeholder.
		serverRule.server.staffArea.uploadAvatar("1001", "face.png", png.toByteArray());
		serverRule.server.staffArea.uploadAvatar("1003", "face3.png", png.toByteArray());

		MainActivity main = contactsTabAs("zhangsan");
		ZrcListView list = main.findViewById(R.id.country_lvcountry);
		// Row 2 is 张三 (1001); width 100 shows the downloaded picture rather than the placeholder.
		assertEquals(100, ServerRule.shownWidth(list.getChildAt(2).findViewById(R.id.Image_Contact)));
		ImageView menuPhoto = ((ViewGroup) main.findViewById(R.id.main_left_fragment)).getChildAt(0).findViewById(R.id.Scroll_myPhoto);
		// The logged-in user's own photo in the side menu is downloaded as well.
		assertEquals(100, ServerRule.shownWidth(menuPhoto));

		list.performItemClick(list.getChildAt(2), 2, 2);
		ContactDialog card = Robolectric.buildActivity(ContactDialog.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The card opened from row 2 shows the same downloaded avatar.
		assertEquals(100, ServerRule.shownWidth(card.findViewById(R.id.HeadPortraits_Contact_Dialog)));
	}
}
