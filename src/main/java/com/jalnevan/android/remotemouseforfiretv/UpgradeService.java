/*
 * Checks a remote server for a newer build of the app, downloads it and hands it to an installer.
 * A CHECK_FOR_UPDATE intent, fired by the repeating alarm that scheduleUpdateChecks sets up, runs
 * checkForUpdate on the service's worker thread. That method fetches a ':::'-separated descriptor
 * and parses it into UpdateInfo. When the version beats 120, it downloads the package, checks its
 * md5 before and after writing upgrade.apk, saves the descriptor to preferences and calls
 * installUpdate. The other static methods read the saved descriptor or the alarm state for
 * callers.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class UpgradeService extends IntentService {
	/**
	 * Holds a parsed update descriptor of alternating keys and values split on ':::'. For
	 * 'URL:::a:::MD5:::b:::VER:::121' it holds URL a, MD5 b and versionCode 121, which isUpgrade
	 * accepts. A trailing key with no value is dropped, a repeated key keeps its last value, and
	 * missing keys become empty strings.
	 */
	private static class UpdateInfo {
		private HashMap<String, String> values = new HashMap<String, String>(16);
		private String url;
		private String md5;
		
		private String version;
		private int versionCode = 0;
		
		public UpdateInfo() {
			super();
		}

		public UpdateInfo(String updateInfoRaw) {
			String[] updateStrings = updateInfoRaw.split(":::");
			
			for(int x = 0; x < updateStrings.length - 1; x += 2) {
				this.values.put(updateStrings[x], updateStrings[x + 1]);
			}
			
			this.url = this.values.get("URL") != null ? this.values.get("URL") : "";
			this.md5 = this.values.get("MD5") != null ? this.values.get("MD5") : "";
			
			this.version = this.values.get("VER") != null ? this.values.get("VER") : "";
			
			try {
				// a version that doesn't parse counts as no upgrade
				String ver = this.version;
				// An empty input splits into one element, so nothing is stored and the version
				// becomes 0; this is what happens with hasPendingUpdate's default.
				if (ver == null || ver.equals("")) {
					ver = "0";
				}
				this.versionCode = Integer.parseInt(ver);
			}
			catch (Exception ex) {
				this.versionCode = 0;
			}
		}
		
		public String getUrl() {
			return this.url;
		}
		
		public String getMd5() {
			return this.md5;
		}
		
		public boolean isUpgrade() {
			// 120 matches the v sent in the update query, so only strictly higher version codes
			// count.
			return (this.versionCode > 120);
		}
		
		/**
		 * Uses an exact, case-sensitive comparison; a null argument or an empty expected hash
		 * never matches, so a descriptor without MD5 blocks every install.
		 */
		public boolean matchesMd5(final String md5) {
			return (md5 != null && !this.md5.equals("") 
					&& this.md5.equals(md5));
		}
		
		@Override
		public String toString() {
			StringBuilder info = new StringBuilder(256);
			info.append("Url=" + this.url + " Md5=" + this.md5 + " Ver=" + this.version 
					+ " VerInt=" + this.version + " isUpgrade()=" + this.isUpgrade());
			return info.toString();
		}
	}
	
	public UpgradeService() {
		super("UpgradeService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Only the CHECK_FOR_UPDATE action does anything; other intents are ignored.
			if (action != null && "com.jalnevan.android.remotemouseforfiretv.action.CHECK_FOR_UPDATE".equals(action)) {
				checkForUpdate(null, null);
			}
		}
	}
	
	private void checkForUpdate(String requestedFileName, String requestedMd5) {
		// Every failure, including network errors, is swallowed, so the next alarm serves as the
		// retry.
		try {		
			// over https, so the md5 that vouches for the package comes from the update server itself
			String updateUrl = "https://update.example/remoteftv_update" 
					+ "?u=" + DeviceUtils.getInstallUuid(this)
					+ "&v=120";
			final String updateInfoRaw = new HttpFetcher().fetch(updateUrl).getBodyText();
			UpdateInfo info = new UpdateInfo(updateInfoRaw);
			if (info.isUpgrade()) {
				File f = new File(getFilesDir().getPath(), "upgrade.apk");

				// A previously saved package whose hash still matches is installed without
				// downloading again.
				if (f.exists() && FileHashChecker.matchesMd5(info.getMd5(), f)) {
					installUpdate(this);
				}
				else {
					HttpFetcher fetcher = new HttpFetcher().fetch(info.getUrl());
					// The download must come back with status 200 and its in-memory md5 must match
					// before anything is written.
					if (fetcher.getResponseCode() == 200 && info.matchesMd5(FileHashChecker.md5OfBytes(fetcher.getBody(), fetcher.getBytesRead()))) {
						// valid file, save it to disk
						f = new File(getFilesDir().getPath(), "upgrade.apk");
						
						FileOutputStream fos = new FileOutputStream(f);
						try {
							fos.write(fetcher.getBody(), 0, fetcher.getBytesRead());
							fos.flush();
						} finally {
							fos.close();
						}
						
						// Makes the file readable by all users; if this returns false, nothing is
						// installed and the file stays.
						if (f.setReadable(true, false)) {
							String savedMd5 = FileHashChecker.md5OfFile(f);
							// Hashing the written file catches a bad write; on a mismatch the file
							// is deleted.
							if (info.matchesMd5(savedMd5)) {
								// install it
								saveUpdateInfo(this, updateInfoRaw);
								installUpdate(this);
							}
							else {
								// remove this file. invalid
								f.delete();
							}
						}
						// what if this fails?
					}
				}	// else end
			}
		}
		catch (Exception ex) {
		}
	}
	
	private static void saveUpdateInfo(final Context context, final String updateInfo) {
		try {
			Prefs.putString(context, "pref_key_app_update_info", updateInfo);
		}
		catch (Exception ex) {
			// don't fail hard
		}
	}

	/**
	 * Returns true only when the saved descriptor names a version above 120; with nothing saved,
	 * the empty default parses to 0 and gives false.
	 */
	public static boolean hasPendingUpdate(final Context context) {
		boolean updateAvailable = false;
		try {
			String info = Prefs.getString(context, "pref_key_app_update_info", "");
			UpdateInfo updateInfo = new UpdateInfo(info);
			updateAvailable = updateInfo.isUpgrade();
		}
		catch (Exception ex) {
			// don't fail hard
		}
		
		return updateAvailable;
	}
	
	public static void installUpdate(final Context context) {
		// Does nothing when auto-update is turned off; the setting defaults to on.
		if (Prefs.getBoolean(context, "pref_key_auto_update", true)) {
			// Sends a pm install -r command line as text to UDP port 9445 on this device; -r
			// replaces the installed app.
			UdpSender udp = new UdpSender("127.0.0.1", 9445);
			udp.send("pm install -r " + context.getFilesDir().getPath() + File.separator + "upgrade.apk");
		}
	}

	public static void openInstaller(final Context context) {
		try {
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(context.getFilesDir(), "upgrade.apk")), "application/vnd.android.package-archive");
			// Needed because the context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Exception ex) {
			Log.e("UpgradeService", "openInstaller() EXCEPTION " + ex);
		}
	}

	public synchronized static void scheduleUpdateChecks(final Context context) {
		try {
			// minimum = 5 minutes (5 * 60 * 1000 = 300000)
			// maximum = 5 hours ( 5 * 60 * 60 * 1000 = 18000000)
			final long initialDelay = DeviceUtils.randomInRange(5 * 60 * 1000, 5 * 60 * 60 * 1000);
			
			// minimum = 3 days + 2 minutes (3 * 24 * 60 * 60 * 1000 = 259200000)
			// maximum = 3 days + 2 days (2 * 24 * 60 * 60 * 1000 = 172800000)
			final long repeatInterval = DeviceUtils.randomInRange(2 * 60 * 1000, 2 * 24 * 60 * 60 * 1000)  + (3 * 24 * 60 * 60 * 1000L);

			Log.e("UpgradeService", "BuildConfig.Debug=false");
			
			AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(context, UpgradeService.class);
			intent.setAction("com.jalnevan.android.remotemouseforfiretv.action.CHECK_FOR_UPDATE");
			// Request code 0, this action and this component match isUpdateScheduled, so both
			// refer to one PendingIntent; a second call reuses it and replaces the alarm rather
			// than adding another.
			PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Repeats inexactly on elapsed time and wakes the device; the first run comes
			// initialDelay from now.
			manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, initialDelay + SystemClock.elapsedRealtime(), repeatInterval , pendingIntent);
		}
		catch (Exception ex) {
			// don't fail hard at this point
			// user won't know some essential background work could not be setup
		}
	}
	
	public synchronized static boolean isUpdateScheduled(final Context context) {
		try {
			Intent intent = new Intent(context, UpgradeService.class);
			intent.setAction("com.jalnevan.android.remotemouseforfiretv.action.CHECK_FOR_UPDATE");
			// FLAG_NO_CREATE returns null when no matching PendingIntent exists, so this reports
			// whether scheduleUpdateChecks has registered one.
			if (PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null) {
				return true;
			}
		}
		catch (Exception ex) {
			// can't fail hard at this point, note that if call fails
			// we return false
		}
		return false;
	}
}
