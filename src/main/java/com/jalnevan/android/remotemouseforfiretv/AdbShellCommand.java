/*
 * Runs one ADB service command on a worker thread and reports its stages to ShellCallback. The
 * constructor configures the inherited session for SHELL, turns on collecting, starts the session
 * and then the worker. The worker waits for TCP, sends CNXN, then sends OPEN with shellCommand as
 * the service name. It reports SUCCESS once the OPEN gets a reply, then sleeps before ending.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.util.Log;

public class AdbShellCommand extends RemoteSessionThread {
	private String shellCommand;
	private ShellCallback callback;
	private volatile Thread thread;

	public AdbShellCommand(String host, int port, String shellCommand, ShellCallback callback) {
		this.shellCommand = shellCommand;
		this.callback = callback;
		configure(host, port, AdbMessage.SyncMode.SHELL);
		setCollecting(true);
		start();
		startShell();
	}

	public void startShell() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {

					if (!waitForConnectionWithStep(10)) {
						notifyState(ShellState.TCP_TIMEOUT, "TCP_TIMEOUT");
						return;
					}
					notifyState(ShellState.TCP_CONNECTED, "TCP_CONNECTED");

					// host (CNXN)
					AdbMessage msg = new AdbMessage(1314410051, 1 << 24, 4096, "host::\0".getBytes(), "host::\0".length());
					sendFrame(msg);
					if (!waitForAck(10)) {
						notifyState(ShellState.ADB_TIMEOUT, "ADB_TIMEOUT");
						return;
					}
					notifyState(ShellState.ADB_CONNECTED, "ADB_CONNECTED");

					// shell (OPEN)
					msg = new AdbMessage(1313165391, getClientId(), getDeviceId(), shellCommand.getBytes(), shellCommand.getBytes().length);
					sendFrame(msg);
					if (!waitForReply(10)) {
						notifyState(ShellState.FAIL, "failed");
						return;
					}
				// SUCCESS is reported before the pause. The worker then holds 250 ms, or 550 ms in
				// all for commands starting with shell:/system/bin/input.
				notifyState(ShellState.SUCCESS, "SUCCESS");
				Thread.sleep(250);

				// input commands get a longer delay
				if (shellCommand.startsWith("shell:/system/bin/input")) {
					Thread.sleep(300);
				}

				} catch (Exception e) {
					notifyState(ShellState.FAIL, "exception");
				}
			}
		});
		thread.start();
	}

	/**
	 * Blocks until the inherited session thread stops, polling every pollIncrement.
	 */
	public void waitAndSend(int initialWait, int pollIncrement, int finalPause) {
		DeviceUtils.sleep(initialWait);
		while (isAlive()) {
			DeviceUtils.sleep(pollIncrement);
		}
		if (finalPause > 0) {
			DeviceUtils.sleep(finalPause);
		}
	}

	/**
	 * Callback exceptions are logged and swallowed, so the worker goes on.
	 */
	private void notifyState(ShellState state, String text) {
		if (callback != null) {
			try { callback.onState(state, text); } catch (Exception e) { Log.e("AdbShellCommand", "doCallback() EXCEPTION"); }
		}
	}

	public interface ShellCallback {
		void onState(ShellState state, String info);
	}

	public enum ShellState {
		TCP_TIMEOUT, TCP_CONNECTED, ADB_TIMEOUT, ADB_CONNECTED, SUCCESS, FAIL
	}
}
