/*
 * A JUnit rule that starts MfwsServer before each test and stops it after, plus static helpers the
 * tests share. before() also makes background tasks run on the calling thread and sets up external
 * storage, a media provider and the media player. answerAll replaces the server with one fixed
 * reply on the same port and restart brings a fresh server back; after() stops whichever holds the
 * port. The helpers log in through the app's own request, open the main screen, change the
 * network, and advance or poll the main looper.
 */
package com.lorretro.mfws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorretro.mfws.http.HttpRequestUtil;
import com.lorretro.mfws.login.LoginRequest;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import mfwsserver.MfwsServer;
import zrc.widget.ZrcListView;

/** Starts the company server's stand-in for a test, and waits for the app's background work. */
public class ServerRule extends ExternalResource {

	/**
	 * Public so tests can change the server's data through it, e.g. renaming staff or uploading
	 * avatars.
	 */
	public MfwsServer server;
	/**
	 * Non-null only between answerAll and restart, while it holds the port instead of server.
	 */
	private HttpServer failing;

	@Override
	protected void before() throws Throwable {
		server = MfwsServer.start(MfwsServer.PORT);
		// background tasks run at once, in order, so that lists fill between layouts as on a phone
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// a phone with its storage card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers MediaScanner under the media store's authority, so the app's calls there reach
		// it.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// the phone's media player takes any file as three seconds of sound
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	@Override
	protected void after() {
		// Exactly one of the two holds the port at a time, so only that one is stopped.
		if (failing != null) {
			failing.stop(0);
		} else {
			server.stop();
		}
	}

	/** Until restart(), every request gets this reply, as from a failing company server. */
	public void answerAll(String reply) throws Exception {
		// Stopped first because the replacement binds the same port.
		server.stop();
		failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MfwsServer.PORT), 0);
		failing.createContext("/", exchange -> {
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			// Length -1 tells HttpServer there is no body, for an empty reply; otherwise the exact
			// byte count is sent with status 200.
			exchange.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		failing.start();
	}

	/** The stand-in again, fresh from its seed. */
	public void restart() throws Exception {
		// Only valid after answerAll; otherwise failing is null and this throws.
		failing.stop(0);
		failing = null;
		server = MfwsServer.start(MfwsServer.PORT);
	}

	/** The user logs in on another phone, which ends this phone's session. */
	public static void loginElsewhere(String user) throws Exception {
		// Same company and password as mainAs uses, but from device phone-b.
		JSONObject other = new JSONObject().put("interface_name", "login").put("device_id", "phone-b")
				.put("company_name", "示例科技").put("user_name", user).put("password", "123456");
		Context app = RuntimeEnvironment.getApplication();
		// Sent straight through HttpRequestUtil to the host and login path from the app's string
		// resources, bypassing the app's screens.
		HttpRequestUtil.send(app.getString(R.string.mfws_host) + app.getString(R.string.mfws_login), other);
	}

	/** Sets the phone's network (null: none); the network it had. */
	public static NetworkInfo network(Context context, NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo had = cm.getActiveNetworkInfo();
		// The previous network is returned so callers can restore it.
		shadowOf(cm).setActiveNetworkInfo(network);
		return had;
	}

	/** With the network gone, scrolling to the list's end ends the load-more: its footer hides. */
	public static void loadMoreOfflineEnds(ZrcListView list, int position) {
		network(list.getContext(), null);
		// Scrolling to the position starts a load-more; a second of looper time lets it fail
		// without a network.
		list.setSelection(position);
		idle(1);
		// The footer is the adapter's last item; its first child is gone once loading has ended.
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		assertEquals(View.GONE, footer.getChildAt(0).getVisibility());
	}

	/** The dialog that a login on another phone brings stays up after a back press. */
	public static void backKeepsThe600Dialog() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("已在其他设备登录，请重新登录！", String.valueOf(shadowOf(dialog).getMessage()));
		// Calls the dialog's back handling directly; the assertion requires the dialog to stay
		// shown.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
	}

	/** The phone's media provider, as far as a camera request needs it: a scanned file keeps its uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any call with a file uri for the path in arg, under EXTRA_STREAM; the
			// remaining methods store and return nothing.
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
		// One-element array so the anonymous handler can write it; -1 means no reply yet.
		int[] what = { -1 };
		// Bound to the main looper, so the reply is only delivered while await idles that looper.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				what[0] = msg.what;
			}
		};
		// A throwaway activity serves as the request's context; company is fixed to the one the
		// server expects.
		new LoginRequest(handler, Robolectric.setupActivity(Activity.class), user, password, "示例科技").execute();
		await(() -> what[0] != -1);
		return what[0];
	}

	/** Logs in and opens the main screen. */
	public static MainActivity mainAs(String user) {
		// Any handler code other than 0 fails the test.
		if (login(user, "123456") != 0) {
			fail("login");
		}
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// Zero seconds runs the tasks already due on the main looper without moving its clock.
		idle(0);
		return main;
	}

	public static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** The width of the picture an image view shows, or -1: tells a downloaded picture from the placeholder art. */
	public static int shownWidth(ImageView view) {
		// For the 100-pixel avatars uploaded in tests this gives 100; any drawable that is not a
		// bitmap gives -1.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	/** Runs the main looper until the condition holds (background tasks run on their own threads). */
	public static void await(BooleanSupplier condition) {
		// At most 200 rounds of 20 ms looper time and 25 ms real sleep, about four seconds of
		// looper time and five of real time.
		for (int i = 0; i < 200; i++) {
			// a frame's worth of the app's time, so that layouts and short delays run
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				// An interrupt fails the test instead of being swallowed.
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}
}
