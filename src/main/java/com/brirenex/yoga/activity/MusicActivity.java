/*
 * Plays the track the server reports as current and fills the screen with a playlist and nine ad
 * cells. When the network is up, onCreate starts three independent loads: LoadDataTask fetches the
 * track into yogamusic for playMp3, LoadPlayListTask fills playlist for makePlayList, and
 * LoadAdTask fills the cube cells. When a track finishes, the completion listener releases the
 * player and starts a fresh LoadDataTask, so playback moves on to whatever is current. onDestroy
 * cancels loadDataTask and releases mediaPlayer.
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
import com.brirenex.yoga.model.Yogamusic;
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

public class MusicActivity extends BaseActivity {
    /**
     * Replaced wholesale by LoadPlayListTask on a worker thread and read by makePlayList on the UI
     * thread; it may become null if the API returns null, which makePlayList allows for.
     */
    private ArrayList<Yogamusic> playlist = new ArrayList<Yogamusic>();
    /**
     * Written by LoadDataTask's worker thread, then read on the UI thread by playMp3 and
     * createNetMp3 after the task posts its result.
     */
    private Yogamusic yogamusic;
    private TextView tv_marqueue;
    /**
     * Set to null by the completion listener after release, so onDestroy skips a player that
     * finished normally.
     */
    private MediaPlayer mediaPlayer;
    private TextView tv_playlist;
    private ImageView show_playlist_btn;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions options;
    protected ImageLoadingListener animateFirstListener;
    private TableLayout cube_table;
    private ImageView bigAd;
    private Button bt_share;
    private Button bt_like;
    /**
     * Held so onDestroy can cancel the latest current-track lookup; each completed track replaces
     * it with a new task.
     */
    private LoadDataTask loadDataTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yogamusic);
        // Must run first, because initPlayList uses tv_playlist and cube_table, which are assigned
        // here.
        findViewById();
        initPlayList();
        baseinit();
        // Without a network none of the three loads starts.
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
        bt_share = (Button) findViewById(R.id.bt_share);
        bt_like = (Button) findViewById(R.id.bt_like);
        bigAd = (ImageView) findViewById(R.id.bigAd);


        findViewById(R.id.account_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MusicActivity.this, LoginActivity.class);
                intent.putExtra("redirect", "MusicActivity");
                startActivity(intent);
            }
        });

        findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MusicActivity.this, SettingActivity.class);
                startActivity(intent);
            }
        });
        TextView tv_online = (TextView) findViewById(R.id.tv_online);
        if (tv_online != null)
            tv_online.setText("在线人数: " + MyApplication.getInstance().getGlobalData().getOnlineNumber() + "人");
        imageLoader = ImageLoader.getInstance();
        // Images are cached in memory and on disk and follow EXIF orientation, so an ad image
        // shown again need not be downloaded again.
        options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
        animateFirstListener = new AnimateFirstDisplayListener();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // The big ad view takes the cube table's layout params, so it is laid out with the same
        // size rules as the nine cells.
        bigAd.setLayoutParams(cube_table.getLayoutParams());
    }

    private void initPlayList() {
        tv_playlist.setLayoutParams(cube_table.getLayoutParams());
        show_playlist_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The height is set to the current width before toggling, making the list square;
                // any state other than GONE, INVISIBLE included, becomes GONE.
                tv_playlist.setHeight(tv_playlist.getWidth());
                if (tv_playlist.getVisibility() == View.GONE) {
                    tv_playlist.setVisibility(View.VISIBLE);
                } else {
                    tv_playlist.setVisibility(View.GONE);
                }
            }
        });
    }

    private void playMp3() {
        // With no track, or a track with an empty path, nothing plays and a toast is shown.
        if (yogamusic != null && !StringUtil.isEmpty(yogamusic.getPath())) {
            Utils.shareConfig(this, bt_share, bt_like, yogamusic.getTitle(), "分享一款实用和内容丰富的瑜伽APP《瑜伽魔方》，这里有我喜欢的音乐:" + yogamusic.getTitle(), Utils.shareUtl);
            tv_marqueue.setText(yogamusic.getAd());
            // createNetMp3 returns null when the data source cannot be set, which leads to the
            // ERROR toast below.
            mediaPlayer = createNetMp3();
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The finished player is released before the reference is cleared, so its
                        // resources are freed before the next lookup creates a new one.
                        mp.release();
                        mediaPlayer = null;
                        // load and play whatever is scheduled next
                        (loadDataTask = new LoadDataTask()).execute();
                    }
                });
                Utils.toastOnError(getApplicationContext(), mediaPlayer);
                // Called for every new player, because the previous player has been released by
                // then.
                Utils.startWhenPrepared(this, mediaPlayer);
            } else {
                Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getApplicationContext(), "当前无音乐", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requires yogamusic to be non-null, which playMp3 checks first. Creates a player, stores it
     * in mediaPlayer and returns it with the track's URL as data source. Preparing and starting
     * are left to the caller. If setDataSource throws, the player is released and null is
     * returned.
     */
    public MediaPlayer createNetMp3() {
        String url = yogamusic.getPath();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(url);
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            mediaPlayer.release();
            return null;
        }
        return mediaPlayer;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled, so no player starts after the screen is gone.
        if (loadDataTask != null) {
            // With false the worker thread is not interrupted: a request already running finishes,
            // but AsyncTask then calls onCancelled instead of onPostExecute.
            loadDataTask.cancel(false);
        }
        if (mediaPlayer != null) {
            // The player is stopped only while playing, then released either way.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
    }

    private void makePlayList() {
        // A null or empty list leaves the text view showing what it had before.
        if (playlist != null && playlist.size() > 0) {
            // Each track adds one line "start - end  title" in list order, where end comes from
            // InnerUtils.getEndTimeString given the start time and length.
            StringBuilder sb = new StringBuilder();
            for (Yogamusic music : playlist) {
                sb.append(music.getStarttime());
                sb.append(" - ");
                sb.append(InnerUtils.getEndTimeString(music.getStarttime(), music.getTimelength()));
                sb.append("  ");
                sb.append(music.getTitle());
                sb.append("\n");
            }
            tv_playlist.setText(sb.toString());
        }
    }

    private class LoadDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Cancellation is checked only before the request, so a cancel that arrives later does
            // not stop the network call.
            if (!isCancelled()) {
                Api api = new Api();
                // May set yogamusic to null, and playMp3 then shows the no-music toast.
                yogamusic = api.getCurrentMusic();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, where the player is created and started.
            playMp3();
            super.onPostExecute(result);
        }
    }

    private class LoadPlayListTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                Api api = new Api();
                try {
                    // The old list is cleared before the call, so if getYogamusicPlayList throws,
                    // playlist stays empty and makePlayList leaves the text unchanged.
                    playlist.clear();
                    playlist = api.getYogamusicPlayList();
                } catch (WSError wsError) {
                    wsError.printStackTrace();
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
        ArrayList<Ad> adList = new ArrayList<Ad>();

        @Override
        protected Void doInBackground(Void... params) {
            if (!isCancelled()) {
                Api<Ad> api = new Api();
                adList.clear();
                adList = api.getMusicAd();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The cells are filled only when at least nine ads arrived; with fewer, none are, and
            // ads past the ninth are ignored. Ad index i goes to cell homebtn(i+1), so
            // adList.get(8) goes to homebtn9 and adList.get(0) goes to homebtn1.
            if (adList != null && adList.size() >= 9) {
                final Ad ad9 = adList.get(8);
                ImageView homebtn9 = (ImageView) findViewById(R.id.homebtn9);
                imageLoader.displayImage(ad9.getSmall(), homebtn9, options, animateFirstListener);
                // Each cell shows its ad's small image, and a tap shows the ad's big image over
                // the cube.
                homebtn9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad9.getBig());
                    }
                });

                final Ad ad8 = adList.get(7);
                ImageView homebtn8 = (ImageView) findViewById(R.id.homebtn8);
                imageLoader.displayImage(ad8.getSmall(), homebtn8, options, animateFirstListener);
                homebtn8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad8.getBig());
                    }
                });

                final Ad ad7 = adList.get(6);
                ImageView homebtn7 = (ImageView) findViewById(R.id.homebtn7);
                imageLoader.displayImage(ad7.getSmall(), homebtn7, options, animateFirstListener);
                homebtn7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad7.getBig());
                    }
                });

                final Ad ad6 = adList.get(5);
                ImageView homebtn6 = (ImageView) findViewById(R.id.homebtn6);
                imageLoader.displayImage(ad6.getSmall(), homebtn6, options, animateFirstListener);
                homebtn6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad6.getBig());
                    }
                });

                final Ad ad5 = adList.get(4);
                ImageView homebtn5 = (ImageView) findViewById(R.id.homebtn5);
                imageLoader.displayImage(ad5.getSmall(), homebtn5, options, animateFirstListener);
                homebtn5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad5.getBig());
                    }
                });

                final Ad ad4 = adList.get(3);
                ImageView homebtn4 = (ImageView) findViewById(R.id.homebtn4);
                imageLoader.displayImage(ad4.getSmall(), homebtn4, options, animateFirstListener);
                homebtn4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad4.getBig());
                    }
                });

                final Ad ad3 = adList.get(2);
                ImageView homebtn3 = (ImageView) findViewById(R.id.homebtn3);
                imageLoader.displayImage(ad3.getSmall(), homebtn3, options, animateFirstListener);
                homebtn3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad3.getBig());
                    }
                });

                final Ad ad2 = adList.get(1);
                ImageView homebtn2 = (ImageView) findViewById(R.id.homebtn2);
                imageLoader.displayImage(ad2.getSmall(), homebtn2, options, animateFirstListener);
                homebtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad2.getBig());
                    }
                });

                final Ad ad1 = adList.get(0);
                ImageView homebtn1 = (ImageView) findViewById(R.id.homebtn1);
                imageLoader.displayImage(ad1.getSmall(), homebtn1, options, animateFirstListener);
                homebtn1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showImageOverCube(ad1.getBig());
                    }
                });
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Loads the big image into bigAd. AnimateFirstDisplayListener makes the view visible once a
     * bitmap arrives, and a tap hides it again. If no bitmap is loaded, its visibility is left
     * unchanged.
     */
    private void showImageOverCube(String bigImg) {
        imageLoader.displayImage(bigImg, bigAd, options, animateFirstListener);
        bigAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bigAd.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fades an image in over 500 ms the first time its URI finishes loading, and makes the target
     * view visible each time a bitmap arrives.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the URIs already faded in are shared by every listener and outlive this
         * activity; the synchronized wrapper keeps concurrent adds from corrupting the list.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A URI already in the list is shown again without the fade.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
                imageView.setVisibility(View.VISIBLE);
            }
        }
    }


}
