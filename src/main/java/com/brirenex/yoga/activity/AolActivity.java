/*
 * Shows the activity_aol layout and runs the base setup, with no other behavior.
 */
package com.brirenex.yoga.activity;

import android.os.Bundle;

import com.brirenex.yoga.R;

public class AolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aol);
        baseinit();
    }
    
}
