/*
 * Opens the audio item screen with items fetched from the server through Api and checks its
 * playback: advancing by button and at the end of a track on one reused player, the seek bar's
 * percent mapping, play and pause, looping, and a screen started without an item. open keeps the
 * screen's controller in a field so the @After method can tear it down.
 */
package com.brirenex.yoga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.R;
import com.brirenex.yoga.model.Aod;
import com.brirenex.yoga.net.Api;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class AodItemActivityTest extends AppTestCase {

	/**
	 * Null when a test builds the screen without open, so leave skips it.
	 */
	private ActivityController<AodItemActivity> screen;

	/** Leaving the screen stops its progress thread, which would otherwise outlive the test. */
	@After
	public void leave() {
		if (screen != null) {
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void itemPlaysOncePreparedAndNextOrItsEndPlaysTheFollowingOne() throws Throwable {
		// A preparation delay of -1 leaves each player preparing until the test invokes its
		// prepared listener.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		List<Aod> aods = new Api<String>().getAodList("", "", 3, 0);
		Activity a = open(aods.get(0));
		// The screen creates one player and reuses it for every item, as the count at the end
		// checks.
		MediaPlayer player = players.get(0);
		assertEquals(aods.get(0).getPath(), path(player));
		assertPlaysOncePrepared(player);
		// The 60000 ms duration from the media info shows as 00:01:00.
		assertEquals("00:01:00", text(a, R.id.tv_totalPlayTime));
		assertEquals(aods.get(0).getAd(), text(a, R.id.tv_marqueue));

		// The stand-in's second item has a space in its path.
		a.findViewById(R.id.bt_videoend).performClick();
		waitFor(() -> aods.get(1).getPath().replace(" ", "%20").equals(path(player)));
		assertPlaysOncePrepared(player);

		// Running a minute of main-looper time plays the item to its end, which loads the third
		// item into the same player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		waitFor(() -> aods.get(2).getPath().equals(path(player)));
		assertPlaysOncePrepared(player);
		assertEquals(1, players.size());
	}

	@Test
	public void seekBarMapsThePositionBothWaysAndPlayPausesAndResumes() throws Throwable {
		Activity a = open(new Api<String>().getAodList("", "", 1, 0).get(0));
		MediaPlayer player = players.get(0);
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
		// This click leaves the player paused; the second click at the end sets it playing again.
		a.findViewById(R.id.bt_videoplay).performClick();
		assertFalse(player.isPlaying());

		// 30000 of the 60000 ms is half, so the progress thread sets the bar to 50 and the label
		// to 00:00:30.
		shadowOf(player).setCurrentPosition(30000);
		waitFor(() -> bar.getProgress() == 50 && "00:00:30".equals(text(a, R.id.tv_currentPlayTime)));
		// Releasing the bar at 25 seeks to 25 percent of 60000 ms, which is 15000.
		bar.setProgress(25);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(15000, player.getCurrentPosition());

		a.findViewById(R.id.bt_videoplay).performClick();
		assertTrue(player.isPlaying());
	}

	@Test
	public void loopButtonTurnsLoopingOnAndOff() throws Throwable {
		Activity a = open(new Api<String>().getAodList("", "", 1, 0).get(0));
		a.findViewById(R.id.bt_videocicycle).performClick();
		assertTrue(players.get(0).isLooping());
		a.findViewById(R.id.bt_videocicycle).performClick();
		assertFalse(players.get(0).isLooping());
	}

	@Test
	public void withoutAodNothingPlaysAndTheControlsDoNothing() {
		// No aod extra: the screen shows its error toast, and every control and the seek bar
		// release must neither throw nor create a player.
		Activity a = Robolectric.buildActivity(AodItemActivity.class).setup().get();
		assertEquals("出错啦~~", ShadowToast.getTextOfLatestToast());
		for (int id : new int[] { R.id.bt_videocicycle, R.id.bt_videohome, R.id.bt_videoplay, R.id.bt_videoend }) {
			a.findViewById(id).performClick();
		}
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekBar);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertTrue(players.isEmpty());
	}

	private Activity open(Aod aod) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AodItemActivity.class).putExtra("aod", aod);
		screen = Robolectric.buildActivity(AodItemActivity.class, i).setup();
		return screen.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
