/*
 * Plays the live yoga TV stream now on air in a Vitamio VideoView and shows its schedule as text
 * over the video. onCreate checks the Vitamio libraries, sets up the window, binds views and the
 * media controller, then, when the network is up, starts two background fetches. The playlist
 * fetch fills tv_playlist with one line per entry; the current-stream fetch configures the share
 * and like buttons and calls playVideo, whose progress dialog is closed by the prepared or error
 * listener. resizeVideo runs from the controller's fullscreen button and on each configuration
 * change, fitting the video to the screen and hiding the surrounding layout in landscape.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.model.Yogatv;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.InnerUtils;
import com.brirenex.yoga.utils.L;
import com.brirenex.yoga.utils.Utils;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.MediaPlayer.OnErrorListener;
import io.vov.vitamio.MediaPlayer.OnPreparedListener;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class YogatvActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "YogatvActivity";
	/**
	 * Stream now on air, written by LoadDataTask off the UI thread and read on it afterwards; when
	 * the fetch yields null, playVideo shows an error toast instead of playing.
	 */
	private Yogatv yogatv;
	private ArrayList<Yogatv> playlist = new ArrayList<Yogatv>();
	private VideoView mVideoView;
	private ImageView show_playlist_btn;
	private TextView tv_playlist, tv_marqueue;
	/**
	 * Created only in playVideo; the prepared and error listeners and onDestroy dismiss it.
	 */
	private ProgressDialog dialog;
	private MediaController mc;
	
	private Button bt_share, bt_like;

	private LinearLayout headLL;
	private LinearLayout bottom;
	private RelativeLayout bodyLL;
	private TableLayout cube_table;
	/**
	 * Only this task is kept, so onDestroy can cancel it.
	 */
	private LoadDataTask loadDataTask;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// When the check fails, onCreate returns right after super, so no layout, listeners or
		// fetches are set up.
		if (!LibsChecker.checkVitamioLibs(this)) {
			L.i("LibsChecker.checkVitamioLibs false...");
			return;
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to come before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_yogatv);
		
		// Views are bound before initVideo uses mVideoView, and both run before the fetches whose
		// results touch those views.
		findViewById();
		baseinit();
		initVideo();
		
		// With no network neither task starts, so nothing plays and the schedule stays empty.
		if (isNetworkConnected()) {
			new LoadPlayListTask().execute();
			(loadDataTask = new LoadDataTask()).execute();
		}

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	private void findViewById() {

		tv_playlist = (TextView) findViewById(R.id.playlist);
		tv_marqueue = (TextView) findViewById(R.id.tv_marqueue);
		mVideoView = (VideoView) findViewById(R.id.surface);
		show_playlist_btn = (ImageView) findViewById(R.id.show_playlist_btn);
		bt_share = (Button) findViewById(R.id.bt_share);
		bt_like = (Button) findViewById(R.id.bt_like);

		headLL = (LinearLayout)findViewById(R.id.headLL);
		bottom = (LinearLayout)findViewById(R.id.bottom);
		bodyLL = (RelativeLayout)findViewById(R.id.bodyLL);
		
		// these two buttons open the login page and the settings page.
		findViewById(R.id.account_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(YogatvActivity.this, LoginActivity.class);
				intent.putExtra("redirect", "YogatvActivity");
				startActivity(intent);
			}
		});
		findViewById(R.id.setting_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(YogatvActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});		

		//tv_playlist uses the same layout params as mVideoView.
		tv_playlist.setLayoutParams(mVideoView.getLayoutParams());		
		// Each tap first squares the schedule view to its current width, then flips it between
		// shown and gone.
		show_playlist_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//change the length and width to keep them being same.
				tv_playlist.setHeight(tv_playlist.getWidth());
				if (tv_playlist.getVisibility() == View.GONE) {
					tv_playlist.setVisibility(View.VISIBLE);
				}else{
					tv_playlist.setVisibility(View.GONE);
				}
			}
		});
		
		TextView tv = (TextView) findViewById(R.id.tv_online);
		if (tv != null) {
			// The online count is read from the application's global data once, when the views are
			// bound.
			tv.setText("在线人数: "+MyApplication.getInstance().getGlobalData().getOnlineNumber()+"人");
		}
		
	}
	
	//set up the media controller and the prepared listener of mVideoView
	@SuppressLint("NewApi")
	private void initVideo() {
		mc = new MediaController(this);
		// The controller shows no pause button, and its fullscreen button flips the orientation
		// through resizeVideo(true).
		mc.hidePauseBtn();
		mc.setOnFullscreenListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				resizeVideo(true);
			}
		});
		mVideoView.setMediaController(mc);
		
		mVideoView.requestFocus();
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// Starts at normal speed as soon as the stream is ready, then closes the loading
				// dialog that playVideo opened.
				mediaPlayer.setPlaybackSpeed(1.0f);
				mediaPlayer.start();
				dialog.dismiss();
			}
		});
		mVideoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				// A stream that fails to prepare closes the loading dialog too.
				dialog.dismiss();
				// Returning false tells the player this listener has not handled the error.
				return false;
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving cancels a fetch still running and closes a loading dialog still shown.
		if (loadDataTask != null) {
			// cancel(false) does not interrupt a fetch already inside getCurrentTV, but a
			// cancelled AsyncTask skips onPostExecute, so playVideo and its dialog are not
			// reached.
			loadDataTask.cancel(false);
		}
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	// play the current video
	private void playVideo() {
		// Reached with null when getCurrentTV returned nothing.
		if(yogatv == null){
			Toast.makeText(getApplicationContext(), "视频初始化出错。", Toast.LENGTH_SHORT).show();
			return;
		}
		mVideoView.setVideoPath(yogatv.getPath());
		// The dialog stays up until the prepared or error listener fires.
		dialog = ProgressDialog.show(YogatvActivity.this, "正在加载…", "请稍后");
	}
	
	/**
	 * Video 加载数据
	 */
	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Cancellation is checked once, before the network call starts.
			if (!isCancelled()) {
				Api api = new Api();
				yogatv = api.getCurrentTV();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The share buttons are set only for a known stream; playVideo runs either way, so a
			// null result ends in the error toast.
			if(yogatv != null){
				Utils.shareConfig(YogatvActivity.this, bt_share, bt_like, yogatv.getTitle(), 
						"分享一款实用和内容丰富的瑜伽APP《瑜伽魔方》，这里有我喜欢的视频:"+yogatv.getTitle(), Utils.shareUtl);
			}
			// play video directly after data have been loaded.			
			playVideo();
			super.onPostExecute(result);
		}
	}
	
	/**
	 *  loads the YogaTV play list
	 */
	private class LoadPlayListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				Api api = new Api();
				try {
					// If getYogatvPlayList throws WSError, the list is left cleared and
					// makePlayList returns without touching the text.
					playlist.clear();
					playlist = api.getYogatvPlayList();
				} catch (WSError e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			makePlayList();
			super.onPostExecute(result);
		}
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// false keeps the orientation and only refits the video to the new screen size.
		resizeVideo(false);
		super.onConfigurationChanged(newConfig);
	}
	
	//toggle the orientation if isMannul is true, then fit the video size to the screen
	@SuppressLint("NewApi")
	private void resizeVideo(boolean isMannul)
	{
        // 全屏
		if(isMannul){
			// This compares against the requested orientation, not the current one: the first tap,
			// with nothing requested yet, locks landscape.
			if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
				L.i("Change to portrait"); 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
			}else{     
				L.i("Change to landscape"); 
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  
			}
		}

		int ScreenWidth, ScreenHeight;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        ScreenWidth = dm.widthPixels;        //物理分辩率
        ScreenHeight = dm.heightPixels;
    	int videoWidth = mVideoView.getVideoWidth();
		int videoHeight = mVideoView.getVideoHeight();

		L.i("---ScreenWidth---"+ScreenWidth);
		L.i("---ScreenHeight---"+ScreenHeight);
		L.i("---videoWidth---"+videoWidth);
		L.i("---videoHeight---"+videoHeight);

        // A screen wider than tall is treated as fullscreen.
        if(ScreenWidth>ScreenHeight)  //full screen
        {
    		ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
    		// Fits the whole video inside the screen: a 640x480 video (ratio 0.75) on a 1920x1080
    		// screen (0.5625) is taller, so height 1080 and width 1080/0.75 = 1440; a 1280x544
    		// video (0.425) gets width 1920 and height 816.
    		if ( ((float) videoHeight)/videoWidth > ((float) ScreenHeight)/ScreenWidth) {
    			lp.height = ScreenHeight;
    			lp.width = (int) (ScreenHeight / (((float) videoHeight)/videoWidth));
    		} else {
    			lp.width = ScreenWidth;
    			lp.height = (int) (ScreenWidth * (((float) videoHeight)/videoWidth));
    		}
    		L.i("---lp.height---"+lp.height);
    		L.i("---lp.width---"+lp.width);
    		mVideoView.setLayoutParams(lp);
    		mVideoView.getHolder().setFixedSize(lp.width, lp.height);
    		// setSizeFromLayout makes the surface follow the layout params again after the fixed
    		// size was set.
    		mVideoView.getHolder().setSizeFromLayout();
    		
    		// Header, body, bottom bar and marquee are hidden so only the video shows, and the
    		// controller button switches to the exit-fullscreen icon.
    		headLL.setVisibility(View.GONE);
    		bodyLL.setVisibility(View.GONE);
    		bottom.setVisibility(View.GONE);
    		tv_marqueue.setVisibility(View.GONE);
    		mc.getmFullscreenButton().setBackgroundResource(R.drawable.video_unfullscreen);
        }else if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)  
        {
    		ViewGroup.LayoutParams lp = mVideoView.getLayoutParams();
	        lp.height = (int) (ScreenWidth*(((float) videoHeight)/videoWidth));
	        lp.width = ScreenWidth;
    		L.i("---lp.height---"+lp.height);
    		L.i("---lp.width---"+lp.width);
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
	 * Builds one line per entry as start time, " - ", end time from InnerUtils.getEndTimeString,
	 * two spaces, title; a null or empty list leaves the text as it was.
	 */
	private void makePlayList() {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		for (Yogatv av : playlist) {
			sb.append(av.getStarttime())
			.append(" - ")
			.append(InnerUtils.getEndTimeString(av.getStarttime(), av.getTimelength()))
			.append("  ")
			.append(av.getTitle())
			.append("\n");
		}
		tv_playlist.setText(sb.toString());
	}
}
