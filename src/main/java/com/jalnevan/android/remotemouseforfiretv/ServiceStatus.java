package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

public class ServiceStatus {
	private String model;
	private int sdkInt;
	private String version;
	private int port;
	private boolean autoStart;
	private boolean enabled;
	private boolean serverRunning;

	public static ServiceStatus fromPreferences(Context ctx) {
		ServiceStatus r = new ServiceStatus();
		r.model = Build.MODEL;
		r.sdkInt = Build.VERSION.SDK_INT;
		r.version = "1.20";
		r.port = 120;
		r.autoStart = Prefs.getBoolean(ctx, "pref_key_auto_start", true);
		r.enabled = Prefs.getBoolean(ctx, "pref_key_enabled", true);
		r.serverRunning = checkServerRunning();
		return r;
	}

	public static ServiceStatus parse(String statusMessage) {
		ServiceStatus r = new ServiceStatus();
		statusMessage = statusMessage.replace("\r\n", "");
		String[] parts = statusMessage.split(":::");
		if (parts.length >= 7) {
			r.model = parts[0];
			r.sdkInt = Integer.valueOf(parts[1]);
			r.version = parts[2];
			r.port = Integer.valueOf(parts[3]);
			r.autoStart = Boolean.valueOf(parts[4]);
			r.enabled = Boolean.valueOf(parts[5]);
			r.serverRunning = Boolean.valueOf(parts[6]);
		}
		return r;
	}

	public String serialize() {
		return getModel() + ":::" + getSdkInt() + ":::" + getVersion() + ":::"
				+ getPort() + ":::" + isAutoStart() + ":::" + isEnabled()
				+ ":::" + isServerRunning();
	}

	public String getModel() {
		return this.model != null ? this.model : "";
	}

	public int getSdkInt() {
		return sdkInt;
	}

	public String getVersion() {
		return this.version != null ? this.version : "";
	}

	public int getPort() {
		return port;
	}

	public boolean isAutoStart() {
		return autoStart;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isServerRunning() {
		return serverRunning;
	}

	public static boolean checkServerRunning() {
		boolean serverRunning = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			// on older versions ps | grep mousepxy works
			serverRunning = DeviceUtils.execOutputContains(
					"ps | grep mousepxy", "mousepxy");
		}
		if (!serverRunning) {
			// otherwise probe the local service directly
			serverRunning = DeviceUtils.isLocalServiceAlive();
		}
		return serverRunning;
	}

	public static void startServerAsync(final Context ctx) {
		new Thread(new Runnable() {
			public void run() {
				startServerViaAdb(ctx);
			}
		}).start();
	}

	public static boolean startServerViaAdb(Context ctx) {
		boolean success = false;
		AdbShellSequence s = null;
		try {
			String deviceIp = Prefs.getString(ctx, "pref_key_device_ip", "127.0.0.1");
			// copy the mousepxy binary over when it differs, then start it in the background
			s = new AdbShellSequence(deviceIp, 5555,
					"mkdir -p /data/local/tmp/.remotemouse/; " +
					"chmod 775 /data/local/tmp/.remotemouse/; " +
					"cmp /data/data/com.jalnevan.android.remotemouseforfiretv/files/mousepxy /data/local/tmp/.remotemouse/mousepxy || " +
					"cp -f /data/data/com.jalnevan.android.remotemouseforfiretv/files/mousepxy /data/local/tmp/.remotemouse/mousepxy; " +
					"chmod 777 /data/local/tmp/.remotemouse/mousepxy; " +
					"/data/local/tmp/.remotemouse/mousepxy start > /dev/null 2> /dev/null < /dev/null &\r\n\r\n\u0000", null);
			s.waitAndSend(2000, 1000, 0);
			if (s.outputLines.size() > 0) {
				success = true;
			}
		} catch (Exception e) {
		}
		return success;
	}

	public static void replyStatusUdp(final Context ctx, DatagramPacket dp) {
		final InetAddress senderAddress = dp.getAddress();
		final int senderPort = dp.getPort();
		new Thread(new Runnable() {
			public void run() {
				try {
					String status = ServiceStatus.fromPreferences(ctx)
							.serialize();
					DatagramSocket replySocket = new DatagramSocket();
					DatagramPacket reply = new DatagramPacket(status.getBytes(),
							0, status.length(), senderAddress, senderPort);
					replySocket.send(reply);
					replySocket.close();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public static void replyStatusTcp(final Context ctx, final Socket s) {
		new Thread(new Runnable() {
			public void run() {
				try {
					String status = ServiceStatus.fromPreferences(ctx)
							.serialize();
					status += "\r\n";
					byte[] buffer = status.getBytes("UTF-8");
					SocketServer.writeBytes(s, buffer);
				} catch (Exception e) {
				} finally {
					SocketServer.closeSocket(s);
				}
			}
		}).start();
	}
}
