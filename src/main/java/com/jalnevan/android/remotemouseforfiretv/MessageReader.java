/*
 * Buffers raw stream bytes in a 1 MiB RingBuffer and cuts them into AdbMessage frames. readBytes
 * stores incoming bytes in the ring, and writeBytes takes bytes out of it. hasFullMessage peeks at
 * the 24-byte header and checks that the command is known and the whole frame is buffered.
 * readMessage then consumes that frame and parses it.
 */
package com.jalnevan.android.remotemouseforfiretv;

public class MessageReader {
	private RingBuffer buffer = new RingBuffer(1024 * 1024);

	public int readBytes(byte[] tmp, int offset, int size) {
		int read = 0;
		// All or nothing: if the ring lacks room for size bytes, nothing is stored and 0 is
		// returned.
		if (buffer.getFreeSpace() >= size) {
			read = buffer.write(tmp, offset, size);
		}
		return read;
	}

	public int writeBytes(byte[] tmp, int offset, int size) {
		int written = 0;
		// Takes bytes only when at least size bytes are buffered, otherwise returns 0.
		if (buffer.getSize() >= size) {
			written = buffer.read(tmp, offset, size);
		}
		return written;
	}

	public AdbMessage readMessage() {
		if (hasFullMessage()) {
			byte[] dataBuff = new byte[24];
			int read = buffer.peek(dataBuff, 0, 24);
			if (read >= 24) {
				int dataLen = DeviceUtils.readIntLittleEndian(dataBuff, 12);
				// Frames declaring more than 4096 data bytes are taken out and dropped, and the
				// frame behind them is read.
				if (dataLen <= 4096) {
					byte[] buff = new byte[24 + dataLen];
					writeBytes(buff, 0, 24 + dataLen);
					AdbMessage msg = new AdbMessage(buff, 0, buff.length);
					return msg;
				}
				// After the oversized frame is discarded, the recursion returns null if the next
				// header is not complete and valid.
				writeBytes(new byte[24 + dataLen], 0, 24 + dataLen);
				return readMessage();
			}
		}

		return null;
	}

	/**
	 * Peeks without consuming. A header with an unknown command returns false and stays at the
	 * front of the ring.
	 */
	public boolean hasFullMessage() {
		boolean hasMessage = false;
		byte[] dataBuff = new byte[24];
		int read = buffer.peek(dataBuff, 0, 24);
		if (read >= 24) {
			int command = DeviceUtils.readIntLittleEndian(dataBuff, 0);
			int dataLen = DeviceUtils.readIntLittleEndian(dataBuff, 12);
			if (AdbMessage.isValidCommand(command)) {
				int msgLen = 24 + dataLen;
				if (msgLen <= buffer.getSize()) {
					hasMessage = true;
				}
			}
		}
		return hasMessage;
	}
}
