/*
 * Opens an interactive "shell:" stream, writes the command string into it as one frame and then
 * closes the stream, all on a worker thread. The constructor configures the inherited session for
 * SHELL, turns on collecting, and starts the session and then the worker. The order is TCP wait,
 * CNXN, OPEN "shell:", a 1500 ms pause, WRTE of the command, a 250 ms pause, and CLSE. A full run
 * reports SUCCESS twice, after the OPEN and after the WRTE. Any failure reports a state and stops
 * the chain.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.util.Log;

public class AdbShellSequence extends RemoteSessionThread {
	private String command;
	private ShellSequenceCallback callback;
	private volatile Thread thread;

	public AdbShellSequence(String host, int port, String command, ShellSequenceCallback callback) {
		this.command = command;
		this.callback = callback;
		configure(host, port, AdbMessage.SyncMode.SHELL);
		setCollecting(true);
		start();
		startSequence();
	}

	public void startSequence() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {

					if (!waitForConnectionWithStep(10)) {
						notifyState(ShellSequenceState.TCP_TIMEOUT, "TCP_TIMEOUT");
						return;
					}
					notifyState(ShellSequenceState.TCP_CONNECTED, "TCP_CONNECTED");

					// host (CNXN)
					AdbMessage msg = new AdbMessage(1314410051, 1 << 24, 4096, "host::\0".getBytes(), "host::\0".length());
					sendFrame(msg);
					if (!waitForAck(10)) {
						notifyState(ShellSequenceState.ADB_TIMEOUT, "ADB_TIMEOUT");
						return;
					}
					notifyState(ShellSequenceState.ADB_CONNECTED, "ADB_CONNECTED");

					// shell (OPEN)
					msg = new AdbMessage(1313165391, getClientId(), getDeviceId(), "shell:\0".getBytes(), "shell:\0".length());
					sendFrame(msg);
					if (!waitForReply(10)) {
						notifyState(ShellSequenceState.FAIL, "failed");
						return;
					}
					notifyState(ShellSequenceState.SUCCESS, "SUCCESS");
					// Holds 1500 ms between opening the shell and writing the command.
					Thread.sleep(1500);

					// command sequence (WRTE)
					msg = new AdbMessage(1163154007, getClientId(), getDeviceId(), command.getBytes(), command.getBytes().length);
					sendFrame(msg);
					if (!waitForReply(10)) {
						notifyState(ShellSequenceState.FAIL, "failed");
						return;
					}
					notifyState(ShellSequenceState.SUCCESS, "SUCCESS");
					Thread.sleep(250);

					// stop (CLSE)
					msg = new AdbMessage(1163086915, getClientId(), getDeviceId(), null, 0);
					sendFrame(msg);

				} catch (Exception e) {
					notifyState(ShellSequenceState.FAIL, "exception");
				}
			}
		});
		thread.start();
	}

	/**
	 * Same wait as the other commands: it polls the inherited session thread until it stops.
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
	 * Callback exceptions are logged and otherwise ignored.
	 */
	private void notifyState(ShellSequenceState state, String text) {
		if (callback != null) {
			try { callback.onState(state, text); } catch (Exception e) { Log.e("AdbShellSequence", "doCallback() EXCEPTION"); }
		}
	}

	public interface ShellSequenceCallback {
		void onState(ShellSequenceState state, String info);
	}

	public enum ShellSequenceState {
		TCP_TIMEOUT, TCP_CONNECTED, ADB_TIMEOUT, ADB_CONNECTED, SUCCESS, FAIL
	}
}
