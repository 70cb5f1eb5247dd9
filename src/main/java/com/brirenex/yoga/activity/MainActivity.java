/*
 * Builds the home grid by pairing each tile id with a screen class. It also starts a background
 * fetch of the online count and stores the result in GlobalData for other screens to read.
 */
package com.brirenex.yoga.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.net.Api;

/**
 * The home cube: each of the nine tiles opens one screen. At start it asks the server for the
 * online number, which the screens show.
 */
public class MainActivity extends BaseActivity {

	private static final int[] TILES = { R.id.homebtn1, R.id.homebtn2, R.id.homebtn3, R.id.homebtn4,
			R.id.homebtn5, R.id.homebtn6, R.id.homebtn7, R.id.homebtn8, R.id.homebtn9 };

	private static final Class<?>[] SCREENS = { YogatvActivity.class, YogafmActivity.class,
			MusicActivity.class, VodActivity.class, AodActivity.class, VolActivity.class,
			AolActivity.class, AccountActivity.class, SettingActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		baseinit();
		// TILES and SCREENS are read in step, so tile i opens SCREENS[i]; both arrays must keep
		// the same length and order.
		for (int i = 0; i < TILES.length; i++) {
			// Copied to a final local so that each listener keeps its own class.
			final Class<?> screen = SCREENS[i];
			findViewById(TILES[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(MainActivity.this, screen));
				}
			});
		}
		// Without a connection no fetch runs, and GlobalData keeps its earlier count, which is 0
		// at first start.
		if (isNetworkConnected()) {
			new OnlineNumberTask().execute();
		}
	}

	private class OnlineNumberTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			return new Api<Integer>().getOnlineNumber();
		}

		@Override
		protected void onPostExecute(Integer online) {
			MyApplication.getInstance().getGlobalData().setOnlineNumber(online);
		}
	}
}
