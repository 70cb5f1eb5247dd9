/*
 * Streams one audio item from its path with a MediaPlayer and shows a seek bar, an elapsed-time
 * label and loop, rewind, play and next controls, with nine ad thumbnails filled from a background
 * fetch. onCreate reads the Aod extra, percent-encodes spaces in its path, then playMp3 builds the
 * player, registers the completion and prepared listeners and calls prepareAsync. onPrepared
 * starts playback and a DelayThread, which posts a tick to mHandle every 500 ms while
 * threadRunning is set, and mHandle scales the position onto the seek bar. Completion or the next
 * button runs NextAodTask, which fetches the following item and prepares it on the same player.
 * The threadRunning flag is shared by the UI thread, the ticker thread and every control that
 * needs a prepared player.
 */
package com.brirenex.yoga.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.model.Ad;
import com.brirenex.yoga.model.Aod;
import com.brirenex.yoga.net.Api;
import com.brirenex.yoga.utils.InnerUtils;
import com.brirenex.yoga.utils.L;
import com.brirenex.yoga.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class AodItemActivity extends BaseActivity {
	private MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	private TextView tv_currentPlayTime;
	private TextView tv_totalPlayTime;
	private TextView tv_marqueue;
	private Button bt_videocicycle;
	private Button bt_videohome;
	private Button bt_videoplay;
	private Button bt_videoend;
	private Button bt_share;
	private Button bt_like;
	private TableLayout cube_table;
	private ImageView bigAd;

	/**
	 * Set from onPrepared until the player is stopped, reset or released, so it also tells that
	 * the player is prepared: ticks and the controls that need that check it.
	 */
	private boolean threadRunning = false;
	/**
	 * The item now playing. NextAodTask replaces it with whatever the API returns for the current
	 * aid.
	 */
	private Aod aod = null;
	/**
	 * Set by the next button before it stops the player, so onCompletion does not start a second
	 * NextAodTask while one is pending. onPrepared and NextAodTask.onPostExecute clear it.
	 */
	private boolean isCallingNext = false;

	final UMSocialService mController = UMServiceFactory.getUMSocialService(
			"com.umeng.share", RequestType.SOCIAL);

	// Refreshes the seek bar and the elapsed time on each tick of DelayThread
	private Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
			// A tick can arrive after stopProgressUpdate or onDestroy has run, so both the player
			// and the flag are checked before the position is read.
			if (mediaPlayer != null && threadRunning) {
				int position = mediaPlayer.getCurrentPosition();
				int mMax = mediaPlayer.getDuration();
				int sMax = seekBar.getMax();
				// Multiplying before dividing keeps the integer result exact. For example, 30000
				// ms into a 120000 ms item with a seek bar max of 100 gives 30000*100/120000 = 25.
				seekBar.setProgress(position * sMax / mMax);
				// The position is in milliseconds, so dividing by 1000 gives whole seconds for the
				// label.
				tv_currentPlayTime.setText(InnerUtils.sencodToTime(mediaPlayer
						.getCurrentPosition() / 1000));
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aod_item);

		// Wires the views, listeners and image loader. It must run before playMp3 and LoadAdTask,
		// which use these views and imageLoader.
		findViewById();
		baseinit();
		aod = (Aod) getIntent().getSerializableExtra("aod");
		if (aod == null) {
			InnerUtils.showToast("出错啦~~");
		} else {
			L.i("aid " + aod.getAid());
			// Spaces become %20 before the path is used as the data-source URL. NextAodTask
			// applies the same replacement to each later item.
			aod.setPath(aod.getPath().replace(" ", "%20"));
			// Playback is requested before the share setup and ad fetch. shareConfig reads aod's
			// title, so aod must already be set.
			playMp3();
			shareConfig();
			new LoadAdTask().execute();
		}
	}

	private void findViewById() {
		cube_table = (TableLayout) findViewById(R.id.cube_table);
		bt_videocicycle = (Button) findViewById(R.id.bt_videocicycle);
		bt_videohome = (Button) findViewById(R.id.bt_videohome);
		bt_videoplay = (Button) findViewById(R.id.bt_videoplay);
		bt_videoend = (Button) findViewById(R.id.bt_videoend);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		tv_currentPlayTime = (TextView) findViewById(R.id.tv_currentPlayTime);
		tv_totalPlayTime = (TextView) findViewById(R.id.tv_totalPlayTime);
		tv_marqueue = (TextView) findViewById(R.id.tv_marqueue);
		bt_share = (Button) findViewById(R.id.bt_share);
		bt_like = (Button) findViewById(R.id.bt_like);
		bigAd = (ImageView)findViewById(R.id.bigAd);
		bt_videocicycle.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				// The player is null when the data source could not be set, so the button does
				// nothing then.
				if (mediaPlayer == null) {
					return;
				}
				// The button image changes together with the looping flag. When looping is on,
				// onCompletion does not advance to the next item.
				if (mediaPlayer.isLooping()) {
					bt_videocicycle.setBackground(getResources().getDrawable(R.drawable.video_cicycle));
					mediaPlayer.setLooping(false);
				} else {
					bt_videocicycle.setBackground(getResources().getDrawable(R.drawable.video_nocicycle));
					mediaPlayer.setLooping(true);
				}
			}
		});
		bt_videohome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!threadRunning) {
					return;
				}
				// Rewinds to the start and keeps the current play or pause state.
				mediaPlayer.seekTo(0);
			}
		});
		bt_videoplay.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				if (!threadRunning) {
					return;
				}
				// The background changes to the icon for the action the next tap will perform.
				if (mediaPlayer.isPlaying()) {
					bt_videoplay.setBackground(getResources().getDrawable(R.drawable.video_play));
					mediaPlayer.pause();
				} else {
					bt_videoplay.setBackground(getResources().getDrawable(R.drawable.video_pause));
					mediaPlayer.start();
				}
			}
		});
		bt_videoend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mediaPlayer == null) {
					return;
				}
				// The flag is set and the ticker is stopped before the player stops, so neither a
				// completion callback nor a tick acts on the stopped player while the next item
				// loads.
				isCallingNext = true;
				stopProgressUpdate();
				// Only a playing player is stopped. A paused one goes straight to the reset in
				// NextAodTask.
				if (mediaPlayer != null && mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				new NextAodTask().execute();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The seek happens once, when the touch is released, and not on every progress
				// change. Until the player is prepared it is skipped.
				if (!threadRunning) {
					return;
				}
				int dest = seekBar.getProgress();
				int mMax = mediaPlayer.getDuration();
				int sMax = seekBar.getMax();
				// This reverses the tick scaling. Progress 25 of 100 on a 120000 ms item seeks to
				// 120000*25/100 = 30000 ms.
				mediaPlayer.seekTo(mMax * dest / sMax);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		findViewById(R.id.account_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AodItemActivity.this, AccountActivity.class);
				startActivity(intent);
			}
		});

		findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AodItemActivity.this, SettingActivity.class);
				startActivity(intent);
			}
		});
		TextView tv = (TextView)findViewById(R.id.tv_online);
		// Not every layout has the online-count view, so it is filled only when found.
		if (tv != null) {
			tv.setText("在线人数: " + MyApplication.getInstance().getGlobalData().getOnlineNumber() + "人");
		}
		
		// Images are cached in memory and on disk, and EXIF orientation is applied. LoadAdTask and
		// showImageOverCube rely on this setup being done here.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
		animateFirstListener = new AnimateFirstDisplayListener();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// The enlarged ad takes the thumbnail table's layout params, so it covers the same area as
		// the grid.
		bigAd.setLayoutParams(cube_table.getLayoutParams());
	}

	private void shareConfig() {
		// Builds the share action from the item's title, a share message that contains the title,
		// and the shared URL.
		Utils.shareConfig(this, bt_share, bt_like,
				aod.getTitle(),
				"分享一款实用和内容丰富的瑜伽APP《瑜伽魔方》，这里有我喜欢的音频:" + aod.getTitle(),
				Utils.shareUtl);
	}

	private void startProgressUpdate() {
		// The check keeps a second DelayThread from starting while one is still looping.
		if (!threadRunning) {
			threadRunning = true;
			dThread = new DelayThread(500);
			dThread.start();
		}
	}
	private void stopProgressUpdate() {
		// Only the flag is cleared. The DelayThread exits after its current sleep, so one more
		// tick may reach mHandle, which rechecks the flag.
		threadRunning = false;
	}
	private void playMp3() {
		// createNetMp3 also sets the field, but this assignment is what leaves it null after a
		// failed data source.
		mediaPlayer = createNetMp3();

		if (mediaPlayer != null) {
			tv_marqueue.setText(aod.getAd());
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							L.i("mediaPlayer.setOnCompletionListener");
							// A looping player restarts by itself. isCallingNext stops
							// auto-advance while the next button's request is already running.
							if (!mp.isLooping() && !isCallingNext) {
								new NextAodTask().execute();
							}
						}
					});
			mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							L.i("mediaPlayer.setOnPreparedListener");
							// Clearing the flag here lets a later natural completion advance
							// again.
							isCallingNext = false;
							tv_totalPlayTime.setText(InnerUtils.sencodToTime(mp
									.getDuration() / 1000));
							// Playback starts before the ticker, so the first tick reads a started
							// player.
							mediaPlayer.start();
							startProgressUpdate();
							Utils.muteOnCall(AodItemActivity.this, mediaPlayer);
						}
					});
			Utils.toastOnError(getApplicationContext(), mediaPlayer);
			try {
				// The stream opens off the UI thread; onPrepared starts playback.
				mediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				// If prepareAsync throws, onPrepared never fires, so playback and the ticker stay
				// off.
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Also stores the new player in the mediaPlayer field. It returns null when the data source
	 * cannot be set, and that player is released.
	 */
	public MediaPlayer createNetMp3() {
		// onCreate has already percent-encoded the spaces in this path.
		String url = aod.getPath();
		L.i("Playing " + url);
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
		// The flag is cleared first so the ticker loop ends. The player is then released and
		// nulled, so a late tick or a tap sees null.
		stopProgressUpdate();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	/**
	 * Loops while threadRunning is set. Each pass sleeps, then posts an empty message that mHandle
	 * on the UI thread turns into a progress update.
	 */
	public class DelayThread extends Thread {
		int milliseconds;
		public DelayThread(int i) {
			milliseconds = i;
		}
		public void run() {
			while (threadRunning) {
				try {
					sleep(milliseconds);
				} catch (InterruptedException e) {
					// An interrupt is only logged. The loop keeps running until the flag drops.
					e.printStackTrace();
				}
				mHandle.sendEmptyMessage(0);
			}
		}
	}
	/**
	 * Fetches the item after the current aid, then reuses the same player through reset,
	 * setDataSource and prepareAsync. onPrepared then restarts playback and the ticker.
	 */
	private class NextAodTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				Api<Aod> api = new Api<Aod>();
				// This runs on a background thread. aod is reassigned here and read again in
				// onPostExecute on the UI thread.
				String aid = String.valueOf(aod.getAid());
				aod = api.getNextAod(aid);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mediaPlayer != null) {
				isCallingNext = false;
				// The ticker stops while the next item prepares.
				stopProgressUpdate();
				// reset returns a used player to its idle state, which MediaPlayer requires before
				// setDataSource can be called again.
				mediaPlayer.reset();
				try {
					L.i("aod path " + aod.getPath());
					// Spaces are percent-encoded, as for the first item.
					mediaPlayer.setDataSource(aod.getPath().replace(" ", "%20"));
					// onPrepared then restarts playback and the ticker. If any step throws, the
					// error is only logged and the player stays reset without sound.
					mediaPlayer.prepareAsync();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			super.onPostExecute(result);
		}
	}
	private void showImageOverCube(String url) {
		// The image is loaded into the overlay, and tapping the overlay hides it.
		// AnimateFirstDisplayListener makes it visible again once a load completes.
		imageLoader.displayImage(url, bigAd,
				options, animateFirstListener);
		bigAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bigAd.setVisibility(View.GONE);
			}
		});
	}

	private class LoadAdTask extends AsyncTask<Void, Void, Void> {
		ArrayList<Ad> adList = new ArrayList<Ad>();

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled()) {
				Api<Ad> api = new Api<Ad>();
				adList.clear();
				// The fetched list replaces the field and may be null, which onPostExecute checks.
				adList = api.getAodAd();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// At least nine ads are needed. With fewer, or none, the thumbnails stay unchanged.
			// Index i fills homebtn(i+1), for example index 8 fills homebtn9.
			if (adList != null && adList.size() >= 9) {
				// Each ad is final so its click listener can capture it and show its big image.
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
	 * Shared by every displayImage call in this activity so that fades and visibility are handled
	 * the same way.
	 */
	protected ImageLoadingListener animateFirstListener;
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {
		/**
		 * Static, so it is shared by all instances. Each URI is faded in only the first time it
		 * loads, and a synchronized list guards the contains and add calls.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
				// Visibility is set on every completed load. This is what shows bigAd again after
				// a tap has hidden it.
				imageView.setVisibility(View.VISIBLE);
			}
		}
	}
	protected ImageLoader imageLoader;

	protected DisplayImageOptions options;
    /**
     * The most recently started ticker. Only startProgressUpdate assigns it.
     */
    DelayThread dThread;
}
