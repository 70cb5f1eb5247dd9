/*
 * Stand-in for the social sharing SDK's callback screen: it opens and closes at once, as there is
 * no sharing service to answer.
 */
package com.umeng.socialize.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
