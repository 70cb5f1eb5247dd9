/*
 * Stand-in for Vitamio's MediaPlayer: a thin wrapper over the android.media.MediaPlayer that the
 * VideoView stand-in plays with.
 */
package io.vov.vitamio;

import android.media.PlaybackParams;

public class MediaPlayer {

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mediaPlayer);
	}

	public interface OnErrorListener {
		boolean onError(MediaPlayer mediaPlayer, int what, int extra);
	}

	private final android.media.MediaPlayer player;

	public MediaPlayer(android.media.MediaPlayer player) {
		this.player = player;
	}

	public void setPlaybackSpeed(float speed) {
		player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
	}

	public void start() {
		player.start();
	}
}
