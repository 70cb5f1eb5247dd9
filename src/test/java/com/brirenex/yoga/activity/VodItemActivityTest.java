/*
 * Checks the video item screen: it plays a path with spaces percent-encoded, shows the title in
 * its media controller and a loading dialog until prepared, closes that dialog on a stream error
 * or on leaving, shows an error without a vod, and handles share, like and the callback screen.
 * YogatvActivity takes part in the loading-dialog rounds.
 */
package com.brirenex.yoga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.R;
import com.brirenex.yoga.model.Vod;
import com.brirenex.yoga.utils.Utils;
import com.brirenex.yoga.wxapi.WXEntryActivity;

import io.vov.vitamio.widget.MediaController;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class VodItemActivityTest extends AppTestCase {

	@Test
	public void vodPlaysFromItsEncodedPathOnceLoaded() throws Exception {
		// Delay -1 keeps the player preparing until assertDialogUntilPrepared invokes its prepared
		// listener.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		String media = "http://127.0.0.1:" + server.getPort() + "/media/";
		Vod vod = new Vod(new JSONObject().put("vid", 7).put("title", "晨间Yoga流").put("path", media + "morning yoga 7.mp4"));
		Activity a = open(vod);
		assertEquals(1, players.size());
		// Spaces in the path reach the player as %20.
		assertEquals(media + "morning%20yoga%207.mp4", path(players.get(0)));
		MediaController mc = YogatvActivityTest.find(a.getWindow().getDecorView(), MediaController.class);
		assertEquals("晨间Yoga流", ((TextView) mc.getChildAt(0)).getText().toString());
		assertDialogUntilPrepared();
	}

	@Test
	public void aStreamThatFailsOrLeavingTheScreenClosesTheLoadingDialog() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		Intent vod = new Intent(RuntimeEnvironment.getApplication(), VodItemActivity.class).putExtra("vod",
				new Vod(new JSONObject().put("vid", 1).put("title", "晨间冥想").put("path", "http://127.0.0.1/media/vod1.mp4")));
		// Four rounds: 0 and 1 open YogatvActivity, 2 and 3 the video item; even rounds fail the
		// newest player, odd rounds destroy the screen, and either must close the loading dialog.
		for (int n = 0; n < 4; n++) {
			ActivityController<? extends Activity> screen = n < 2 ? Robolectric.buildActivity(YogatvActivity.class).setup()
					: Robolectric.buildActivity(VodItemActivity.class, vod).setup();
			// Players accumulate across rounds, so round n waits for player n + 1; the copy lets
			// the lambda capture it.
			int player = n;
			waitFor(() -> players.size() == player + 1);
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			if (n % 2 == 0) {
				shadowOf(players.get(n)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			} else {
				screen.pause().stop().destroy();
			}
			assertFalse(loading.isShowing());
		}
	}

	@Test
	public void withoutVodNothingPlays() {
		Robolectric.buildActivity(VodItemActivity.class).setup();
		// No vod extra: the screen shows its error toast and creates no player.
		assertEquals("出错啦~~", ShadowToast.getTextOfLatestToast());
		assertTrue(players.isEmpty());
	}

	@Test
	public void shareOpensTheChooserLikeFlipsAndTheCallbackCloses() throws Exception {
		Activity a = open(new Vod(new JSONObject().put("vid", 1).put("title", "晨间冥想").put("path", "http://127.0.0.1/media/vod1.mp4")));
		a.findViewById(R.id.bt_share).performClick();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SEND whose text holds the title and ends with a space and
		// Utils.shareUtl.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("晨间冥想") && text.endsWith(" " + Utils.shareUtl));

		TextView like = (TextView) a.findViewById(R.id.bt_like);
		like.performClick();
		// Like is checked as a toggle against its first state, not a fixed value.
		boolean once = like.isSelected();
		like.performClick();
		assertNotEquals(once, like.isSelected());

		// The callback screen finishes as soon as it is set up.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
	}

	private Activity open(Vod vod) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), VodItemActivity.class).putExtra("vod", vod);
		return Robolectric.buildActivity(VodItemActivity.class, i).setup().get();
	}
}
