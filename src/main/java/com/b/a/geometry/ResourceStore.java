/*
 * Stores downloaded resources in two pairs of files and answers lookups by URL. Each pair is an
 * index file of length-prefixed records plus one data file that the records point into. reload
 * parses both index files into HashMaps keyed by the name extractFileName derives from a URL.
 * loadBytes tries the common index, then the head index, then a plain file under the save or root
 * folder. saveResource appends or overwrites the bytes and their index record, and skips the write
 * when the MD5 matches what is already stored. After getInstance or reset, reload must run before
 * lookups see anything.
 */
package com.b.a.geometry;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Base64;

import com.game.engine.core.Engine;
import com.game.engine.core.SpriteInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Two indexes share one layout. commonIndex covers cachePath map.data plus resource.data, or the
 * bundled assets while Engine.paused. headIndex covers rootPath head.dat plus resFileName.
 */
public class ResourceStore {
	private static ResourceStore instance;
	/**
	 * Keyed by extracted file name. Each value records where the bytes sit in the data file,
	 * whether they are XOR encoded, whether they are present, and where the record starts in the
	 * index file.
	 */
	private HashMap<String, SpriteInfo> commonIndex = new HashMap<String, SpriteInfo>();
	private HashMap<String, SpriteInfo> headIndex = new HashMap<String, SpriteInfo>();
	private String resFileName = "resource.dat";
	private String savePath;

	/**
	 * savePath is rootPath plus "save" unless docPath is non-empty, and it stays fixed for the
	 * life of the instance.
	 */
	private ResourceStore() {
		this.savePath = Engine.rootPath + "save";
		if (Engine.docPath != null && Engine.docPath.length() > 0) {
			savePath = Engine.docPath;
		}
	}

	public static ResourceStore getInstance() {
		if(instance == null){
			instance = new ResourceStore();
		}
		return instance;
	}

	/**
	 * Clears both maps and drops the singleton. The next getInstance builds a fresh instance whose
	 * indexes stay empty until reload runs.
	 */
	public void reset() {
		if (commonIndex == null || headIndex == null) {
			return;
		}
		if (commonIndex.size() > 0) {
			commonIndex.clear();
		}
		if (headIndex.size() > 0) {
			headIndex.clear();
		}
		instance = null;
	}

	public void reload() {
		loadCommonIndex();
		loadHeadIndex();
		System.gc();
	}

	/**
	 * Any URL carrying "?v=", checked case-insensitively, always reports false. Otherwise a
	 * present entry in either index counts, and URLs containing "save/Cap" also count when the
	 * mapped file exists on disk.
	 */
	public boolean hasResource(String url) {
		if (url.toLowerCase().contains("?v=")) {
			return false;
		}
		boolean ret = false;
		String fileName = this.extractFileName(url);
		if (this.existsInCommon(fileName) || this.existsInHead(fileName)) {
			ret = true;
		} else if (url.contains("save/Cap")) {
			String fullPath = this.getLocalPath(url);
			File file = new File(fullPath);
			if (file.exists() && file.isFile()) {
				ret = true;
			}
		}
		return ret;
	}

