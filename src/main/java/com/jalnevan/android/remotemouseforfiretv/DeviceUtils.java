/*
 * Static helpers used across the app. They cover little-endian int packing for frames, sleeps,
 * device checks (the fire_tv feature, /dev/cec, the ADB setting, the developer settings screen),
 * asset copying, sh commands, a local port probe, the p2p address and a per-install id. Only the
 * install id keeps state, and it lives in Prefs. The file, process and network helpers swallow
 * their failures and return a default result instead of throwing.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;
import java.util.Random;
import java.util.UUID;

public class DeviceUtils {

	/**
	 * Assembles four bytes from offset, lowest first: the bytes 0x88, 0x13, 0, 0 give 5000. The &
	 * 0xFF masks stop a negative byte from filling the upper bits, and offset + 3 must lie inside
	 * data.
	 */
	public static int readIntLittleEndian(byte[] data, int offset) {
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
				| ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
	}

	/**
	 * Inverse of readIntLittleEndian: each cast keeps the low eight bits of its shift, so 5000
	 * becomes {0x88, 0x13, 0, 0}.
	 */
	public static byte[] toBytesLittleEndian(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/**
	 * Sleeps; an interrupt ends the sleep early and stays set on the thread.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The flag is set again so callers further up still see the interrupt; each later
			// sleep on this thread then returns at once.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Sleeps; an interrupt ends the sleep early and is dropped.
	 */
	public static void sleepSilently(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static boolean isFireTv(Context context) {
		return context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
	}

	public static boolean isFireTvCecPresent() {
		return new File("/dev/cec").exists();
	}

	public static boolean isAdbEnabled(Context context) {
		// From API 17 the ADB switch is read from Settings.Global, and before that from
		// Settings.Secure; a missing setting reads as 0, which means disabled.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
		}
		return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0) == 1;
	}

	public static boolean hasDevSettings(Context context) {
		// True only when some activity answers the development settings action, so a caller can
		// check before calling openDevSettings.
		return devSettingsIntent().resolveActivity(context.getPackageManager()) != null;
	}

	public static void openDevSettings(Context context) {
		context.startActivity(devSettingsIntent());
	}

	private static Intent devSettingsIntent() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
		// NEW_TASK lets openDevSettings start the screen from a context that is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * Goes up to the parent screen that the manifest names, and closes this one.
	 */
	public static void navigateUp(Activity activity) {
		Intent upIntent = activity.getParentActivityIntent();
		if (upIntent != null) {
			// CLEAR_TOP brings back the parent already on the back stack instead of stacking a new
			// copy of it.
			activity.startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		// Finishes even when the manifest names no parent, so this screen always closes.
		activity.finish();
	}

	public static int dpToPx(Context context, int dp) {
		// Scales by display density: 16 dp at density 2.0 gives 32 px, and the cast drops any
		// fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static boolean fileExists(String dir, String name) {
		return new File(dir, name).exists();
	}

	public static boolean deleteFile(String dir, String name) {
		return new File(dir, name).delete();
	}

	/**
	 * Copies each named asset into the files dir, readable and executable by all users.
	 */
	public static void copyAssets(Context context, String[] names) {
		for (String name : names) {
			// Each name is handled on its own; a missing asset or a failed write skips that name
			// and the loop goes on to the next.
			try {
				// An existing file of the same name in the files dir is overwritten.
				File target = new File(context.getFilesDir(), name);
				InputStream in = context.getAssets().open(name);
				OutputStream out = new FileOutputStream(target);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
				// false means the permission applies to every user, not only the owner.
				target.setReadable(true, false);
				target.setExecutable(true, false);
			} catch (Exception e) {
			}
		}
	}

	public static boolean needsMousepxyUpgrade(Context context) {
		// True unless the stored value equals "1.20" exactly; an unset pref reads as "" and so
		// also counts as needing the upgrade.
		return !"1.20".equals(Prefs.getString(context, "pref_key_mousepxy_from_app_version", ""));
	}

	/**
	 * Runs command with sh; true when its output holds text.
	 */
	public static boolean execOutputContains(String command, String text) {
		// A plain substring test over all stdout lines joined by newlines; a command that cannot
		// start yields "", which gives false for any non-empty text.
		return execOutput(command).contains(text);
	}

	public static String getAdbTcpPort() {
		// trim drops the newline that execOutput appends; any reply that is not all digits, such
		// as an empty one, falls back to 5555.
		String port = execOutput("getprop service.adb.tcp.port").trim();
		return port.matches("[0-9]+") ? port : "5555";
	}

	private static String execOutput(String command) {
		StringBuilder output = new StringBuilder();
		try {
			// sh -c lets command hold pipes, quotes and several words as one string.
			Process process = Runtime.getRuntime().exec(new String[] { "sh", "-c", command });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each line gets its '\n' back, so non-empty output always ends with a newline.
				output.append(line).append('\n');
			}
			reader.close();
			// The wait for exit comes after stdout reaches its end, and the exit code is not
			// looked at.
			process.waitFor();
		} catch (Exception e) {
		}
		// After any failure this returns whatever output was read up to that point.
		return output.toString();
	}

	/**
	 * True when a TCP connection to the mouse proxy on 127.0.0.1:9445 opens within a short time.
	 */
	public static boolean isLocalServiceAlive() {
		// The 1000 ms timeout bounds the connect, and finally closes the socket on every path, so
		// the probe leaves no connection behind.
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress("127.0.0.1", 9445), 1000);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try { socket.close(); } catch (Exception e) {}
		}
	}

	/**
	 * The IPv4 address of the Wi-Fi Direct (p2p) interface, else defaultIp.
	 */
	public static String getP2pIpAddress(String defaultIp) {
		try {
			// Returns the first IPv4 address of the first interface whose name starts with p2p and
			// skips IPv6 addresses; an error while listing falls through to defaultIp.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (nif.getName().startsWith("p2p")) {
					for (InetAddress address : Collections.list(nif.getInetAddresses())) {
						if (address instanceof Inet4Address) {
							return address.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return defaultIp;
	}

	/**
	 * An id made on first use and kept in the prefs.
	 */
	public static String getInstallUuid(Context context) {
		String uuid = Prefs.getString(context, "pref_key_install_uuid", "");
		// An empty value means not yet set, so the first call makes and stores an id and every
		// later call returns that same id.
		if (uuid.length() == 0) {
			uuid = UUID.randomUUID().toString();
			Prefs.putString(context, "pref_key_install_uuid", uuid);
		}
		return uuid;
	}

	public static long randomInRange(long min, long max) {
		// Scales a draw in [0, 1) to the span: min 1000, max 3000 and a draw of 0.5 give 2000.
		return min + (long) (new Random().nextDouble() * (max - min));
	}
}
