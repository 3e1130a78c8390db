/*
 * Builds and parses ADB frames in an 8192-byte little-endian buffer. The header ints sit at
 * offsets 0, 4, 8, 12, 16 and 20, and the payload starts at 24. The outgoing constructor fills the
 * header, copies the payload and sums its bytes for the checksum. The incoming constructor reads
 * the header from a byte array and copies at most 4096 payload bytes. setCommand keeps the field
 * at offset 20 in step with the command. getBuffer exposes the whole array, and getSize tells how
 * many leading bytes form the frame.
 */
package com.jalnevan.android.remotemouseforfiretv;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// 24-byte header: command, arg0, arg1, data length, data checksum, magic; payload follows
public class AdbMessage {
	private ByteBuffer buffer = ByteBuffer.allocate(8192).order(ByteOrder.LITTLE_ENDIAN);
	/**
	 * Frame length in bytes: a bare header counts as 24.
	 */
	private int size = 24;

	public AdbMessage() {
	}

	// generic message with possible payload
	public AdbMessage(int command, int arg0, int arg1, byte[] data, int len) {
		setCommand(command);
		setArg0(arg0);
		setArg1(arg1);
		// With null data, len is ignored and the checksum field stays 0.
		if (data != null) {
			setPayload(data, 0, len);
			setDataLength(len);
			// Example: payload bytes {0x68, 0x00} give a checksum of 104.
			int checksum = computeChecksum(data, len);
			setDataChecksum(checksum);
			// The zero byte that setPayload appends is not counted in size.
			size = len + 24;
		} else {
			setDataLength(0);
			size = 24;
		}
	}

	// read messages from byte arrays
	public AdbMessage(byte[] data, int offset, int len) {
		// Input shorter than 24 bytes leaves the buffer zeroed and size at 24.
		if (len >= 24) {
			setCommand(DeviceUtils.readIntLittleEndian(data, offset + 0));
			setArg0(DeviceUtils.readIntLittleEndian(data, offset + 4));
			setArg1(DeviceUtils.readIntLittleEndian(data, offset + 8));
			// The length comes from the header, not from len, and the checksum at offset 16 is not
			// copied.
			setDataLength(DeviceUtils.readIntLittleEndian(data, offset + 12));
			if (len > 24) {
				// Example: len 5000 leaves 4976 bytes, which is clipped to 4096.
				int plen = len - 24 <= 4096 ? len - 24 : 4096;
				setPayload(data, offset + 24, plen);
			}
			// 4120 is 24 + 4096, so size matches the clipped payload.
			size = len > 4120 ? 4120 : len;
		}
	}

	public void setCommand(int cmd) {
		buffer.putInt(0, cmd);
		setChecksum();
	}

	public void setArg0(int arg) {
		buffer.putInt(4, arg);
	}

	public void setArg1(int arg) {
		buffer.putInt(8, arg);
	}

	public void setDataLength(int arg) { buffer.putInt(12, arg); }

	public void setDataChecksum(int arg) {
		buffer.putInt(16, arg);
	}

	/**
	 * Stores the bitwise NOT of the command, so command 0 gives -1.
	 */
	private void setChecksum() {
		int command = buffer.getInt(0);
		buffer.putInt(20, ~command);
	}

	/**
	 * Writing always restarts at offset 24. With the appended zero, len must be at most 8167, or
	 * put throws BufferOverflowException.
	 */
	public void setPayload(byte[] data, int offset, int len) {
		((Buffer) buffer).position(24);
		buffer.put(data, offset, len);
		buffer.put((byte)0);
	}

	public int getCommand() {
		return buffer.getInt(0);
	}

	public int getArg0() {
		return buffer.getInt(4);
	}

	public int getDataLength() { return buffer.getInt(12); }

	public int getIntAt(int offset) {
		return buffer.getInt(offset);
	}

	public int getSize() {
		return size;
	}

	public byte[] getBuffer() {
		return buffer.array();
	}

	/**
	 * Adds each byte as unsigned, so 0xFF counts as 255, not -1.
	 */
	private int computeChecksum(byte[] data, int len) {
		long checksum = 0;
		for (int i = 0; i < len; i++) {
			checksum += data[i] & 0xFF;
		}
		return (int)(checksum & 0xFFFFFFFF);
	}

	/**
	 * MessageReader treats only these seven values as a valid frame start.
	 */
	public static boolean isValidCommand(int command) {
		return (command == 1314410051 // CNXN
				|| command == 1129208147 // SYNC
				|| command == 1313165391 // OPEN
				|| command == 1497451343 // OKAY
				|| command == 1163154007 // WRTE
				|| command == 1213486401 // AUTH
				|| command == 1163086915 // CLSE
				);
	}

	enum SyncMode {
		UNKNOWN, PUSH, PULL, LIST, SHELL
	}
}
