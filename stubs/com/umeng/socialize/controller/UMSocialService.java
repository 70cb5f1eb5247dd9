/*
 * Stand-in for the social sharing SDK's service: sharing hands the text to Android's own share
 * chooser, and a like flips a liked state it keeps.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;

public class UMSocialService {

	private boolean liked;

	public void openShare(Activity activity, String title, String text) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(send, title));
	}

	/**
	 * Flips the liked state and answers the new one.
	 */
	public synchronized boolean toggleLike() {
		liked = !liked;
		return liked;
	}
}
