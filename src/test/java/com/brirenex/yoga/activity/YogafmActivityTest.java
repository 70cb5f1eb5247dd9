/*
 * Tests the FM channel screen against the per-test content server set up by AppTestCase. The
 * expected item, schedule and ads come from calling Api directly or are fixed strings, and each
 * test then starts YogafmActivity and checks the views and media players it creates. The tests
 * cover three things: the current item plays and is followed by the next, the playlist button, and
 * the ad tiles with their big image.
 */
package com.brirenex.yoga.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.R;
import com.brirenex.yoga.model.Ad;
import com.brirenex.yoga.model.Yogafm;
import com.brirenex.yoga.net.Api;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

public class YogafmActivityTest extends AppTestCase {

	/**
	 * Tile i is expected to show the small image of ads.get(i), so this order must match the order
	 * of the ad list.
	 */
	static final int[] TILES = { R.id.homebtn1, R.id.homebtn2, R.id.homebtn3, R.id.homebtn4,
			R.id.homebtn5, R.id.homebtn6, R.id.homebtn7, R.id.homebtn8, R.id.homebtn9 };

	@Test
	public void currentItemPlaysOncePreparedAndTheNextFollowsWhenItEnds() throws Throwable {
		// A preparation delay of -1 keeps each player in PREPARING until assertPlaysOncePrepared
		// fires its prepared listener itself.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, -1));
		Yogafm now = new Api<String>().getCurrentFM();
		Activity fm = Robolectric.buildActivity(YogafmActivity.class).setup().get();
		assertCurrentItemPlaysThenTheNext(now.getPath());
		assertEquals(now.getAd(), ((TextView) fm.findViewById(R.id.tv_marqueue)).getText().toString());
	}

	@Test
	public void playlistButtonShowsTheDaysSchedule() throws Exception {
		// Twelve entries are expected; the last one ends at "00:00", past midnight.
		assertPlaylist(Robolectric.buildActivity(YogafmActivity.class).setup().get(), 12,
				"00:00 - 02:00  瑜伽之声", "22:00 - 00:00  夜话瑜伽");
	}

	@Test
	public void tilesShowTheAdsAndATapShowsItsBigImageUntilTapped() throws Exception {
		List<Ad> ads = new Api<Ad>().getYogafmAd();
		Activity fm = Robolectric.buildActivity(YogafmActivity.class).setup().get();
		ImageView big = (ImageView) fm.findViewById(R.id.bigAd);
		for (int i = 0; i < TILES.length; i++) {
			ImageView tile = (ImageView) fm.findViewById(TILES[i]);
			String small = ads.get(i).getSmall();
			// Compares bitmaps by identity. The null check stops a tile with no image yet from
			// passing as null == null.
			waitFor(() -> cached(small) != null && shown(tile) == cached(small));
		}

		// homebtn3 is TILES[2], so its big image is ads.get(2).getBig().
		fm.findViewById(R.id.homebtn3).performClick();
		waitFor(() -> big.getVisibility() == View.VISIBLE);
		assertSame(cached(ads.get(2).getBig()), shown(big));
		big.performClick();
		// Checked with no waiting, so the tap must hide the image at once on the main thread.
		assertEquals(View.GONE, big.getVisibility());
	}

	/** The bitmap Universal Image Loader holds in memory for this address. */
	static Bitmap cached(String uri) {
		List<Bitmap> l = MemoryCacheUtils.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache());
		// Takes the first match when the loader holds several sizes for one address.
		return l.isEmpty() ? null : l.get(0);
	}

	static Bitmap shown(ImageView v) {
		// Null when the view has no drawable or its drawable is not a bitmap.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}
}
