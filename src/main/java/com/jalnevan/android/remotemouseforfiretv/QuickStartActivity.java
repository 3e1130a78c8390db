package com.jalnevan.android.remotemouseforfiretv;

import android.os.Bundle;

/**
 * The quick start guide.
 */
public class QuickStartActivity extends android.support.v7.a.b {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_start);
	}
}
