/*
 * Reads all or part of a bundled asset into a new byte array: the buffer is sized from length, or
 * from the stream's available count when length is -1, and offset bytes are skipped first. Any
 * IOException yields null.
 */
package com.b.a.geometry;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.game.engine.core.Engine;

import java.io.IOException;
import java.io.InputStream;

public class AssetFileReader {

	public static byte[] loadAssetBytes(Context ctx,String assetname,int offset, int length){
		long t = System.currentTimeMillis();
		byte[] buf = null;
		// assets 中的资源以 .png 后缀存放
		String path = assetname + ".png";
		AssetManager am = ctx.getAssets();
		try{
			InputStream is = am.open(path);
			int size = length == -1 ? is.available() : length;
			buf = Engine.allocBytes(size);
			if (offset > 0)
				is.skip(offset);
			is.read(buf);
			is.close();
			long t2 = System.currentTimeMillis();
			Log.d("FileUtil", "getByteFromAssets: " + (t2 - t));
			return buf;
		}catch (IOException e){
			e.printStackTrace();
			return null;
		}
	}
}
