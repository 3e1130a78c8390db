/*
 * Hands the context to ServiceStatus.startServerAsync, which is the only startup step.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;

/**
 * What the input service does once on start: it starts the mouse proxy on the device.
 */
public class StartupTasks {

	public static void run(Context context) {
		ServiceStatus.startServerAsync(context);
	}
}
