/*
 * Tests the avatar picture in MainActivity's left fragment, with the user logged in through
 * ServerRule.mainAs. Tapping the photo opens a chooser: row 0 starts a gallery pick and row 1
 * starts the camera. Either source is then handed to the system crop action. The first test
 * completes the crop and checks the upload, the path stored in FW_USERINFO and the bitmap shown;
 * the second checks the camera hand-off.
 */
package com.lorretro.mfws.work.left;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorretro.mfws.MainActivity;
import com.lorretro.mfws.R;
import com.lorretro.mfws.ServerRule;
import com.lorretro.mfws.util.db.CommonDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LeftFragmentAvatarTest {

	@Rule
	public ServerRule serverRule = new ServerRule();

	@Test
	public void aCroppedGalleryPictureIsUploadedStoredAndShown() {
		MainActivity main = ServerRule.mainAs("zhangsan");
		ImageView photo = ((ViewGroup) main.findViewById(R.id.main_left_fragment)).getChildAt(0).findViewById(R.id.Scroll_myPhoto);
		photo.performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		ServerRule.idle(0);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Returning a picked media uri makes the screen start the crop action next.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(0xFF336699);
		// The crop result carries the bitmap in the "data" extra; the upload is asynchronous and
		// ends with the success toast.
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		ServerRule.await(() -> "头像上传成功".equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(serverRule.server.staffArea.avatars.containsKey("1001"));
		// The avatar path for id 1001 is read from the local database and must name an existing
		// file; the view then shows the 150-pixel crop.
		String path = (String) new CommonDao(main).getObject("select AVATAR_PATH from FW_USERINFO where ID = ?", new String[] { "1001" });
		assertTrue(new java.io.File(path).exists());
		assertEquals(150, ServerRule.shownWidth(photo));
	}

	@Test
	public void aCameraPictureGoesToTheCropToo() throws Exception {
		MainActivity main = ServerRule.mainAs("zhangsan");
		ImageView photo = ((ViewGroup) main.findViewById(R.id.main_left_fragment)).getChildAt(0).findViewById(R.id.Scroll_myPhoto);
		photo.performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		ServerRule.idle(0);
		Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
		// Creates an empty file at the camera's output path, so a file exists there when the
		// result arrives.
		new java.io.File(shot.getPath()).getParentFile().mkdirs();
		new java.io.FileOutputStream(shot.getPath()).close();
		// a camera closed without a shot leads to no crop
		shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
		// RESULT_OK without data crops the file the camera was asked to write, passing that same
		// uri as the crop's data.
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(shot, crop.getData());
	}
}
