/*
 * Shows the activity_quick_start layout; the screen keeps no state and does nothing beyond
 * inflating it.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.app.Activity;
import android.os.Bundle;

/**
 * The quick start guide.
 */
public class QuickStartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_start);
	}
}
