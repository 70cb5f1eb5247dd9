package com.brirenex.yoga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenex.yoga.activity.LoginActivity;
import com.brirenex.yoga.net.Api;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs each test against a content server stand-in of its own, on a free port of this machine.
 * The media players do the device's part: every source plays for a minute.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected ContentServer server;
	protected final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void startServer() throws Exception {
		server = new ContentServer(0, new File("stubs/contentserver/data.json"));
		server.start();
		Api.setBaseUrl("http://127.0.0.1:" + server.getPort() + "/");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds, while background tasks go on.
	 */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Logs in through the login screen, as a user does.
	 */
	protected LoginActivity logIn(String mobile, String password) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.phone)).setText(mobile);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.sign_in_button).performClick();
		waitFor(() -> login.isFinishing());
		return login;
	}

	/**
	 * The loading dialog shows and nothing plays until the first player reports prepared.
	 */
	protected void assertDialogUntilPrepared() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertPlaysOncePrepared(players.get(0));
		assertFalse(dialog.isShowing());
	}

	/**
	 * The player prepares without holding the main thread, and plays once it reports prepared.
	 */
	protected void assertPlaysOncePrepared(MediaPlayer player) {
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player).getState());
		shadowOf(player).invokePreparedListener();
		assertTrue(player.isPlaying());
	}

	/**
	 * The live channel's current item plays once prepared; when it ends, its player is released
	 * and a new one plays the item that is current then (the same one, within the minute).
	 */
	protected void assertCurrentItemPlaysThenTheNext(String path) throws Exception {
		waitFor(() -> players.size() == 1);
		assertEquals(path, path(players.get(0)));
		assertPlaysOncePrepared(players.get(0));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> players.size() == 2);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertEquals(path, path(players.get(1)));
		assertPlaysOncePrepared(players.get(1));
	}

	/**
	 * Waits until the AsyncTasks started so far have finished: they run one after another.
	 */
	protected void finishTasks() throws Exception {
		AsyncTask<Void, Void, Void> last = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();
		waitFor(() -> last.getStatus() == AsyncTask.Status.FINISHED);
	}

	/**
	 * Answers one request with 200 and a chunked body that stops four bytes in; the connection
	 * closes once cutOff holds.
	 */
	protected static String cutOffServer(Callable<Boolean> cutOff) throws IOException {
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try (ServerSocket l = listener; Socket s = l.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
				while (!request.readLine().isEmpty()) {
				}
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\npart".getBytes("UTF-8"));
				while (!cutOff.call()) {
					Thread.sleep(10);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		return "http://127.0.0.1:" + listener.getLocalPort();
	}

	/**
	 * The playlist holds one line per schedule entry, and its button shows and hides it.
	 */
	protected void assertPlaylist(Activity a, int lines, String first, String last) throws Exception {
		TextView list = (TextView) a.findViewById(R.id.playlist);
		waitFor(() -> list.getText().length() > 0);
		String[] text = list.getText().toString().split("\n");
		assertEquals(lines, text.length);
		assertEquals(first, text[0]);
		assertEquals(last, text[lines - 1]);
		a.findViewById(R.id.show_playlist_btn).performClick();
		assertEquals(View.VISIBLE, list.getVisibility());
		a.findViewById(R.id.show_playlist_btn).performClick();
		assertEquals(View.GONE, list.getVisibility());
	}

	protected String path(MediaPlayer player) {
		// Robolectric 4.18.1's DataSource has no toString: read the path it wraps.
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(shadowOf(player).getDataSource());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
