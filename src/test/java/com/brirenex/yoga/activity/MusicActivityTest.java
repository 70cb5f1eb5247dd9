/*
 * Checks the music screen: the current track plays and the next follows at its end, a track that
 * fails to prepare is reported and replaced, and an unreachable server yields no player.
 */
package com.brirenex.yoga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.model.Yogamusic;
import com.brirenex.yoga.net.Api;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class MusicActivityTest extends AppTestCase {

	@Test
	public void currentTrackPlaysOncePreparedAndTheNextFollowsWhenItEnds() throws Throwable {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		// Fetched directly only to know the path the screen's first player must get.
		Yogamusic now = new Api<String>().getCurrentMusic();
		Robolectric.buildActivity(MusicActivity.class).setup();
		assertCurrentItemPlaysThenTheNext(now.getPath());
	}

	@Test
	public void aTrackThatFailsToPrepareIsToldAndTheNextLoads() throws Throwable {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		Robolectric.buildActivity(MusicActivity.class).setup();
		waitFor(() -> players.size() == 1);
		// Failing the first player makes the screen toast and load a second one.
		shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
		waitFor(() -> players.size() == 2);
		assertPlaysOncePrepared(players.get(1));
	}

	@Test
	public void unreachableServerMeansNoMusic() throws Exception {
		// The socket takes a free port and closes at once, so nothing listens at the base URL the
		// screen then uses.
		try (ServerSocket closed = new ServerSocket(0)) {
			Api.setBaseUrl("http://127.0.0.1:" + closed.getLocalPort() + "/");
		}
		Robolectric.buildActivity(MusicActivity.class).setup();
		waitFor(() -> "当前无音乐".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(players.isEmpty());
	}
}
