package com.renvetro.ao2.tools;

/**
 * First-in first-out byte buffer. It starts at the given capacity and grows when more bytes are
 * added than it can hold.
 */
public class ByteArrayQueue {
	private byte[] mBuffer;
	private int mHead = 0;
	private int mLength = 0;

	public ByteArrayQueue(int capacity) {
		mBuffer = new byte[capacity];
	}

	public synchronized int length() {
		return mLength;
	}

	/**
	 * Appends len bytes of data, starting at offset.
	 */
	public synchronized void add(byte[] data, int offset, int len) {
		if (mLength + len > mBuffer.length) {
			byte[] grown = new byte[Math.max(mBuffer.length * 2, mLength + len)];
			copyOut(grown, 0, mLength);
			mBuffer = grown;
			mHead = 0;
		}
		int tail = (mHead + mLength) % mBuffer.length;
		int first = Math.min(len, mBuffer.length - tail);
		System.arraycopy(data, offset, mBuffer, tail, first);
		System.arraycopy(data, offset + first, mBuffer, 0, len - first);
		mLength += len;
	}

	/**
	 * Takes the oldest len bytes out into dest at offset; at most the bytes held are taken.
	 * @return the number of bytes taken
	 */
	public synchronized int remove(byte[] dest, int offset, int len) {
		int count = Math.min(len, mLength);
		copyOut(dest, offset, count);
		mHead = (mHead + count) % mBuffer.length;
		mLength -= count;
		return count;
	}

	private void copyOut(byte[] dest, int offset, int count) {
		int first = Math.min(count, mBuffer.length - mHead);
		System.arraycopy(mBuffer, mHead, dest, offset, first);
		System.arraycopy(mBuffer, 0, dest, offset + first, count - first);
	}
}
