/*
 * Keeps one sh process whose stdin first runs adb connect against the local ADB TCP port and then
 * opens an adb shell, so later command lines run inside that shell. connect does its work on a new
 * thread and returns at once, so connected becomes true only about a second later. Until then
 * sendCommand and disconnect return false. No output is ever read back.
 */
package com.jalnevan.android.remotemouseforfiretv;

import java.io.DataOutputStream;

public class ShellRunner {
	private Process process;
	private DataOutputStream stdin;
	private boolean connected = false;

	public synchronized void connect() {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Reconnecting first closes any existing shell, so only one sh process is
					// kept.
					if (connected) {
						disconnect();
					}
					process = Runtime.getRuntime().exec("sh");
					stdin = new DataOutputStream(process.getOutputStream());
					// first try adb connect
					String portNum = DeviceUtils.getAdbTcpPort();
					String adbConnect = "adb connect 127.0.0.1:" + portNum;
					stdin.writeBytes(adbConnect + "\n");
					stdin.flush();
					// sleep for 1 second
					DeviceUtils.sleepSilently(1000);
					// connect to adb shell
					String shellCmd = "adb -s 127.0.0.1:" + portNum + " shell";
					stdin.writeBytes(shellCmd + "\n");
					stdin.flush();
					// Set only after both commands have been written. If one fails, the process is
					// destroyed.
					connected = true;
				} catch (Exception e) {
					if (process != null) {
						process.destroy();
					}
				}
			}
		}).start();
	}

	public synchronized boolean disconnect() {
		boolean disconnected = false;
		if (connected) {
			try {
				// exit adb shell, then exit sh
				stdin.writeBytes("exit\n");
				stdin.flush();
				stdin.writeBytes("exit\n");
				stdin.flush();
				connected = false;
				stdin.close();
				stdin = null;
				process.destroy();
				disconnected = true;
			} catch (Exception e) {
			}
		}
		return disconnected;
	}

	public synchronized boolean sendCommand(String command) {
		boolean sent = false;
		if (connected) {
			try {
				// Each command is sent as one line. Because output is never read, a true result
				// only means the line was written.
				stdin.writeBytes(command + "\n");
				stdin.flush();
				sent = true;
			} catch (Exception e) {
			}
		}
		return sent;
	}
}
