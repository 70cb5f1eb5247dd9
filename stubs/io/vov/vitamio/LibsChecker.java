/*
 * Stand-in for Vitamio's LibsChecker (a video decoder library with native ARM code that cannot
 * run here): it answers that the decoders are present, since playback is handed to
 * android.media.MediaPlayer.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

	public static boolean checkVitamioLibs(Activity context) {
		return true;
	}
}
