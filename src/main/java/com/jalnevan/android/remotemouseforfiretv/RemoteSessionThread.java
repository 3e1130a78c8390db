/*
 * Runs one ADB connection on its own thread and turns the frames it receives into volatile flags.
 * Callers on other threads read those flags through the wait methods. The calls go in order:
 * configure, start, waitForConnection, and then sendFrame followed by the wait that matches the
 * expected answer. handleFrame sets the flags from TcpClient's data callback. sendFrame clears the
 * reply and status flags first, so only answers to the newest frame count.
 */
package com.jalnevan.android.remotemouseforfiretv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One ADB session over TCP. The thread lives while the connection does: a CLSE from the device, a
 * closed connection or 10 s without data ends it. Frames from the device are handled as they
 * arrive: CNXN answers waitForAck, OKAY answers waitForReply and names the device's stream, each
 * WRTE is answered with OKAY and carries a sync status (PUSH) or output text (SHELL).
 */
public class RemoteSessionThread extends Thread {
	/**
	 * Poll interval of the wait loops; the 100 steps of waitForStatus make its 10 s.
	 */
	private static final int STEP_MS = 100;
	/**
	 * Shared by all sessions, so each session takes its own local id, starting at 1.
	 */
	private static final AtomicInteger nextClientId = new AtomicInteger(1);

	/**
	 * Output lines of a SHELL session, kept while collecting.
	 */
	public final List<String> outputLines = Collections.synchronizedList(new ArrayList<String>());

	private String host;
	private int port;
	private AdbMessage.SyncMode mode;
	private boolean collecting = false;
	private final int clientId = nextClientId.getAndIncrement();
	/**
	 * Taken from arg0 of the latest OKAY and returned by getDeviceId; it is 0 until an OKAY
	 * arrives.
	 */
	private volatile int deviceId = 0;
	/**
	 * volatile because run creates it while other threads may already be reading it in
	 * waitForConnectionWithStep or sendFrame.
	 */
	private volatile TcpClient client;
	/**
	 * Keeps partial frames between onData calls, so a frame split across reads is handled only
	 * once it is whole.
	 */
	private final MessageReader reader = new MessageReader();
	private volatile boolean connected, acked, replied, statusOk, statusFailed, closed;

	public void configure(String host, int port, AdbMessage.SyncMode mode) {
		this.host = host;
		this.port = port;
		this.mode = mode;
	}

	public void setCollecting(boolean collecting) {
		this.collecting = collecting;
	}

	public void run() {
		// The 10000 ms passed here is the 10 s idle limit named in the class comment.
		client = new TcpClient(host, port, 10000, new TcpClient.ConnectionListener() {
			public void onConnected(String label) {
				connected = true;
			}

			public void onData(byte[] buffer, int length) {
				// The bytes are appended first; readMessage then yields each frame that is now
				// complete, and null once only part of a frame is left.
				reader.readBytes(buffer, 0, length);
				AdbMessage msg;
				while ((msg = reader.readMessage()) != null) {
					handleFrame(msg);
				}
			}

			public void onError(String label) {
			}
		});
		// Keeps the session up until a CLSE arrives or the client ends; the 20 ms poll bounds how
		// long disconnect lags behind a CLSE.
		while (!closed && client.isAlive()) {
			DeviceUtils.sleepSilently(20);
		}
		client.disconnect();
	}

	private void handleFrame(AdbMessage msg) {
		switch (msg.getCommand()) {
		case 1314410051: // CNXN
			acked = true;
			break;
		case 1497451343: // OKAY
			deviceId = msg.getArg0();
			replied = true;
			break;
		case 1163154007: // WRTE
			// Every WRTE is acknowledged with an OKAY from clientId to the sender's arg0 before
			// its payload is read.
			AdbMessage okay = new AdbMessage(1497451343, clientId, msg.getArg0(), null, 0);
			client.send(okay, okay.getSize());
			// The data starts after the 24-byte header, and its length is clamped to what the
			// buffer holds, so a declared length larger than the frame is cut rather than overrun.
			String payload = new String(msg.getBuffer(), 24, Math.min(msg.getDataLength(), msg.getSize() - 24));
			if (mode == AdbMessage.SyncMode.PUSH) {
				// In PUSH mode any WRTE counts as the verdict: text starting with OKAY sets
				// statusOk, anything else sets statusFailed, which ends waitForStatus early.
				statusOk = payload.startsWith("OKAY");
				statusFailed = !statusOk;
			} else if (collecting) {
				// Splits on LF or CRLF and drops blank lines: "a\r\n\r\nb\n" adds "a" and "b".
				for (String line : payload.split("\r?\n")) {
					if (line.trim().length() > 0) {
						outputLines.add(line);
					}
				}
			}
			break;
		case 1163086915: // CLSE
			closed = true;
			break;
		}
	}

	/**
	 * Polls every step ms until the TCP connection is up or its attempt has ended.
	 */
	public boolean waitForConnectionWithStep(int step) {
		// client is null until run creates it, so an early call keeps waiting; once the client
		// exists, the loop stops as soon as its attempt has ended.
		while (!connected && (client == null || client.isAlive())) {
			DeviceUtils.sleep(step);
		}
		return connected;
	}

	public boolean waitForConnection() {
		return waitForConnectionWithStep(STEP_MS);
	}

	/**
	 * Sends a frame; the answers that the waits below look for count from here on.
	 */
	public void sendFrame(AdbMessage msg) {
		// Cleared before sending, so an OKAY or a status left over from an earlier frame cannot
		// satisfy the next wait; acked is not reset.
		replied = false;
		statusOk = false;
		statusFailed = false;
		client.send(msg, msg.getSize());
	}

	// the device's CNXN, within steps of 100 ms
	public boolean waitForAck(int steps) {
		// Ends early once the CNXN has arrived or this session thread has ended; 30 steps wait at
		// most about 3 s.
		for (int i = 0; i < steps && !acked && isAlive(); i++) {
			DeviceUtils.sleep(STEP_MS);
		}
		return acked;
	}

	// an OKAY for the last frame sent, within steps of 100 ms
	public boolean waitForReply(int steps) {
		for (int i = 0; i < steps && !replied && isAlive(); i++) {
			DeviceUtils.sleep(STEP_MS);
		}
		return replied;
	}

	// a sync OKAY after the last frame sent, within 10 s
	public boolean waitForStatus() {
		// Stops on either verdict, and a timeout returns false just as a failure does.
		for (int i = 0; i < 100 && !statusOk && !statusFailed && isAlive(); i++) {
			DeviceUtils.sleep(STEP_MS);
		}
		return statusOk;
	}

	public int getClientId() {
		return clientId;
	}

	public int getDeviceId() {
		return deviceId;
	}
}
