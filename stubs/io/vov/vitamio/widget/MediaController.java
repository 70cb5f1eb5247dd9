/*
 * Stand-in for Vitamio's MediaController: a bar with the file name, a pause button and a
 * full-screen button, which the VideoView stand-in places beside the video.
 */
package io.vov.vitamio.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike Vitamio's controller, this bar has no seek bar or playback time and stays shown instead
 * of hiding after a timeout.
 */
public class MediaController extends LinearLayout {

	private final TextView fileName;
	private final Button pauseButton;
	private final Button fullscreenButton;
	private VideoView videoView;

	public MediaController(Context context) {
		super(context);
		fileName = new TextView(context);
		pauseButton = new Button(context);
		pauseButton.setText("暂停");
		pauseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				android.media.MediaPlayer player = videoView == null ? null : videoView.getPlayer();
				if (player != null && player.isPlaying()) {
					player.pause();
					pauseButton.setText("播放");
				} else if (player != null) {
					player.start();
					pauseButton.setText("暂停");
				}
			}
		});
		fullscreenButton = new Button(context);
		fullscreenButton.setText("全屏");
		addView(fileName);
		addView(pauseButton);
		addView(fullscreenButton);
	}

	void setPlayer(VideoView videoView) {
		this.videoView = videoView;
	}

	public void setOnFullscreenListener(OnClickListener listener) {
		fullscreenButton.setOnClickListener(listener);
	}

	public void hidePauseBtn() {
		pauseButton.setVisibility(View.GONE);
	}

	public void setFileName(String name) {
		fileName.setText(name);
	}

	public Button getmFullscreenButton() {
		return fullscreenButton;
	}
}
