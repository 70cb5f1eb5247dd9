/*
 * Plays one video received as the serializable "vod" extra, using a Vitamio VideoView with a
 * MediaController. onCreate runs in a fixed order: library check, window flags, layout, views,
 * player setup, sharing buttons, then playback. A progress dialog is shown while the video loads
 * and is closed when it is prepared, when it fails, or when the activity is destroyed. The
 * controller's fullscreen button flips the requested orientation. resizeVideo then fits the video
 * to the screen, hiding the surrounding views in landscape and showing them again in portrait.
 */
package com.brirenex.yoga.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.model.Vod;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.InnerUtils;
import com.brirenex.yoga.utils.L;
import com.brirenex.yoga.utils.Utils;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

@SuppressLint("NewApi")
public class VodItemActivity extends BaseActivity {

	private static final String TAG = "YogatvActivity";

	private Vod vod;

	private VideoView mVideoView;
	private ProgressDialog dialog;
	private TextView tv_marqueue;
	private RelativeLayout bodyLL;
	private LinearLayout headLL, bottom;

	private MediaController mc;
	private Button bt_share, bt_like;

	private boolean fullScreen = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// If the Vitamio libraries are not ready, onCreate stops here, and no layout, views,
		// player or dialog are set up.
		if (!LibsChecker.checkVitamioLibs(this))
			return;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_vod_item);

		vod = (Vod) getIntent().getSerializableExtra("vod");
		if (vod == null) {
			InnerUtils.showToast("出错啦~~");
		} else {
			// Spaces are escaped before the path reaches the player, so "a b.mp4" becomes
			// "a%20b.mp4".
			vod.setPath(vod.getPath().replace(" ", "%20"));
			// findViewById must run before initVideo, which uses mVideoView, and initVideo before
			// playVideo, which uses mc.
			findViewById();
			initVideo();
			Utils.shareConfig(this, bt_share, bt_like, vod.getTitle(), "分享一款实用和内容丰富的瑜伽APP《瑜伽魔方》，这里有我喜欢的音频:" + vod.getTitle(),
					Utils.shareUtl);
			baseinit();
			playVideo();
		}
	}

	private void initVideo() {
		mc = new MediaController(this);
		mc.setOnFullscreenListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resizeVideo(true);
			}
		});
		mVideoView.setMediaController(mc);
		mVideoView.requestFocus();
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Playback starts from the prepared callback at normal speed, not from playVideo.
				mediaPlayer.setPlaybackSpeed(1.0f);
				mediaPlayer.start();
				dialog.dismiss();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				// A video that fails to prepare closes the loading dialog too.
				dialog.dismiss();
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving before the video is prepared closes the loading dialog.
		if (dialog != null) {
			// dialog stays null when onCreate returned early or the extra was missing, because
			// only playVideo creates it.
			dialog.dismiss();
		}
	}

	private void playVideo() {
		mVideoView.setVideoPath(vod.getPath());
		mc.setFileName(vod.getTitle());
		// The loading dialog is shown after the path is set and stays up until the prepared or
		// error callback closes it.
		dialog = ProgressDialog.show(VodItemActivity.this, "正在加载…", "请稍后");
	}

	private void findViewById() {
		tv_marqueue = (TextView) findViewById(R.id.tv_marqueue);
		mVideoView = (VideoView) findViewById(R.id.surface);
		bt_share = (Button) findViewById(R.id.bt_share);
		bt_like = (Button) findViewById(R.id.bt_like);
		headLL = (LinearLayout) findViewById(R.id.headLL);
		bottom = (LinearLayout) findViewById(R.id.bottom);
		bodyLL = (RelativeLayout) findViewById(R.id.bodyLL);
		TextView tv = (TextView) findViewById(R.id.tv_online);
		if (tv != null) {
			tv.setText("在线人数: " + MyApplication.getInstance().getGlobalData().getOnlineNumber() + "人");
		}

		findViewById(R.id.account_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VodItemActivity.this, AccountActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.setting_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VodItemActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Passing false keeps the requested orientation; only the video size and the visible views
		// follow the new screen shape.
		resizeVideo(false);
		super.onConfigurationChanged(newConfig);
	}

	private void resizeVideo(boolean isManul) {
		if (isManul) {
			// Flips between landscape and portrait using the orientation last requested, not the
			// current display shape.
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				L.i("Change to portrait");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				L.i("Change to landscape");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		// 获得屏幕分辨率大小
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int ScreenWidth = dm.widthPixels;
		int ScreenHeight = dm.heightPixels;
		int videoWidth = mVideoView.getVideoWidth();
		int videoHeight = mVideoView.getVideoHeight();
		L.i("---ScreenWidth---" + ScreenWidth);
		L.i("---ScreenHeight---" + ScreenHeight);
		L.i("---videoWidth---" + videoWidth);
		L.i("---videoHeight---" + videoHeight);

		// The display size is read after the orientation change, so a wider-than-tall screen takes
		// the landscape layout.
		if (ScreenWidth > ScreenHeight) {
			ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
			// The video is fitted inside the screen: for a 1920x1080 screen, a 640x480 video
			// (ratio 0.75 > 0.5625) gets height 1080 and width 1440; a 1280x720 video (ratio
			// 0.5625) gets 1920x1080.
			if (((float) videoHeight / videoWidth) > ((float) ScreenHeight / ScreenWidth)) {
				lp.height = ScreenHeight;
				lp.width = (int) (ScreenHeight / ((float) videoHeight / videoWidth));
			} else {
				lp.width = ScreenWidth;
				lp.height = (int) (ScreenWidth * ((float) videoHeight / videoWidth));
			}
			L.i("---lp.height---" + lp.height);
			L.i("---lp.width---" + lp.width);

			mVideoView.setLayoutParams(lp);
			// The holder is given the computed size, then told to follow the layout size again.
			mVideoView.getHolder().setFixedSize(lp.width, lp.height);
			mVideoView.getHolder().setSizeFromLayout();
			// In landscape only the video stays visible, and the button shows the leave-fullscreen
			// image.
			headLL.setVisibility(View.GONE);
			bodyLL.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
			tv_marqueue.setVisibility(View.GONE);
			mc.getmFullscreenButton().setBackgroundResource(R.drawable.video_unfullscreen);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
			// In portrait the video fills the screen width and keeps its aspect ratio: a
			// 1080-pixel-wide screen and a 640x480 video give 1080x810.
			lp.height = (int) (ScreenWidth * ((float) videoHeight / videoWidth));
			lp.width = ScreenWidth;
			L.i("---lp.height---" + lp.height);
			L.i("---lp.width---" + lp.width);
			mVideoView.setLayoutParams(lp);
			mVideoView.getHolder().setFixedSize(lp.width, lp.height);
			headLL.setVisibility(View.VISIBLE);
			bodyLL.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			tv_marqueue.setVisibility(View.VISIBLE);
			mc.getmFullscreenButton().setBackgroundResource(R.drawable.video_fullscreen);
		}
	}

	/**
	 * Asks Api for the item after the current one by its vid and replaces the vod field with the
	 * result; onPostExecute does nothing beyond the superclass.
	 */
	private class NextVodTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			if (!this.isCancelled()) {
				Api api = new Api();
				String vid = String.valueOf(vod.getVid());
				vod = api.getNextVod(vid);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
}
