/*
 * Walks a leave application through the message tab and the leave screens, using the server from
 * ServerRule. LeaveTest.apply files the application. The approver, user 1001, finds it as the only
 * conversation, opens it and decides; the applicant, user 1002, then sees the outcome. Accounts
 * switch through ServerRule.login. Each activity is built from the Intent the previous screen
 * started, so screens are chained by their real intents and extras. The decision is read back from
 * server.leaveArea, where check_state and check_desc record it.
 */
package com.lorretro.mfws.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;
import com.lorretro.mfws.leave.LeaveActivity;
import com.lorretro.mfws.leave.LeaveDetailActivity;
import com.lorretro.mfws.leave.LeaveTest;
import com.lorretro.mfws.util.db.CommonDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import zrc.widget.ZrcListView;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	@Test
	public void theApproverReadsTheApplicationAndAgrees() throws Exception {
		// Files the application before anyone logs in; the approver's message list below expects
		// exactly one conversation from it.
		LeaveTest.apply(serverRule, "事假");
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = home.get();
		main.findViewById(R.id.view_message).performClick();
		ServerRule.idle(1);
		ListView messages = main.findViewById(R.id.message_list);
		// The null check on the adapter comes first because getCount on a missing adapter would
		// throw before the list has loaded.
		ServerRule.await(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
		assertEquals("李四", ((TextView) messages.getChildAt(0).findViewById(R.id.name)).getText().toString());
		assertEquals("1", ((TextView) messages.getChildAt(0).findViewById(R.id.tv_number)).getText().toString());

		messages.performItemClick(messages.getChildAt(0), 0, 0);
		// Waits for the detail screen to be started. Then it checks that opening the conversation
		// reset the unread count both in the local MSG_LIST table and on the server.
		ServerRule.await(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals("0", new CommonDao(main).getObject("select UNREAD_COUNT from MSG_LIST", null));
		assertEquals("0", serverRule.server.leaveArea.conversations("1001").getJSONArray("data").getJSONObject(0).getString("unread_count"));

		// The detail screen is built from the exact Intent the main screen started, so it carries
		// that conversation's extras.
		MessageDetailActivity detail = Robolectric.buildActivity(MessageDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView cards = detail.findViewById(R.id.message_list);
		cards.performItemClick(cards.getChildAt(0), 0, 0);
		Intent open = shadowOf(detail).getNextStartedActivity();
		LeaveDetailActivity leave = Robolectric.buildActivity(LeaveDetailActivity.class, open).setup().get();
		leave.findViewById(R.id.agree).performClick();
		// Waits for the leave screen to close before reading the server, where check_state 1
		// records the approval.
		ServerRule.await(leave::isFinishing);
		assertEquals("1", serverRule.server.leaveArea.leaves.get(0).getString("check_state"));

		// Switches to the applicant. The leave list holds three entries, with the application at
		// position 1; its state is now 1 and its row reads 已通过.
		assertEquals(0, ServerRule.login("lisi", "123456"));
		LeaveActivity list = Robolectric.setupActivity(LeaveActivity.class);
		ZrcListView rows = list.findViewById(R.id.message_list);
		ServerRule.await(() -> rows.getAdapter().getCount() == 3);
		assertEquals("1", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("state"));
		assertEquals("已通过", ((TextView) rows.getChildAt(1).findViewById(R.id.state)).getText().toString());
		// The applicant's own conversation now counts one unread item.
		assertEquals("1", serverRule.server.leaveArea.conversations("1002").getJSONArray("data").getJSONObject(0).getString("unread_count"));

		// a conversation whose detail comes after the main screen has closed opens nothing
		messages.performItemClick(messages.getChildAt(0), 0, 0);
		// Destroy runs before the looper is idled, so whatever the click queued can finish only
		// after the activity is gone. peekNextStartedActivity then stays null.
		home.pause().stop().destroy();
		ServerRule.idle(1);
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void theApproverCanRefuseWithAnOpinion() throws Exception {
		LeaveTest.apply(serverRule, "年假");
		assertEquals(0, ServerRule.login("lisi", "123456"));
		LeaveActivity mine = Robolectric.setupActivity(LeaveActivity.class);
		ZrcListView rows = mine.findViewById(R.id.message_list);
		ServerRule.await(() -> rows.getAdapter().getCount() == 3);
		// Row 1 is the application, as in the first test. Its Intent is taken from the
		// start-for-result and reused after switching to the approver, so the approver opens the
		// same leave.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		Intent open = shadowOf(mine).getNextStartedActivityForResult().intent;

		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		LeaveDetailActivity leave = Robolectric.buildActivity(LeaveDetailActivity.class, open).setup().get();
		leave.findViewById(R.id.leave_idea).performClick();
		Intent idea = shadowOf(leave).getNextStartedActivityForResult().intent;
		// receiveResult answers the opinion screen as if the text had been typed. It must come
		// before disagree so that the opinion goes out with the refusal.
		shadowOf(leave).receiveResult(idea, android.app.Activity.RESULT_OK, new Intent().putExtra("content", "年底人手紧张"));
		leave.findViewById(R.id.disagree).performClick();
		ServerRule.await(leave::isFinishing);
		// Check state 2 records the refusal, and check_desc holds the opinion text.
		assertEquals("2", serverRule.server.leaveArea.leaves.get(0).getString("check_state"));
		assertEquals("年底人手紧张", serverRule.server.leaveArea.leaves.get(0).getString("check_desc"));
	}
}
