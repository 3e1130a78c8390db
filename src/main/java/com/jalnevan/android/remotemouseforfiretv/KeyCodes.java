/*
 * Holds the Android key codes for the D-pad and media keys as decimal strings, ready to be joined
 * into text commands. The values come from KeyEvent constants, so they follow the platform's
 * numbering.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.view.KeyEvent;

public class KeyCodes {
	public static final String keyUp = String.valueOf(KeyEvent.KEYCODE_DPAD_UP);
	public static final String keyDown = String
			.valueOf(KeyEvent.KEYCODE_DPAD_DOWN);
	public static final String keyLeft = String
			.valueOf(KeyEvent.KEYCODE_DPAD_LEFT);
	public static final String keyRight = String
			.valueOf(KeyEvent.KEYCODE_DPAD_RIGHT);
	public static final String keyCenter = String
			.valueOf(KeyEvent.KEYCODE_DPAD_CENTER);
	public static final String keyRewind = String
			.valueOf(KeyEvent.KEYCODE_MEDIA_REWIND);
	public static final String keyPlayPause = String
			.valueOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
	public static final String keyFastForward = String
			.valueOf(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
}
