/*
 * Shows the activity_quick_mouse layout; the screen keeps no state and does nothing beyond
 * inflating it.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.app.Activity;
import android.os.Bundle;

/**
 * How to use the touchpad as a mouse.
 */
public class QuickMouseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_mouse);
	}
}
