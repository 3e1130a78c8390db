/*
 * Watches a settings URI, including its descendants, through the content resolver and passes every
 * change to a single listener without saying which setting changed. Both onChange overloads end in
 * the two-argument one, which does nothing when the listener is null.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;

public class AdbSettingObserver extends ContentObserver {

	public interface AdbChangeListener {
		void onChanged();
	}

	private AdbChangeListener listener = null;

	public AdbSettingObserver(AdbChangeListener listener) {
		// With no handler, notifications arrive on a binder thread, so onChanged may run off the
		// main thread.
		super(null);
		this.listener = listener;
	}

	public void register(Context context, Uri settingsUri) {
		ContentResolver cr = context.getContentResolver();
		cr.registerContentObserver(settingsUri, true, this);
	}

	public void unregister(Context context) {
		ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		this.onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		if (this.listener != null) {
			this.listener.onChanged();
		}
	}

}
