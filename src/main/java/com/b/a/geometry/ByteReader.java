/*
 * Sequential reader over a byte array that walks length-prefixed records. Each read advances a
 * shared cursor. A read that runs past the end still advances it and returns zero-filled bytes, so
 * a loop on isAtEnd terminates.
 */
package com.b.a.geometry;

import com.game.engine.core.Engine;

public class ByteReader {
	private byte[] buffer;
	private int position;

	public ByteReader(byte[] data) {
		this.buffer = data;
		this.position = 0;
	}

	public void release() {
		this.buffer = null;
	}

	/**
	 * Little-endian: the bytes 01 02 00 00 give 0x0201, which is 513.
	 */
	public int readInt(){
		int len = 4;
		byte[] data = this.readBytes(len);
		int number = 0;
		for (int i = 0; i < len; i++) {
			int cell = data[i] & 0xFF;
			number += cell << (i * 8);
		}
		return number;
	}

	public byte[] readBytes(int length) {
		// Rejected lengths return a 1-byte array and leave position unchanged, so a caller can
		// detect them by comparing the result's length.
		if (length > (20 * 1024 * 1024) || length < 0) {
			// 超过 20M 的都视为异常数据
			return Engine.allocBytes(1);
		}
		byte[] buf = Engine.allocBytes(length);
		if (buf != null) {
			if (this.position + length > this.buffer.length) {
				for (int i = 0; i < buf.length; i++) {
					buf[i] = 0;
				}
			} else {
				System.arraycopy(this.buffer, this.position, buf, 0, length);
			}
			this.position += length;
		}
		return buf;
	}

	public int getPosition() {
		return this.position;
	}

	public boolean isAtEnd() {
		// Also true after release, since the buffer is then null.
		return this.buffer == null || this.position >= this.buffer.length;
	}

	public int length() {
		return this.buffer == null ? 0 : this.buffer.length;
	}
}
