/*
 * Stand-in for Vitamio's VideoView: it hands the path to android.media.MediaPlayer, reports
 * prepared and errors through io.vov.vitamio.MediaPlayer's listeners, and places the controller
 * beside itself.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;

public class VideoView extends SurfaceView {

	private android.media.MediaPlayer player;
	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnErrorListener onErrorListener;

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		onErrorListener = listener;
	}

	public void setMediaController(MediaController controller) {
		controller.setPlayer(this);
		// The controller is added to the parent layout here, while Vitamio anchors it to the view
		// instead.
		if (getParent() instanceof ViewGroup && controller.getParent() == null) {
			((ViewGroup) getParent()).addView(controller);
		}
	}

	public void setVideoPath(String path) {
		if (player != null) {
			player.release();
		}
		player = new android.media.MediaPlayer();
		player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(new MediaPlayer(mp));
				}
			}
		});
		player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
				return onErrorListener != null && onErrorListener.onError(new MediaPlayer(mp), what, extra);
			}
		});
		try {
			// No display surface is set on the player here, whereas Vitamio's VideoView passes its
			// SurfaceHolder to the player when it opens the path.
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	android.media.MediaPlayer getPlayer() {
		return player;
	}

	public int getVideoWidth() {
		return player == null ? 0 : player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player == null ? 0 : player.getVideoHeight();
	}
}
