/*
 * Shows the activity_vol layout and runs the shared base setup, with no behavior of its own.
 */
package com.brirenex.yoga.activity;

import android.os.Bundle;

import com.brirenex.yoga.R;

public class VolActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vol);
		baseinit();
	}
}
