/*
 * A fixed-size byte FIFO in which head is the index of the oldest byte and size is the count
 * stored, with data allowed to wrap from the array's end back to index 0. write stores as much as
 * fits and returns how many bytes it took. read removes up to count bytes in order, and peek
 * copies them without removing. There is no locking.
 */
package com.jalnevan.android.remotemouseforfiretv;

public class RingBuffer {
	private byte[] buffer;
	private int capacity;
	private int head;
	private int size;

	public RingBuffer(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException();
		}
		this.capacity = capacity;
		this.buffer = new byte[this.capacity];
	}

	public int getFreeSpace() {
		return capacity - size;
	}

	public int getSize() {
		return size;
	}

	public int write(byte[] src, int offset, int count) {
		if (count < 0) {
			throw new IllegalArgumentException();
		}
		if (size == 0) {
			// Resetting head when the buffer is empty keeps new data contiguous from index 0,
			// which avoids wrap-around copies.
			head = 0;
		}

		// Need to consider two sub-cases.
		final int tail = head + size;
		// For example, with capacity 8, head 2 and size 3, tail is 5, so 3 bytes fit at the end
		// and 2 fit before head. A 6-byte write then takes 5.
		if (tail < capacity) {
			// free space is split into two areas: at the end and at
			// the beginning.
			final int roomAtTheEnd = capacity - tail;
			final int toWriteAtTheEnd = Math.min(count, roomAtTheEnd);
			copyIn(src, offset, toWriteAtTheEnd);
			final int toWriteAtTheBeginning = Math.min(count - toWriteAtTheEnd,
					head);
			copyIn(src, offset + toWriteAtTheEnd, toWriteAtTheBeginning);
			return toWriteAtTheEnd + toWriteAtTheBeginning;
		} else {
			// The logical blob either lies in the beginning of the
			// buffer, or split in two, so the free areas is in the
			// middle.
			int toWrite = Math.min(count, capacity - size);
			copyIn(src, offset, toWrite);
			return toWrite;
		}
	}

	private void copyIn(byte[] src, int offset, int count) {
		if (count == 0) {
			return;
		}

		if (count < 0) {
			throw new AssertionError();
		}
		// A single subtraction in wrapIndex is enough because head plus size never exceeds twice
		// the capacity.
		final int place = wrapIndex(head + size);
		System.arraycopy(src, offset, buffer, place, count);
		size += count;
	}

	public int peek(byte[] dst, int offset, int count) {
		int toPeek = count;
		if (toPeek > getSize()) {
			// ignore attempt to read more than there is.
			toPeek = getSize();
		}
		// up to the end of the array, then the part that wraps to its start
		int toPeekAtTheEnd = Math.min(toPeek, capacity - head);
		System.arraycopy(buffer, head, dst, offset, toPeekAtTheEnd);
		// When the data does not wrap, this second copy has length zero.
		System.arraycopy(buffer, 0, dst, offset + toPeekAtTheEnd, toPeek - toPeekAtTheEnd);
		return toPeek;
	}

	public int read(byte[] dst, int offset, int count) {
		if (count < 0) {
			throw new IllegalArgumentException();
		}
		int bytesRemaining = count;
		// first read till the end of the buffer
		int maxRead = Math.min(bytesRemaining, Math.min(size, capacity - head));
		copyOut(dst, offset, maxRead);
		// wrap around the end of the buffer and continue reading
		int wrappedRead = Math.min(bytesRemaining - maxRead, size);
		copyOut(dst, offset + maxRead, wrappedRead);
		return maxRead + wrappedRead;
	}

	private void copyOut(byte[] dst, int offset, int count) {
		if (count == 0) {
			return;
		}
		if (count < 0) {
			throw new AssertionError();
		}
		System.arraycopy(buffer, head, dst, offset, count);
		head = wrapIndex(head + count);
		size -= count;
	}

	private int wrapIndex(int index) {
		return index >= capacity ? index - capacity : index;
	}
}
