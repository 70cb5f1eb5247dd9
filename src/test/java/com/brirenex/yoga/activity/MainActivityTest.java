/*
 * Logs in, opens the home screen, and checks that each of the nine tiles starts its screen in
 * order, then builds that screen from the started intent so its own setup runs too.
 */
package com.brirenex.yoga.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.brirenex.yoga.AppTestCase;
import com.brirenex.yoga.MyApplication;
import com.brirenex.yoga.R;
import com.brirenex.yoga.net.Api;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestCase {

	/**
	 * Tile order here matches the screens array in the test, index for index.
	 */
	private static final int[] TILES = { R.id.homebtn1, R.id.homebtn2, R.id.homebtn3, R.id.homebtn4,
			R.id.homebtn5, R.id.homebtn6, R.id.homebtn7, R.id.homebtn8, R.id.homebtn9 };

	@Test
	public void homeKeepsOnlineNumberAndEachTileOpensItsScreen() throws Throwable {
		// Logging in straight through Api gives a session before the home screen asks for the
		// online number.
		new Api<String>().login("13800000001", "123456");
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> MyApplication.getInstance().getGlobalData().getOnlineNumber() == 1);

		Class<?>[] screens = { YogatvActivity.class, YogafmActivity.class, MusicActivity.class,
				VodActivity.class, AodActivity.class, VolActivity.class, AolActivity.class,
				AccountActivity.class, SettingActivity.class };
		for (int i = 0; i < TILES.length; i++) {
			main.findViewById(TILES[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// asSubclass narrows each class so buildActivity accepts it.
			Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
		}
	}
}
