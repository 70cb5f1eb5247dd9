/*
 * Streams the current FM audio item, shows the schedule as text and fills a grid of nine ad tiles.
 * onCreate binds views and image loading, then, only when a network is connected, starts three
 * background tasks. One fetches the current item into the yogafm field and plays it, one replaces
 * the playlist field and renders it, and one fetches ads and wires the tiles. Each task writes a
 * field off the UI thread that its onPostExecute then reads on the UI thread. When a track
 * finishes, a new fetch starts, so playback chains from item to item until the activity is
 * destroyed.
 */
package com.brirenex.yoga.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.exception.WSError;
import com.brirenex.yoga.model.Ad;
import com.brirenex.yoga.model.Yogafm;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.InnerUtils;
import com.brirenex.yoga.utils.StringUtil;
import com.brirenex.yoga.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class YogafmActivity extends BaseActivity {

	private TextView tv_playlist;
	private TextView tv_marqueue;
	private TableLayout cube_table;
	protected ImageLoader imageLoader;
	protected DisplayImageOptions options;
	protected ImageLoadingListener animateFirstListener;
	private ImageView show_playlist_btn;
	private ImageView bigAd;
	/**
	 * The single live player. createNetMp3 sets it, the completion listener releases and nulls it,
	 * and onDestroy releases whatever is left.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Written by LoadDataTask.doInBackground and read afterwards by playMp3 and createNetMp3 on
	 * the UI thread.
	 */
	private Yogafm yogafm;
	private Button bt_share, bt_like;
	/**
	 * The list object is replaced wholesale by LoadPlayListTask, so code must not hold on to an
	 * earlier reference.
	 */
	private ArrayList<Yogafm> playlist = new ArrayList<Yogafm>();
	/**
	 * Always points at the most recent fetch, because the completion listener reassigns it, so
	 * onDestroy cancels only that one.
	 */
	private LoadDataTask loadDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yogafm);
		// Must run before initPlayList, which attaches a listener to show_playlist_btn, and before
		// any task, since it initialises imageLoader and options.
		findViewById();
		initPlayList();
		baseinit();
		// Without a connection no task runs, so the layout stays static and nothing plays.
		if (isNetworkConnected()) {
			(loadDataTask = new LoadDataTask()).execute();
			new LoadPlayListTask().execute();
			new LoadAdTask().execute();
		}

	}

	private void findViewById() {
		tv_playlist = (TextView) findViewById(R.id.playlist);
		tv_marqueue = (TextView) findViewById(R.id.tv_marqueue);
		cube_table = (TableLayout) findViewById(R.id.cube_table);
		show_playlist_btn = (ImageView) findViewById(R.id.show_playlist_btn);
		bigAd = (ImageView) findViewById(R.id.bigAd);
		bt_share = (Button) findViewById(R.id.bt_share);
		bt_like = (Button) findViewById(R.id.bt_like);

		findViewById(R.id.account_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(YogafmActivity.this,
								LoginActivity.class);
						// The extra names this screen, presumably so the login screen can route
						// back here.
						intent.putExtra("redirect", "YogafmActivity");
						startActivity(intent);
					}
				});
		findViewById(R.id.setting_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(YogafmActivity.this,
								SettingActivity.class);
						startActivity(intent);
					}
				});
        TextView tv=(TextView) findViewById(R.id.tv_online);
        if(tv!=null){
        	tv.setText("在线人数: "+MyApplication.getInstance().getGlobalData().getOnlineNumber()+"人");
        }
		// The loader is set up here because LoadAdTask and showImageOverCube call displayImage
		// with these options and this listener.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		animateFirstListener = new AnimateFirstDisplayListener();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		// The overlay image receives the grid table's layout params, so a shown ad takes the same
		// size as the tile grid it covers.
		bigAd.setLayoutParams(cube_table.getLayoutParams());
	}

	private void initPlayList() {
		show_playlist_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets height to the current width on every toggle, making the list a square box.
				// The width is 0 if the view has not been laid out yet.
				tv_playlist.setHeight(tv_playlist.getWidth());
				if (tv_playlist.getVisibility() == View.GONE) {
					tv_playlist.setVisibility(View.VISIBLE); // 可见
				} else {
					tv_playlist.setVisibility(View.GONE); // 不可见
				}

			}
		});
	}

	/**
	 * Requires yogafm to carry a non-empty path. Otherwise it only shows a toast and does not
	 * start another fetch, so the play chain stops there.
	 */
	private void playMp3() {

		if (yogafm != null && !StringUtil.isEmpty(yogafm.getPath())) {
			// Share and like buttons are set up again for each track, so the share text always
			// names the item now playing.
			Utils.shareConfig(YogafmActivity.this, bt_share, bt_like,
					yogafm.getTitle(), "分享一款实用和内容丰富的瑜伽APP《瑜伽魔方》，这里有我喜欢的音频:"
							+ yogafm.getTitle(), Utils.shareUtl);

			tv_marqueue.setText(yogafm.getAd());
			// createNetMp3 also stores the new player in the mediaPlayer field. A null return here
			// means setDataSource rejected the path, and that player was released.
			mediaPlayer = createNetMp3();
			if (mediaPlayer != null) {
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								// The finished player is released and a fresh fetch begins, and
								// its result calls playMp3 again, which continues the chain.
								mp.release();
								mediaPlayer = null;
								(loadDataTask = new LoadDataTask()).execute();
							}
						});
				// The player is handed over with only its data source set. Preparation and
				// starting are left to Utils.startWhenPrepared.
				Utils.toastOnError(getApplicationContext(), mediaPlayer);
				Utils.startWhenPrepared(this, mediaPlayer);

			} else {
				Toast.makeText(getApplicationContext(), "ERROR",
						Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getApplicationContext(), "当前无FM", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Precondition: yogafm is non-null. Any of the three setDataSource exceptions releases the new
	 * player and returns null.
	 */
	public MediaPlayer createNetMp3() {
		String url = yogafm.getPath();
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(url);
		} catch (IllegalArgumentException e) {
			mediaPlayer.release();
			return null;
		} catch (IllegalStateException e) {
			mediaPlayer.release();
			return null;
		} catch (IOException e) {
			mediaPlayer.release();
			return null;
		}
		return mediaPlayer;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running is cancelled, so no player starts after the screen is gone.
		if (loadDataTask != null) {
			loadDataTask.cancel(false);
		}
		// stop is only called while playing, and release runs in every case, so the player's
		// resources are freed even if it never started.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
		}
	}

	/**
	 * Clicking a tile loads its large image into the overlay, and clicking the overlay hides it. A
	 * later successful load makes it visible again, because AnimateFirstDisplayListener sets
	 * VISIBLE on completion.
	 */
	private void showImageOverCube(String url) {
		imageLoader.displayImage(url, bigAd, options, animateFirstListener);
		bigAd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bigAd.setVisibility(View.GONE);
			}
		});
	}

	private class LoadDataTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// The check runs only before the request. cancel(false) after that point does not
			// interrupt it, but AsyncTask then skips onPostExecute, so playMp3 is not reached.
			if (!isCancelled()) {
				Api api = new Api();
				yogafm = api.getCurrentFM();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread even when the fetch left yogafm null; playMp3 handles that
			// case with a toast.
			playMp3();
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds one line per item, shaped as "start - end  title". The end time comes from InnerUtils
	 * using the start time and length. A null or empty list leaves the existing text unchanged.
	 */
	private void makePlayList() {
		if (playlist != null && playlist.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (Yogafm fm : playlist) {
				sb.append(fm.getStarttime());
				sb.append(" - ");
				sb.append(InnerUtils.getEndTimeString(fm.getStarttime(),
						fm.getTimelength()));
				sb.append("  ");
				sb.append(fm.getTitle());
				sb.append("\n");
			}
			tv_playlist.setText(sb.toString());
		}

	}

	private class LoadPlayListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				Api api = new Api();
				try {
					// The old list is cleared before the request. If WSError is thrown, the field
					// keeps that cleared list, so makePlayList finds it empty and writes nothing.
					playlist.clear();
					playlist = api.getYogafmPlayList();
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

	private class LoadAdTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Filled in doInBackground and read in onPostExecute. Assigning it is enough because the
		 * task instance carries it between the two.
		 */
		ArrayList<Ad> adList = new ArrayList<Ad>();

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				Api<Ad> api = new Api<Ad>();
				adList.clear();
				adList = api.getYogafmAd();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Tiles are wired only when at least nine ads arrive. Index 8 goes to homebtn9, down
			// to index 0 for homebtn1. With eight or fewer ads no tile is set, and ads past the
			// ninth are ignored.
			if (adList != null && adList.size() >= 9) {
				final Ad ad9 = adList.get(8);
				ImageView homebtn9 = (ImageView) findViewById(R.id.homebtn9);
				imageLoader.displayImage(ad9.getSmall(), homebtn9, options,
						animateFirstListener);
				homebtn9.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad9.getBig());
					}
				});

				final Ad ad8 = adList.get(7);
				ImageView homebtn8 = (ImageView) findViewById(R.id.homebtn8);
				imageLoader.displayImage(ad8.getSmall(), homebtn8, options,
						animateFirstListener);
				homebtn8.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad8.getBig());
					}
				});

				final Ad ad7 = adList.get(6);
				ImageView homebtn7 = (ImageView) findViewById(R.id.homebtn7);
				imageLoader.displayImage(ad7.getSmall(), homebtn7, options,
						animateFirstListener);
				homebtn7.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad7.getBig());
					}
				});

				final Ad ad6 = adList.get(5);
				ImageView homebtn6 = (ImageView) findViewById(R.id.homebtn6);
				imageLoader.displayImage(ad6.getSmall(), homebtn6, options,
						animateFirstListener);
				homebtn6.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad6.getBig());
					}
				});

				final Ad ad5 = adList.get(4);
				ImageView homebtn5 = (ImageView) findViewById(R.id.homebtn5);
				imageLoader.displayImage(ad5.getSmall(), homebtn5, options,
						animateFirstListener);
				homebtn5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad5.getBig());
					}
				});

				final Ad ad4 = adList.get(3);
				ImageView homebtn4 = (ImageView) findViewById(R.id.homebtn4);
				imageLoader.displayImage(ad4.getSmall(), homebtn4, options,
						animateFirstListener);
				homebtn4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad4.getBig());
					}
				});

				final Ad ad3 = adList.get(2);
				ImageView homebtn3 = (ImageView) findViewById(R.id.homebtn3);
				imageLoader.displayImage(ad3.getSmall(), homebtn3, options,
						animateFirstListener);
				homebtn3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad3.getBig());
					}
				});

				final Ad ad2 = adList.get(1);
				ImageView homebtn2 = (ImageView) findViewById(R.id.homebtn2);
				imageLoader.displayImage(ad2.getSmall(), homebtn2, options,
						animateFirstListener);
				homebtn2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad2.getBig());
					}
				});

				final Ad ad1 = adList.get(0);
				ImageView homebtn1 = (ImageView) findViewById(R.id.homebtn1);
				imageLoader.displayImage(ad1.getSmall(), homebtn1, options,
						animateFirstListener);
				homebtn1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showImageOverCube(ad1.getBig());
					}
				});
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * The URI list is static, so an image fades in only the first time its URI loads in the whole
	 * process, even across new activity instances.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// contains scans the synchronized linked list linearly, so each check costs time
				// in proportion to the number of distinct images shown so far.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// A 500 ms fade-in is applied only on first display. Later loads of the same
					// URI appear at once but are still made visible.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}

}
