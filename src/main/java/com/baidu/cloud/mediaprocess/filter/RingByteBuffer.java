/*
 * Keeps bytes in a fixed-size circular array: put copies a block in at writePos and get copies one
 * out at readPos, each wrapping past the end, while count tracks unread bytes. Both calls move
 * whole blocks or nothing.
 */
package com.baidu.cloud.mediaprocess.filter;

public class RingByteBuffer {
	private byte[] buffer = null;
	
	private volatile int count  = 0;
	private volatile int readPos = 0;
	private volatile int writePos = 0;
	
	private int capacity = 0;
	
	public RingByteBuffer() {
		this(4 * 1024 * 1024);	// 4 MB
	}
	
	public RingByteBuffer(int capacity) {
		this.capacity = capacity;	// size in bytes
		buffer = new byte[capacity];
	}
	
	public synchronized boolean get(byte[] dst, int size) {
		if(dst == null || dst.length < size) {
			return false;
		}
		if(size > count) {
			return false;
		}
		
		if(readPos + size <= capacity) {
			System.arraycopy(buffer, readPos, dst, 0, size);
			readPos += size;
			count -= size;
		} else {
			// With capacity 8, readPos 6 and size 4, two bytes come from 6..7, two from 0..1, and
			// readPos ends at 2.
			System.arraycopy(buffer, readPos, dst, 0, capacity - readPos);
			System.arraycopy(buffer, 0, dst, capacity - readPos, readPos + size - capacity);
			readPos += size - capacity;
			count -= size;
		}
		
		return true;
	}
	
	public synchronized boolean put(byte[] src, int size) {
		if(src == null || src.length < size) {
			return false;
		}
		
		// Returns false instead of overwriting unread bytes when the block exceeds free space.
		if(count + size > capacity) {
			return false;
		}
		
		if(writePos + size <= capacity) {
			System.arraycopy(src, 0, buffer, writePos, size);
			writePos += size;
			count += size;
		} else {
			System.arraycopy(src, 0, buffer, writePos, capacity - writePos);
			System.arraycopy(src, capacity - writePos, buffer, 0, writePos + size - capacity);
			writePos += size - capacity;
			count += size;
		}
		
		return true;
	}
	
	public synchronized void reset() {
		count = 0;
		readPos = 0;
		writePos = 0;
	}
	
	public int size() {
		return count;
	}
	
}
