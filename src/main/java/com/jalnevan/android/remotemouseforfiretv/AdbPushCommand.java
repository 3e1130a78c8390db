/*
 * Pushes a local file to the device through the ADB sync service on its own worker thread,
 * reporting each stage to PushCallback. The constructor configures the inherited session for PUSH,
 * starts it, and then launches the worker. The worker runs a fixed chain of steps: check the file,
 * wait for TCP, CNXN, OPEN "sync:", the SEND request, the path and mode, the file chunks, DONE and
 * QUIT. After each send it waits for a reply, and on failure it reports the state and returns. The
 * file stream is closed in finally.
 */
package com.jalnevan.android.remotemouseforfiretv;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AdbPushCommand extends RemoteSessionThread {
	private String filePath;
	private String remotePath;
	private PushCallback callback;
	/**
	 * Starts as UNKNOWN and only ever changes to FAIL or SUCCESS, which notifyState writes.
	 */
	private volatile PushState state = PushState.UNKNOWN;
	private volatile Thread thread;

	public AdbPushCommand(Context context, String host, int port, String filePath, String remotePath, PushCallback callback) {
		this.filePath = filePath;
		this.remotePath = remotePath;
		this.callback = callback;
		configure(host, port, AdbMessage.SyncMode.PUSH);
		start();
		startPushThread(context);
	}

	public void startPushThread(Context context) {
		thread = new Thread(new Runnable() {
			public void run() {
				InputStream inputStream = null;
				try {
					File file = new File(filePath);
					// A missing, unreadable or directory path fails before any network wait.
					if (!(file.isFile() && file.exists() && file.canRead())) {
						notifyState(PushState.FAIL, "file read error");
						return;
					}

					inputStream = new FileInputStream(file);
					long totalLength = file.length();

					if (!waitForConnection()) {
						notifyState(PushState.TCP_TIMEOUT, "TCP_TIMEOUT");
						return;
					}
					notifyState(PushState.TCP_CONNECTED, "TCP_CONNECTED");

					// host (CNXN)
					AdbMessage msg = new AdbMessage(1314410051, 1 << 24, 4096, "host::\0".getBytes(), "host::\0".length());
					// The payload length of 7 includes the trailing NUL.
					sendFrame(msg);
					if (!waitForAck(100)) {
						notifyState(PushState.ADB_TIMEOUT, "ADB_TIMEOUT");
						return;
					}
					notifyState(PushState.ADB_CONNECTED, "ADB_CONNECTED");

					// sync (OPEN)
					msg = new AdbMessage(1313165391, getClientId(), 0, "sync:\0".getBytes(), "sync:\0".length());
					sendFrame(msg);
					if (!waitForReply(100)) {
						notifyState(PushState.FAIL, "send failed");
						return;
					}

					// send (WRTE)
					ByteBuffer bufferSend = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
					byte[] sendWrite = new byte[]{'S', 'E', 'N', 'D'};
					bufferSend.put(sendWrite, 0, "SEND".length());
					// The declared length is remotePath's UTF-8 byte count plus 6 for the suffix, e.g.
					// a 13-byte path gives 19.
					bufferSend.putInt(remotePath.getBytes("UTF-8").length + ",33206".length());
					msg = new AdbMessage(1163154007, getClientId(), getDeviceId(), bufferSend.array(), 8);
					sendFrame(msg);
					if (!waitForReply(100)) {
						notifyState(PushState.FAIL, "send failed");
						return;
					}

					// remote path, file mode and an empty DATA header
					ByteBuffer buffer = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
					// The path, the 6-character suffix and the 8-byte DATA header must fit in 256
					// bytes, so the path can be at most 242 UTF-8 bytes. A longer path overflows,
					// and the catch reports it as e0001.
					buffer.put(remotePath.getBytes("UTF-8"));
					buffer.put(",33277".getBytes("UTF-8"));
					buffer.put("DATA".getBytes("UTF-8"));
					buffer.putInt(0); // len
					// position() counts the bytes written, so the unused zeros in the 256-byte
					// buffer are not sent.
					msg = new AdbMessage(1163154007, getClientId(), getDeviceId(), buffer.array(), buffer.position());
					sendFrame(msg);
					if (!waitForReply(100)) {
						notifyState(PushState.FAIL, "send failed");
						return;
					}

					int length = 0;
					int percent = 0;
					// 4104 is the 8-byte DATA header ("DATA" plus length) followed by 4088 file
					// bytes.
					byte[] buff = new byte[4104];
					buff[0] = 'D';
					buff[1] = 'A';
					buff[2] = 'T';
					buff[3] = 'A';
					// Reading starts at offset 8, so "DATA" stays in place, and each pass rewrites
					// the length at bytes 4 to 7.
					while ((length = inputStream.read(buff, 8, 4088)) != -1) {
						byte[] lenArray = DeviceUtils.toBytesLittleEndian(length);
						System.arraycopy(lenArray, 0, buff, 4, 4);
						// A full chunk makes a payload of 4088 + 8 = 4096 bytes.
						msg = new AdbMessage(1163154007, getClientId(), getDeviceId(), buff, length + 8);
						sendFrame(msg);
						// Each chunk waits with 5 instead of the 100 used for the other steps.
						if (!waitForReply(5)) {
							notifyState(PushState.FAIL, "send failed");
							return;
						}
						percent += length;
						// percent counts cumulative bytes: 8176 of 10000 reports 81. An empty file
						// skips the loop, so no progress is reported and nothing is divided by
						// zero.
						notifyState(PushState.ADB_DATA_PERCENT, "" + (int)(((float)percent / totalLength) * 100));
					}

					// done
					ByteBuffer bufferDone = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
					// "DONE" is followed by four fixed bytes that are sent as they stand.
					byte[] doneWrite = new byte[]{'D', 'O', 'N', 'E', (byte)0xb8, (byte)0xd7, (byte)0xd5, 'T'};
					bufferDone.put(doneWrite, 0, doneWrite.length);
					msg = new AdbMessage(1163154007, getClientId(), getDeviceId(), bufferDone.array(), 8);
					sendFrame(msg);
					if (!waitForReply(100)) {
						notifyState(PushState.FAIL, "send failed");
						return;
					}
					// A second wait follows the reply to DONE, and both must succeed before QUIT.
					if (!waitForStatus()) {
						notifyState(PushState.FAIL, "send failed");
						return;
					}

					// quit
					ByteBuffer bufferQuit = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
					byte[] quitRequest = new byte[]{'Q', 'U', 'I', 'T', 0x00, 0x00, 0x00, 0x00};
					bufferQuit.put(quitRequest, 0, quitRequest.length);
					msg = new AdbMessage(1163154007, getClientId(), getDeviceId(), bufferQuit.array(), 8);
					sendFrame(msg);
					if (!waitForReply(100)) {
						notifyState(PushState.FAIL, "send failed");
						return;
					}

					notifyState(PushState.SUCCESS, "SUCCESS");

				} catch (Exception e) {
					// Any exception, including an encoding error or a buffer overflow, ends in
					// FAIL.
					notifyState(PushState.FAIL, "send failed (e0001)");
				} finally {
					try {
						if (inputStream != null) {
							inputStream.close();
						}
					} catch (Exception e) {
					}
				}
			}
		});
		thread.start();
	}

	/**
	 * Sleeps, then polls the inherited session thread's isAlive(), not the push worker, until it
	 * ends, then pauses once more if finalPause is positive.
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
	 * Runs on the worker thread. A callback exception is only logged, so the push continues.
	 */
	private void notifyState(PushState state, String text) {
		if (callback != null) {
			try { callback.onState(state, text); } catch (Exception e) { Log.e("AdbPushCommand", "doCallback() EXCEPTION"); }
		}
		if (state == PushState.FAIL || state == PushState.SUCCESS) {
			this.state = state;
		}
	}

	public interface PushCallback {
		void onState(PushState state, String info);
	}

	public enum PushState {
		UNKNOWN, TCP_TIMEOUT, TCP_CONNECTED, ADB_TIMEOUT, ADB_CONNECTED, ADB_DATA_PERCENT, SUCCESS, FAIL
	}
}
