package com.brirenex.yoga.activity;

import android.os.Bundle;

import com.brirenex.yoga.R;

/**
 * Shows the activity_upgrade layout with the base setup.
 */
public class UpgradeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upgrade);
		baseinit();
	}
}
