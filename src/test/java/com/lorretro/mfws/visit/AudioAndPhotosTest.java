/*
 * Covers recording, playback and photo browsing for visits. A ShadowAudioRecord source feeds a
 * generated tone, so VisitSoundRecordActivity and the VisitRecordService it starts produce a real
 * MP3, returned with result code 125. ShadowStatFs gives the service free storage, so its
 * low-battery warning can be tested on its own. VisitSoundPlayActivity's seconds counter must stop
 * when playback is paused. VisitPicBrowseActivity deletes photos, reports the deletion back, and
 * scales a wide photo to the screen.
 */
package com.lorretro.mfws.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioAndPhotosTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	@Test
	public void aRecordingRunsItsTimerAndIsAnMp3() throws Exception {
		// the microphone hears a 440 Hz tone
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Sample index kept across reads, so the tone continues smoothly from one buffer into
			// the next.
			private int t;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Writes 16-bit little-endian samples of a 440 Hz sine at 16000 samples per
				// second. The i + 1 < size bound leaves a trailing odd byte unwritten.
				for (int i = 0; i + 1 < size; i += 2, t++) {
					// For t = 10 the angle is 2π·440·10/16000 = 0.55π, whose sine is about 0.988,
					// so v is about 7901.
					short v = (short) (Math.sin(2 * Math.PI * 440 * t / 16000) * 8000);
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				// Reports only whole samples: a request for 5 bytes fills bytes 0 to 3 and returns
				// 4.
				return size - size % 2;
			}
		});
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		VisitSoundRecordActivity record = Robolectric.setupActivity(VisitSoundRecordActivity.class);
		record.findViewById(R.id.visit_btn_save).performClick();
		assertEquals("开始录音", ShadowToast.getTextOfLatestToast());
		assertEquals(VisitRecordService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		// The seconds field reaching 01 shows that the recording timer runs.
		ServerRule.await(() -> "01".equals(((TextView) record.findViewById(R.id.second)).getText().toString()));

		record.findViewById(R.id.visit_btn_save).performClick();
		// The second tap asks for confirmation instead of stopping at once, since the dialog says
		// a visit recording may not be interrupted.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("拜访录音不能中断，是否结束录音？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ServerRule.idle(0);
		// After confirming, the screen returns result 125 with the path of the finished file.
		assertEquals(125, shadowOf(record).getResultCode());
		byte[] mp3 = Files.readAllBytes(new File(shadowOf(record).getResultIntent().getStringExtra("path")).toPath());
		assertTrue(mp3.length > 1000);
		// An MP3 that begins with an audio frame starts with the frame sync: 0xFF, then a byte
		// whose top three bits are set. This shows the file holds encoded audio, not raw samples.
		assertEquals((byte) 0xFF, mp3[0]);
		assertEquals(0xE0, mp3[1] & 0xE0);
	}

	@Test
	public void theWatchdogWarnsOnceOnLowBattery() {
		// a storage card with room to spare
		ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
		VisitRecordService watchdog = Robolectric.buildService(VisitRecordService.class).create().startCommand(0, 1).get();
		// Level 5 of scale 100 is 5 percent, under the 10 percent named in the toast.
		Intent low = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 5).putExtra("scale", 100);
		watchdog.sendBroadcast(low);
		ServerRule.idle(0);
		assertEquals("电量不足10%", ShadowToast.getTextOfLatestToast());
		// A second low reading must not show the warning again, so the count of shown toasts stays
		// 1.
		watchdog.sendBroadcast(low);
		ServerRule.idle(0);
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void playingFollowsThePlayerAndPauses() throws Exception {
		File sound = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound.mp3");
		// Plays a copy of the bundled notice.mp3 from the cache directory.
		Files.copy(new File("src/main/assets/notice.mp3").toPath(), sound.toPath());
		VisitSoundPlayActivity play = Robolectric.buildActivity(VisitSoundPlayActivity.class,
				new Intent().putExtra("path", sound.getPath())).setup().get();
		play.findViewById(R.id.visit_iv_start).performClick();
		TextView second = play.findViewById(R.id.second);
		ServerRule.await(() -> "01".equals(second.getText().toString()));
		// The second tap pauses. After idling two more, the counter still reads 01, so it stopped
		// with the player.
		play.findViewById(R.id.visit_iv_start).performClick();
		ServerRule.idle(2);
		assertEquals("01", second.getText().toString());
	}

	@Test
	public void theLocalBrowserDeletesAPhotoAndTellsTheCaller() throws Exception {
		ArrayList<String> paths = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p" + i);
			try (FileOutputStream out = new FileOutputStream(photo)) {
				// 0xFF000000 + i * 0x3300 keeps alpha opaque and raises the green byte by 0x33 per
				// photo, so i = 2 gives 0xFF006600 and each file differs.
				out.write(VisitsTest.jpeg(0xFF000000 + i * 0x3300));
			}
			paths.add(photo.getPath());
		}
		// the first photo's file is gone already
		new File(paths.get(0)).delete();
		File second = new File(paths.get(1)), third = new File(paths.get(2));
		assertEquals(0, ServerRule.login("zhangsan", "123456"));
		VisitPicBrowseActivity browse = Robolectric.buildActivity(VisitPicBrowseActivity.class,
				new Intent().putStringArrayListExtra("path", paths).putExtra("item", 0)).setup().get();
		// The title counts entries in the path list, so the missing first file still counts: 1/3.
		assertEquals("1/3", ((TextView) browse.findViewById(R.id.tv_title)).getText().toString());
		// Deleting the first entry, whose file is already gone, still removes it from the list,
		// and the title drops to 1/2.
		browse.findViewById(R.id.titlebar_right).performClick();
		ServerRule.idle(0);
		assertEquals("1/2", ((TextView) browse.findViewById(R.id.tv_title)).getText().toString());
		browse.findViewById(R.id.titlebar_right).performClick();
		ServerRule.idle(0);
		// The next delete removes p1 from disk and leaves p2, so only the file at the shown
		// position is deleted.
		assertFalse(second.exists());
		assertTrue(third.exists());
		assertEquals("1/1", ((TextView) browse.findViewById(R.id.tv_title)).getText().toString());
		browse.findViewById(R.id.titlebar_left).performClick();
		// Leaving through the title bar returns result 138 with isDelete true, telling the caller
		// that its photo list changed.
		assertEquals(138, shadowOf(browse).getResultCode());
		assertTrue(shadowOf(browse).getResultIntent().getBooleanExtra("isDelete", false));

		// a landscape photo on the portrait screen is shown no wider than the screen
		int screen = browse.getResources().getDisplayMetrics().widthPixels;
		// Landscape and wider than the screen: with a 320 px screen it is 480 by 360 pixels.
		Bitmap big = Bitmap.createBitmap(screen * 3 / 2, screen * 9 / 8, Bitmap.Config.ARGB_8888);
		File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big");
		try (FileOutputStream out = new FileOutputStream(shot)) {
			big.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ArrayList<String> one = new ArrayList<>();
		one.add(shot.getPath());
		VisitPicBrowseActivity large = Robolectric.buildActivity(VisitPicBrowseActivity.class,
				new Intent().putStringArrayListExtra("path", one)).setup().get();
		// The shown width may not exceed the screen width, so the image was scaled down to fit.
		assertTrue(ServerRule.shownWidth(large.findViewById(R.id.iv_pic)) <= screen);
	}
}