	public String getLocalPath(String url) {
		String ret = "";
		int tagIdx = url.indexOf("Cap");
		if (tagIdx > -1) { // 这种情况只适用于 Cap 文件
			String path = "";
			int endIndex = url.indexOf("?v=");
			if (endIndex > 0) {
				path = url.substring(tagIdx, endIndex);
			}else{
				path = url.substring(tagIdx);
			}
			ret = this.getFullPath(path);
			if (!this.isWithinDir(this.savePath, ret)) {
				ret = "";
			}
		} else {
			String name = this.extractFileName(url);
			ret = Engine.rootPath + name;
			if (!this.isWithinDir(Engine.rootPath, ret)) {
				ret = "";
			}
		}
		return ret;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * trailing separator on the prefix stops "/x/save2" from matching the base "/x/save". Any
	 * exception counts as outside.
	 */
	private boolean isWithinDir(String baseDir, String path) {
		try {
			String base = new File(baseDir == null || baseDir.length() == 0 ? "." : baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (Exception e) {
			return false;
		}
	}

	public String extractFileName(String url) {
		String ret = "unknown";
		String[] parts = url.split("://");
		if (parts.length > 1) {
			ret = parts[parts.length - 1];
		}
		if (ret.contains("?v=")) {
			// 去掉后面的版本号
			int index = ret.indexOf("?v=");
			ret = ret.substring(0, index);
		}
		return ret;
	}

	/**
	 * Reads length bytes after skipping offset, or everything available when length is -1. Returns
	 * null when the file does not exist.
	 */
	public byte[] readFileBytes(String fileName, int offset, int length) {
		byte[] buffer = null;
		try {
			File file = new File(fileName);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(fileName);
				int bufferLen = (length == -1) ? fis.available() : length;
				buffer = Engine.allocBytes(bufferLen);
				if (offset > 0) {
					fis.skip(offset);
				}
				fis.read(buffer);
				fis.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * When a name is present in both indexes, the common store wins because it is checked first.
	 */
	public byte[] loadBytes(String url) {
		byte[] ret = null;
		String name = this.extractFileName(url);
		if (this.existsInCommon(name)) {
			ret = this.readCommonResource(name);
		} else if (this.existsInHead(name)) {
			ret = this.readHeadResource(name);
		} else {
			String path = this.getLocalPath(url);
			ret = this.readFileBytes(path, -1, -1);
		}

		return ret;
	}

	/**
	 * Exceptions are printed and yield null. Decoded bitmaps in any other config are redrawn as
	 * ARGB_8888.
	 */
	public Bitmap loadBitmap(String url) {
		Bitmap bmp = null;
		try {
			byte[] data = loadBytes(url);
			if (data != null) {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				if(Bitmap.Config.ARGB_8888 != bmp.getConfig()){
					bmp = toArgb8888(bmp);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmp;
	}

	/**
	 * The source bitmap is recycled, so callers must use only the returned one.
	 */
	private Bitmap toArgb8888(Bitmap bitmap){
		if(bitmap == null){
			return null;
		}
		if(Bitmap.Config.ARGB_8888 == bitmap.getConfig()){
			return bitmap;
		}
		Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		return newBitmap;
	}

	public void saveResource(String url, byte[] data, boolean needEncode, boolean isCommon) {
		String fileName = this.extractFileName(url);
		// While paused the common index is read from the bundled assets, which cannot be written,
		// so common downloads then go to the head store, where they read back.
		if (isCommon && !Engine.paused) {
			// 全局资源
			this.saveToCommonStore(fileName, data, needEncode);
		} else {
			// 本地与资源有关的文件
			this.saveToHeadStore(fileName, data, needEncode);
		}
	}

	private void saveToHeadStore(String resName, byte[] data, boolean encode) {
		if (data == null || resName == null || resName.length() <= 0) {
			return;
		}
		// readHeadResource returns decoded bytes, so both MD5s are taken over plain data.
		if (this.existsInHead(resName)) {
			String md5Old = this.md5Hex(this.readHeadResource(resName));
			String md5New = this.md5Hex(data);
			// 如果资源存在，本地文件拉取的md5，跟缓存的md5相同，就不再重复写入了
			if (md5New.equals(md5Old)) {
				return;
			}
		}
		// Head files live under rootPath, and the data file is named by resFileName.
		String mapFile = Engine.rootPath + "head.dat";
		String resourceFile = Engine.rootPath + resFileName;
		this.writeResourceEntry(mapFile, resourceFile, this.headIndex, resName, data, encode);
	}

	/**
	 * Mirrors saveToHeadStore against cachePath map.data and resource.data. readCommonResource
	 * also returns decoded bytes, so both MD5s are taken over plain data.
	 */
	private void saveToCommonStore(String fileName, byte[] data, boolean encode) {
		if (data == null || fileName == null || fileName.length() <= 0) {
			return;
		}
		if (this.existsInCommon(fileName)) {
			String md5Old = this.md5Hex(this.readCommonResource(fileName));
			String md5New = this.md5Hex(data);
			// 如果资源存在，本地文件拉取的md5，跟缓存的md5相同，就不再重复写入了
			if (md5New.equals(md5Old)) {
				return;
			}
		}
		String mapFile = Engine.cachePath + "map.data";
		String resourceFile = Engine.cachePath + "resource.data";
		this.writeResourceEntry(mapFile, resourceFile, this.commonIndex, fileName, data, encode);
	}

	/**
	 * @param mapPath 资源索引文件
	 * @param resPath 资源映射文件
	 * @param resMap  对应的索引表
	 * @param resName 资源名
	 * @param data    资源数据
	 * @param needEncodeFlag 是否加密
	 */
	public void writeResourceEntry(String mapPath, String resPath, HashMap<String, SpriteInfo> resMap, String resName, byte[] data, boolean needEncodeFlag) {
		int mapDataLen;
		SpriteInfo info;
		byte[] mapData;
		byte[] nameData;
		byte[] lenData;

		// Both files are created if absent, so map.length() and res.length() below read 0 on first
		// use.
		File map = new File(mapPath);
		File res = new File(resPath);
		if (!map.exists()){
			this.createFile(mapPath);
		}
		if (!res.exists()){
			this.createFile(resPath);
		}

		// The XOR runs in place, so the caller's array is encoded as well. Its length does not
		// change, so the length comparison below still holds.
		if (needEncodeFlag) {
			data = XorCipher.getInstance().xorBytes(data);
		}

		// resInMap also chooses how the index is written below: known names get an in-place patch
		// of their fixed bytes, and new names get a record appended.
		boolean resInMap = resMap.containsKey(resName);
		boolean isRewriteResData = true; // 是否要重写 RES 资源文件

		if (resInMap) {
			// 已存在，二次刷新资源
			info = resMap.get(resName);
			// Only an entry with present false and an unchanged length is overwritten in place.
			// Otherwise the bytes are appended and offset moves to the old end of resPath.
			if (!info.present && data.length == info.length) {
				// 自适应：如果资源文件大小改变，重新写入
				isRewriteResData = false;
			}
		} else {
			info = new SpriteInfo();
			resMap.put(resName, info);
			info.name = resName;
			// entryPosition is the position of this entry's length prefix, which is the map file's
			// current end.
			info.entryPosition = (int)map.length();
		}
		if (isRewriteResData) {
			// This is the append position. With a 1000-byte data file and 200 new bytes, offset
			// becomes 1000 and length becomes 200.
			info.offset = (int) res.length();
			info.length = data.length;
		}

		info.encrypted = needEncodeFlag; // 是否加密
		// Every write marks the entry present, so existsInCommon and existsInHead find it right
		// away.
		info.present = true;

		nameData = info.name.getBytes();

		// For an existing entry, only its 10 fixed bytes are rewritten, at entryPosition + 4 + name
		// length. XOR starts at key index nameData.length to match where those bytes sat when the
		// whole entry was encoded from index 0.
		if (resInMap) {
			// 覆盖索引文件
			mapData = Engine.allocBytes(10);

			int offset = 0;
			mapData[offset++] = (byte)((info.offset >> 24) & 0xFF);
			mapData[offset++] = (byte)((info.offset >> 16) & 0xFF);
			mapData[offset++] = (byte)((info.offset >> 8) & 0xFF);
			mapData[offset++] = (byte)(info.offset & 0xFF);

			mapData[offset++] = (byte)((info.length >> 24) & 0xFF);
			mapData[offset++] = (byte)((info.length >> 16) & 0xFF);
			mapData[offset++] = (byte)((info.length >> 8) & 0xFF);
			mapData[offset++] = (byte)(info.length & 0xFF);

			mapData[offset++] = (byte)(info.encrypted ? 1 : 0);
			mapData[offset] = (byte)1;

			try {
				// 只覆盖后面10个字节
				RandomAccessFile raf = new RandomAccessFile(map, "rw");
				raf.seek(info.entryPosition + 4 + nameData.length);
				raf.write(XorCipher.getInstance().xorBytesAt(mapData, nameData.length));
				raf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (isRewriteResData) {
			// 写 MAP 索引
			mapDataLen = nameData.length + 4 + 4 + 2;
			lenData = Engine.allocBytes(4);
			lenData[0] = (byte)(mapDataLen & 0xFF);
			lenData[1] = (byte)((mapDataLen >> 8) & 0xFF);
			lenData[2] = (byte)((mapDataLen >> 16) & 0xFF);
			lenData[3] = (byte)((mapDataLen >> 24) & 0xFF);

			mapData = Engine.allocBytes(mapDataLen);

			System.arraycopy(nameData, 0, mapData, 0, nameData.length);

			int offset = nameData.length;
			mapData[offset++] = (byte)((info.offset >> 24) & 0xFF);
			mapData[offset++] = (byte)((info.offset >> 16) & 0xFF);
			mapData[offset++] = (byte)((info.offset >> 8) & 0xFF);
			mapData[offset++] = (byte)(info.offset & 0xFF);

			mapData[offset++] = (byte)((info.length >> 24) & 0xFF);
			mapData[offset++] = (byte)((info.length >> 16) & 0xFF);
			mapData[offset++] = (byte)((info.length >> 8) & 0xFF);
			mapData[offset++] = (byte)(info.length & 0xFF);

			mapData[offset++] = (byte)(info.encrypted ? 1 : 0);
			mapData[offset++] = (byte)1;

			try {
				FileOutputStream fos = new FileOutputStream(map, true);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.write(lenData);
				dos.write(XorCipher.getInstance().xorBytes(mapData));
				fos.close();
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (isRewriteResData){
			// 写 RES 资源，非覆盖方式
			try {
				FileOutputStream fos = new FileOutputStream(res, true);
				DataOutputStream dos = new DataOutputStream(fos);
				dos.write(data);
				fos.close();
				dos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// 覆盖方式
			try {
				RandomAccessFile raf = new RandomAccessFile(res, "rw");
				raf.seek(info.offset);
				raf.write(data);
				raf.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * While Engine.paused the bytes come from the bundled asset rather than the cache folder. This
	 * matches where loadCommonIndex read the index from.
	 */
	private byte[] readCommonResource(String fileName) {
		if (!this.existsInCommon(fileName)) {
			return null;
		}
		byte[] data = null;
		SpriteInfo info = commonIndex.get(fileName);
		if (info != null && info.offset >= 0 && info.length > 0) {
			if(Engine.paused){
				data = AssetFileReader.loadAssetBytes(Engine.appContext,"resource.data",info.offset,info.length);
			}else {
				data = readFileBytes(Engine.cachePath + "resource.data", info.offset, info.length);
			}
			// Decodes in place. Entries with length <= 0 return null.
			if (info.encrypted) {
				// 需要解密
				XorCipher.getInstance().decode(data);
			}
		}

		return data;
	}

	private byte[] readHeadResource(String fileName) {
		if (!this.existsInHead(fileName)) {
			return null;
		}
		byte[] data = null;
		SpriteInfo info = headIndex.get(fileName);
		if (info != null && info.offset >= 0 && info.length > 0) {
			// Head data always comes from rootPath, whether paused or not.
			data = readFileBytes(Engine.rootPath + resFileName, info.offset, info.length);
			if (info.encrypted) {
				// 需要解密
				XorCipher.getInstance().decode(data);
			}
		}

		return data;
	}

	private void loadCommonIndex() {
		boolean isDataIllegal = false;
		ByteReader reader = null;
		commonIndex.clear();
		if(Engine.paused){
			// A missing map file gives a ByteReader over null, which is at its end at once. The
			// index is then just empty and nothing is deleted.
			reader = new ByteReader(AssetFileReader.loadAssetBytes(Engine.appContext,"map.data",-1, -1));
		}else {
			reader = new ByteReader(this.readFileBytes(Engine.cachePath + "map.data", -1, -1));
		}
		isDataIllegal = this.parseIndex(this.commonIndex, reader);

		// While paused the bundled asset is not deleted, and the entries parsed before the bad
		// record stay in the index.
		if (isDataIllegal && !Engine.paused) {
			this.commonIndex.clear();
			// 删除异常的数据文件
			File f = new File(Engine.cachePath + "map.data");
			f.delete();
			f = new File(Engine.cachePath + "resource.data");
			f.delete();
		}
	}

	private void loadHeadIndex() {
		boolean isDataIllegal = false;
		ByteReader reader = null;
		headIndex.clear();
		// Same scheme as loadCommonIndex, but always read from rootPath.
		reader = new ByteReader(this.readFileBytes(Engine.rootPath + "head.dat", -1, -1));
		isDataIllegal = this.parseIndex(this.headIndex, reader);

		if (isDataIllegal && !Engine.paused) {
			this.headIndex.clear();
			// 删除异常的数据文件
			File f = new File(Engine.rootPath + "head.dat");
			f.delete();
			f = new File(Engine.rootPath + this.resFileName);
			f.delete();
		}
	}

	/**
	 * Decodes data in place. The last 10 bytes hold offset, length and the two flags; everything
	 * before them is the name.
	 */
	public SpriteInfo parseEntry(byte[] data) {
		XorCipher.getInstance().decode(data);
		// Name length is the record length minus 10, so a 15-byte record has a 5-byte name. Offset
		// and length are read big-endian, the reverse of the little-endian length prefix.
		int offset = data.length - 4 - 4 - 2;
		byte[] name = Engine.allocBytes(offset);
		System.arraycopy(data, 0, name, 0, offset);

		SpriteInfo info = new SpriteInfo();
		info.name = new String(name);
		info.offset = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
			| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
		offset += 4;
		info.length = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
			| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
		offset += 4;
		info.encrypted = (data[offset] == 1 ? true : false);

		offset++;
		info.present = (data[offset] == 1 ? true : false);

		return info;
	}

	/**
	 * Returns true for corrupt data: null arguments, a length prefix not above 10 or not below the
	 * whole index size, or a record that readBytes rejected. Records read before the bad one stay
	 * in map. For duplicate names the first record wins, and records with empty names are dropped.
	 */
	public boolean parseIndex(HashMap<String, SpriteInfo> map, ByteReader reader) {
		boolean isDataIllegal = false;

		if (reader != null && map != null) {
			byte[] data;
			SpriteInfo info;
			int mapPosition;
			int mapLen;
			int mapDataLen;

			mapLen = reader.length();
			while (!reader.isAtEnd()) {
				// Stored as entryPosition so that writeResourceEntry can later overwrite this
				// record's fixed bytes.
				mapPosition = reader.getPosition();
				mapDataLen = reader.readInt();
				if (mapDataLen <= 10 || mapDataLen >= mapLen) {
					// mapDataLen >= mapLen 表示数据非法
					isDataIllegal = true;
					break;
				}

				data = reader.readBytes(mapDataLen);
				// Only readBytes' 1-byte rejection result differs in length. A record cut short by
				// the end of the buffer comes back zero-filled at full length.
				if (mapDataLen != data.length) {
					isDataIllegal = true;
					break;
				}

				info = this.parseEntry(data);
				info.entryPosition = mapPosition;
				if (info.name.length() > 0 && !map.containsKey(info.name)) {
					map.put(info.name, info);
				}
			}
			// Releasing leaves the reader at its end and drops its reference to the buffer.
			reader.release();
		} else {
			isDataIllegal = true;
		}

		return isDataIllegal;
	}

	public String[] listFiles() {
		// Storage writes go to the save folder, so that is the one listed.
		File file = new File(this.savePath);
		// Returns null when the save folder does not exist, as File.list does for a non-directory.
		return file.list();
	}

	public void deleteResource(String name, boolean isEncryptFile) {
		String path = this.getFullPath(name);
		if (isEncryptFile) {
			// The "_en" suffix matches the name writeFile gives encoded files.
			path += "_en";
		}
		File f = new File(path);
		f.delete();
	}

	/**
	 * The input stream is left open because closing it would close the returned descriptor. The
	 * temp file is removed when the JVM exits.
	 */
	public FileDescriptor createTempAudioFd(String url) {
		FileDescriptor fd;
		try {
			byte[] data = this.loadBytes(url);
			if (data == null) {
				return null;
			}
			File tempMp3 = File.createTempFile("temp", "mp3", Engine.appContext.getCacheDir());
			tempMp3.deleteOnExit();

			FileOutputStream fos = new FileOutputStream(tempMp3);
			fos.write(data);
			fos.close();

			FileInputStream fis = new FileInputStream(tempMp3);
			fd = fis.getFD();
		} catch (Exception e) {
			fd = null;
			e.printStackTrace();
		}

		return fd;
	}

	public void saveBitmap(String path, Bitmap bmp, Bitmap.CompressFormat format) {
		// The path goes through getLocalPath, so it lands under the save or root folder, or
		// becomes empty if it would escape them.
		String localPath = this.getLocalPath(path);

		try {
			File f = new File(localPath);
			if (!f.exists()) {
				createFile(localPath);
			}
			FileOutputStream fs = new FileOutputStream(f);
			// 保存压缩后的图片
			bmp.compress(format, 100, fs);
			fs.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scales by the smaller of limit/w and limit/h, so 2000x1000 with a limit of 500 gives 0.25
	 * and a 500x250 result. The input bitmap is recycled in every case: directly when scaled, and
	 * as bm otherwise, so callers must not use it afterwards.
	 */
	public String bitmapToDataUrl(Bitmap bitmap, int limit) {
		if (bitmap == null) {
			return "";
		}
		Bitmap bm = bitmap;
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		if (w > limit || h > limit) {
			float scale = 1F * limit / w;
			float scale2 = 1F * limit / h;

			if (scale > scale2) scale = scale2;

			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);

			bm = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
			bitmap.recycle();
		}

		String dataUrl = "";
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		if (byteArray != null) {
			// Base64.DEFAULT wraps its output into lines, which a data URL cannot contain.
			String icon = Base64.encodeToString(byteArray, Base64.DEFAULT);
			/** 去掉所有换行 */
			icon = icon.replaceAll("\n", "");
			dataUrl = "data:image/png;base64," + icon;
		}
		bm.recycle();
		return dataUrl;
	}

	private String md5Hex(byte[] data) {
		// Null input gives "", which never equals a real 32-digit digest.
		if (data == null) {
			return "";
		}
		String md5;

		try {
			MessageDigest md5Util = MessageDigest.getInstance("MD5");
			md5Util.update(data);
			md5 = new BigInteger(1, md5Util.digest()).toString(16);
			// 补足 32 位
			int len = md5.length();
			// BigInteger drops leading zero digits. A digest starting with 0x0f prints 31
			// characters and gets one '0' prepended.
			for(int i =0; i<32-len;i++){
				md5 = "0"+ md5;
			}
		} catch (Exception e) {
			md5 = "";
			e.printStackTrace();
		}

		return md5;
	}

	/**
	 * A key counts as present only when its entry's present flag is set.
	 */
	private boolean existsInCommon(String key) {
		boolean ret = false;
		if(this.commonIndex.containsKey(key)) {
			SpriteInfo info = this.commonIndex.get(key);
			ret = info.present;
		}
		return ret;
	}

	/**
	 * Same present-flag rule as existsInCommon, applied to the head index.
	 */
	private boolean existsInHead(String key) {
		boolean ret = false;
		if(this.headIndex.containsKey(key)) {
			SpriteInfo info = this.headIndex.get(key);
			ret = info.present;
		}
		return ret;
	}

	/**
	 * Returns false when the file already exists or creation fails.
	 */
	public boolean createFile(String path) {
		boolean success = false;
		File file = new File(path);
		try {
			success = file.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("sal create file fail, path: " + path);
		}
		return success;
	}

	public void writeFile(String path, byte[] data, boolean append, boolean encode) {
		// With encode, the name gets "_en" and the caller's array is XORed in place before
		// writing. An append of false deletes an existing file first, and missing parent folders
		// are created.
		if (encode) {
			path += "_en";
		}
		File file = new File(path);
		
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		
		boolean needCreate = false;

		if (!file.exists()) {
			needCreate = true;
		} else {
			if (!append) {
				file.delete();
				needCreate = true;
			}
		}
		if (needCreate) {
			this.createFile(path);
		}
		try {
			if(encode) {
				XorCipher.getInstance().xorBytes(data);
			}
			FileOutputStream fos = new FileOutputStream(file, append);
			DataOutputStream dos = new DataOutputStream(fos);
			dos.write(data);
			fos.close();
			dos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void writeTextFile(String path, String text, boolean append, boolean encode) {
		// The text is encoded with the platform default charset.
		this.writeFile(path, text.getBytes(), append, encode);
	}

	public String readEncryptedText(String name) {
		// Reads name plus "_en" under savePath and decodes it. A missing file gives an empty
		// string.
		String path = this.getFullPath(name) + "_en";
		byte[] data = this.readFileBytes(path, -1, -1);
		return XorCipher.getInstance().decodeToString(data);
	}

	public String getFullPath(String name) {
		// Every save-folder path is built here, so savePath decides where Cap files, encrypted
		// text and deletions go.
		return this.savePath + "/" + name;
	}
}
