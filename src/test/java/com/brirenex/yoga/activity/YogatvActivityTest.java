/*
 * Tests the TV channel screen. It checks that the current programme loads into a single player
 * behind a loading dialog, and that the playlist lists the day's schedule. It checks that the
 * full-screen button turns the orientation and hides or restores the panels, and that an
 * unreachable server gives an error toast and no player. Across the TV, FM and music screens, it
 * checks that leaving before the item arrives starts no player and no dialog.
 */
package com.brirenex.yoga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.R;
import com.brirenex.yoga.model.Yogatv;
import com.brirenex.yoga.net.Api;

import io.vov.vitamio.widget.MediaController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Arrays;

public class YogatvActivityTest extends AppTestCase {

	@Test
	public void currentProgrammePlaysOnceLoaded() throws Throwable {
		// With a delay of -1 the player stays PREPARING, so the dialog can be seen open before
		// assertDialogUntilPrepared fires the prepared listener.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		Yogatv now = new Api<String>().getCurrentTV();
		Robolectric.buildActivity(YogatvActivity.class).setup();
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		// Exactly one player is expected once the dialog shows, and it must be on the current
		// programme's path.
		assertEquals(1, players.size());
		assertEquals(now.getPath(), path(players.get(0)));
		assertDialogUntilPrepared();
	}

	@Test
	public void playlistButtonShowsTheDaysSchedule() throws Exception {
		// Eight entries; the last runs past midnight, from "22:00" to "01:00".
		assertPlaylist(Robolectric.buildActivity(YogatvActivity.class).setup().get(), 8,
				"01:00 - 04:00  晨练瑜伽", "22:00 - 01:00  夜间重播");
	}

	@Test
	public void fullScreenButtonFlipsOrientationAndPanels() throws Exception {
		ActivityController<YogatvActivity> c = Robolectric.buildActivity(YogatvActivity.class).setup();
		Activity tv = c.get();
		// The full-screen button belongs to the MediaController, which is reached only by walking
		// the view tree.
		View full = find(tv.getWindow().getDecorView(), MediaController.class).getmFullscreenButton();
		// These panels are hidden in landscape and shown again in portrait.
		int[] panels = { R.id.headLL, R.id.bodyLL, R.id.bottom, R.id.tv_marqueue };

		full.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tv.getRequestedOrientation());
		// Requesting an orientation does not change the configuration here, so the test sets the
		// qualifiers and delivers the change itself to run the screen's handling.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		for (int id : panels) {
			assertEquals(View.GONE, tv.findViewById(id).getVisibility());
		}
		// The button's background resource shows which mode the next tap leads to.
		assertEquals(R.drawable.video_unfullscreen, shadowOf(full.getBackground()).getCreatedFromResId());

		full.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, tv.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange();
		for (int id : panels) {
			assertEquals(View.VISIBLE, tv.findViewById(id).getVisibility());
		}
		assertEquals(R.drawable.video_fullscreen, shadowOf(full.getBackground()).getCreatedFromResId());
	}

	@Test
	public void unreachableServerMeansNoProgrammeAndAToast() throws Exception {
		// The socket is closed as soon as its free port is known, so requests to that port find no
		// listener.
		try (ServerSocket closed = new ServerSocket(0)) {
			Api.setBaseUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
		}
		Robolectric.buildActivity(YogatvActivity.class).setup();
		waitFor(() -> "视频初始化出错。".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(players.isEmpty());
	}

	@Test
	public void leavingAChannelBeforeItsItemArrivesStartsNothing() throws Exception {
		for (Class<? extends Activity> channel : Arrays.asList(YogatvActivity.class, YogafmActivity.class,
				MusicActivity.class)) {
			// Destroyed straight after create, before the looper runs, so each fetch result
			// arrives after the screen is gone.
			Robolectric.buildActivity(channel).create().destroy();
		}
		// The tasks run one after another, so once the marker task finishes, the three fetches
		// have finished too.
		finishTasks();
		assertTrue(players.isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** The first view of this type in the tree, e.g. the MediaController beside the VideoView. */
	static <T extends View> T find(View v, Class<T> type) {
		// Searches depth first and checks the view before its children; it returns null when no
		// view of the type exists.
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
