/*
 * Singleton XOR cipher over a repeating key. Encoding and decoding are the same operation, applied
 * in place to the given array, which is also returned. The off argument lets a slice of a record
 * be recoded at the key phase it had when the whole record was encoded from index 0.
 */
package com.b.a.geometry;

import com.game.engine.core.Engine;

public class XorCipher {
	private static XorCipher instance = null;
	private byte[] key;
	private int keyLength;
	private String keyString = "";

	private XorCipher() {
		Engine.allocBytes(4);
	}

	public static XorCipher getInstance() {
		if(instance == null){
			instance = new XorCipher();
		}
		return instance;
	}

	public byte[] xorBytes(byte[] data) {
		return xorBytesAt(data, 0);
	}

	public byte[] xorBytesAt(byte[] data, int off) {
		if (data == null) {
			return null;
		}
		// This guard returns the data unchanged whenever keyString is empty.
		if(keyString.length() <= 0){
			// 避免 KEY 还没有设置的情况
			return data;
		}
		int keyTrigger = 0;
		int len = data.length;
		// For example, off 5 with keyLength 4 starts at key[1].
		if (off > 0)
			keyTrigger = (off % keyLength);
		for (int i = 0; i < len; i++) {
			data[i] = (byte) ((data[i] ^ key[keyTrigger]) & 0xff);
			keyTrigger++;
			if (keyTrigger >= keyLength)
				keyTrigger = 0;
		}
		return data;
	}

	public byte[] decode(byte[] data) {
		return xorBytes(data);
	}

	public String decodeToString(byte[] data) {
		String ret = "";
		if(data != null) {
			try {
				// Decoding happens in place, so the caller's array is altered too.
				ret = new String(decode(data));
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return ret;
	}
}
