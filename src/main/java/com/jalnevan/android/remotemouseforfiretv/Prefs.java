/*
 * Thin static wrappers over the default SharedPreferences that read and write one value by key.
 * Most calls swallow exceptions, returning the caller's default on reads and dropping the change
 * on writes. Writes use commit, so they block until the value is stored.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Prefs {
	public static int getInt(Context ctx, String key, int defaultValue) {
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(ctx);
			return prefs.getInt(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(Context ctx, String key,
			boolean defaultValue) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		if (prefs != null) {
			return prefs.getBoolean(key, defaultValue);
		}
		// If no preferences object comes back, false is returned whatever defaultValue was. Unlike
		// the other getters, this one does not catch exceptions.
		return false;
	}

	public static void putBoolean(Context ctx, String key, boolean value) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(key, value);
			edit.commit();
		} catch (Exception e) {

		}
	}

	public static String getString(Context ctx, String key, String defaultValue) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String s = prefs.getString(key, defaultValue);
			return s != null ? s.trim() : defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static void putString(Context ctx, String key, String value) {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, value);
			edit.commit();
		} catch (Exception e) {

		}
	}
}
