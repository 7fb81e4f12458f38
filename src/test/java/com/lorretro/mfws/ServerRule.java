package com.lorretro.mfws;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorretro.mfws.login.LoginRequest;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mfwsserver.MfwsServer;

/** Starts the company server's stand-in for a test, and waits for the app's background work. */
public class ServerRule extends ExternalResource {

	public MfwsServer server;

	@Override
	protected void before() throws Throwable {
		server = MfwsServer.start(MfwsServer.PORT);
		// background tasks run at once, in order, so that lists fill between layouts as on a phone
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// a phone with its storage card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// the phone's media player takes any file as three seconds of sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Override
	protected void after() {
		server.stop();
	}

	/** The phone's media provider, as far as a camera request needs it: a scanned file keeps its uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Logs in through the app's LoginRequest; the handler's code. */
	public static int login(String user, String password) {
		int[] what = { -1 };
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what[0] = msg.what;
			}
		};
		new LoginRequest(handler, Robolectric.setupActivity(Activity.class), user, password, "示例科技").execute();
		await(() -> what[0] != -1);
		return what[0];
	}

	/** Logs in and opens the main screen. */
	public static MainActivity mainAs(String user) {
		if (login(user, "123456") != 0) {
			fail("login");
		}
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		idle(0);
		return main;
	}

	public static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The width of the picture an image view shows, or -1: tells a downloaded picture from the placeholder art. */
	public static int shownWidth(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void await(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			// a frame's worth of the app's time, so that layouts and short delays run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}
}
