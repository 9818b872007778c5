/*
 * Holds the engine's global state as static fields and the entry points a script runtime calls. It
 * maps a design resolution onto the screen and forwards display-list operations to one shared
 * DisplayList. It also queues network tasks, timers, nodes to destroy and audio players in lists,
 * and stores V8 callbacks to invoke later. reset drops the script-related state but leaves the
 * display list and screen metrics alone.
 */
package com.game.engine.core;

import android.content.Context;

import com.b.a.animation.SpriteNode;
import com.b.a.font.BitmapFont;
import com.b.a.geometry.Ticker;
import com.b.a.http.BaseTask;
import com.b.a.http.BatchDownloadTask;
import com.b.a.http.HttpRequestTask;
import com.b.a.http.MultipartUploadTask;
import com.b.a.touch.PendingTouch;
import com.media.playback.AudioPlayer;
import com.engine.render.GameView;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Engine {
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int designWidth = 1;
	public static int designHeight = 1;
	public static float scale = 1;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static boolean paused = false;//暂停
	public static int frameRate = 60;//帧率
	public static boolean shutdownRequested = false;
	public static boolean shutdownDone = false;
	public static boolean focusClaimed = false;
	
	public static BitmapFont defaultFont = null;
	public static List<BitmapFont> loadingFonts = new ArrayList<BitmapFont>();
	
	public static V8Function interruptCallback = null;
	private static V8Function readyCallback = null;
	private static V8Function pendingCallback = null;
	private static boolean pendingResult = false;
	private static JSONObject pendingData = null;
	public static List<PendingTouch> pendingTouches = new ArrayList<PendingTouch>();
	public static List<SpriteNode> actionCallbackNodes = new ArrayList<SpriteNode>();
	public static List<SpriteNode> nodesToDestroy = new ArrayList<SpriteNode>();
	public static List<BaseTask> requests = new ArrayList<BaseTask>();
	public static List<Ticker> timers = new ArrayList<Ticker>();
	public static List<Ticker> removedTimers = new ArrayList<Ticker>();
	public static List<AudioPlayer> audioPlayers = new ArrayList<AudioPlayer>();
	public static DisplayList displayList = new DisplayList();
	public static boolean timedTweens = false;
	public static boolean debugMode = false;
	public static String rootPath = "";
	public static String cachePath = "";
	public static String docPath = "";
	public static Context appContext=null;
	public static GameView renderer=null;
	public static int tickCount=0;
	public static boolean touchEnabled=false;
	public static boolean soundEnabled=false;
	public static boolean debugOverlay=false;
	public static V8Array jsArgs=null;
	/**
	 * reset zeroes suspendCount but leaves suspendRequest as it is.
	 */
	public static int suspendRequest=0;
	public static int suspendCount=0;
	
	/**
	 * Stores the design size and recomputes scale against the screen size already set, so the
	 * result depends on call order; onSurfaceChanged later recomputes it from the stored design
	 * size.
	 */
	public static void setDesignSize(final int width,final int height) {
		updateScale(width, height);
	}
	
	public static void setScreenSize(int width,int height) {
		screenWidth=width;
		screenHeight=height;
	}

	public static void onSurfaceChanged(final int width, final int height) {
		// Scale and offsets are always recomputed, but nodes are invalidated only when the size
		// actually changed.
		boolean needRefresh=true;
		if(screenWidth==width && screenHeight==height) {
			needRefresh=false;
		}
		screenWidth = width;
		screenHeight = height;
		updateScale(designWidth, designHeight);
		if(needRefresh) {
			Engine.displayList.invalidateAll();
		}
	}
	
	// 按设计尺寸等比缩放并居中
	private static void updateScale(int width,int height) {
		designWidth = width;
		designHeight = height;
		// The smaller axis ratio wins so the whole design fits. Screen 1200x1920 with design
		// 720x1280 gives sx 1.667, sy 1.5, scale 1.5, offsetX (1200-1080)/2 = 60 and offsetY 0.
		float sx = screenWidth * 1f / designWidth;
		float sy = screenHeight * 1f / designHeight;
		scale = sx < sy ? sx : sy;
		// The int cast applies before the division, so halving is integer division and an odd
		// leftover rounds toward zero.
		offsetX = (int) (screenWidth - designWidth * scale) / 2;
		offsetY = (int) (screenHeight - designHeight * scale) / 2;
	}

	public static void setReadyCallback(V8Function callback) {
		Engine.readyCallback = callback;
	}

	public static void setInterruptCallback(V8Function interrupt) {
		Engine.interruptCallback = interrupt;
	}
	
	//下面为显示列表相关的接口
	
	public static void addObject(SpriteNode obj) {
		displayList.add(obj);
	}
	
	public static void setObjectIndex(SpriteNode obj,int index) {
		displayList.moveTo(obj, index);
	}
	
	public static void removeObject(SpriteNode obj) {
		displayList.remove(obj);
	}
	
	/**
	 * Clears touch listeners and queues the node for the frame loop to destroy. The node is not
	 * removed from the display list here.
	 */
	public static void destroyObject(SpriteNode obj) {
		obj.clearTouchListeners();
		nodesToDestroy.add(obj);
	}

	/**
	 * Each request method only appends a new task to requests; requestFiles always passes false
	 * for encryption.
	 */
	public static void requestFiles(String[] resources, JsonCallback callback,boolean cachedToCommon) {
		requests.add(new BatchDownloadTask(resources, callback, false,cachedToCommon));
	}
	
	public static void requestFilesEncrypted(String[] resources, JsonCallback callback, boolean needEncrypt, boolean cachedToCommon) {
		requests.add(new BatchDownloadTask(resources, callback, needEncrypt, cachedToCommon));
	}
	
	public static void requestUrl(String url, int type,int dataType,JsonCallback callback,Object data, HashMap<String, String> headers, boolean useCache) {
		requests.add(new HttpRequestTask(url, type,dataType, callback,data, headers, useCache));
	}
	
	public static void uploadImage(String url, String imagePath, JsonCallback callback, HashMap<String, String> formFields) {
		requests.add(new MultipartUploadTask(url,imagePath, callback, formFields));
	}
	
	public static int getObjectCount() {
		return displayList.size();
	}
	
	public static void invokeReadyCallback() {
		if (readyCallback != null) {
			// The function is its own receiver, and jsArgs is still null if it was never set.
			readyCallback.call(readyCallback, jsArgs);
		}
	}
	
	public static Ticker createTimer(JsonCallback callback, int delay, int period) {
		// The ticker is registered in timers before it is returned, so the caller can later pass
		// it to cancelTimer.
		Ticker ticker = new Ticker(callback, delay, period);
		timers.add(ticker);
		return ticker;
	}
	
	public static void cancelTimer(Ticker ticker) {
		// Cancellation is deferred: the ticker stays in timers and is recorded in removedTimers
		// once, while a ticker not in timers is ignored.
		if(Engine.timers.contains(ticker)) {
			if(!Engine.removedTimers.contains(ticker)) {
				Engine.removedTimers.add(ticker);
			}
		}
	}
	
	public static void setPendingCallback(V8Function callback,boolean result,JSONObject data) {
		// Only one pending callback is held, so a second call before flushPendingCallback replaces
		// the first.
		pendingCallback = callback;
		pendingResult = result;
		pendingData = data;
	}
	
	public static void flushPendingCallback(V8 engine) {
		if (pendingCallback != null) {
			// Arguments are the boolean result and then, only when data is non-null, an object
			// copied key by key.
			V8Array v8Args = new V8Array(engine);
			v8Args.push(pendingResult);
			if(pendingData!=null) {
				V8Object v8Ret = new V8Object(engine);
				Iterator<String> keys = pendingData.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = pendingData.opt(key);
					// Boolean, Integer and Double values keep their type, and anything else, such
					// as a Long or a nested JSON object, is passed as its string form. With data
					// {ok:true,n:3}, the script receives (result, {ok: true, n: 3}).
					if(value instanceof Boolean) {
						v8Ret.add(key, pendingData.optBoolean(key, false));
					}
					else if(value instanceof Integer) {
						v8Ret.add(key, pendingData.optInt(key,0));
					}
					else if(value instanceof Double) {
						v8Ret.add(key, pendingData.optDouble(key,0));
					}
					else {
						v8Ret.add(key, pendingData.optString(key, ""));
					}
				}
				v8Args.push(v8Ret);
			}
			pendingCallback.call(pendingCallback, v8Args);
			// Clearing after the call makes each stored callback fire once; pendingResult is left
			// as is until the next set.
			pendingCallback = null;
			pendingData = null;
		}
	}
	
	public static void addAudioPlayer(AudioPlayer au) {
		// Duplicates are ignored, so a player is listed once however often it is added.
		if(audioPlayers.contains(au)==false) {
			audioPlayers.add(au);
		}
	}
	
	/**
	 * 重置JS相关的数据
	 */
	public static void reset() {
		setReadyCallback(null);
		setInterruptCallback(null);
		setPendingCallback(null, false, null);
		// Fonts still loading are disposed before their list is emptied, since clearing alone
		// would not dispose them; the display list is not touched.
		if(Engine.loadingFonts!=null) {
			for (int i = 0; i < loadingFonts.size(); i++) {
				BitmapFont font = loadingFonts.get(i);
				font.dispose();
			}
			Engine.loadingFonts.clear();
		}
		pendingTouches.clear();
		actionCallbackNodes.clear();
		nodesToDestroy.clear();
		requests.clear();
		timers.clear();
		removedTimers.clear();
		audioPlayers.clear();
		suspendCount=0;
	}

	/**
	 * 获取异常的堆栈字符串
	 */
	public static String stackTraceOf(Throwable error) {
		// Returns the printed trace, or an empty string if printing fails; both streams are closed
		// in finally, and close errors are only printed.
		String result="";
		ByteArrayOutputStream baos = null;
		PrintStream ps = null;
		try {
			baos = new ByteArrayOutputStream();
			ps=new PrintStream(baos);
			error.printStackTrace(ps);
			result = baos.toString();
		} catch (Throwable err) {
			error.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (Throwable e) {			
				e.printStackTrace();
			}
			try {
				if (ps != null) {
					ps.close();
				}
			} catch (Throwable e) {			
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public static byte[] allocBytes(int len) {
		byte[] rev=null;
		try {
			// Any allocation failure, such as too little memory or a negative length, is caught
			// and yields null, so callers must check for null.
			rev=new byte[len];
		} catch (Throwable err) {
			err.printStackTrace();
		}
		return rev;
	}
	
	
	public enum EffectType {
		NONE,BLUR,PAGE_FOLD,PAGE_CYLINDER,PAGE_CONE,PALPITATION,DRUG,SHAKE,MOSAIC,GLITCH,GRAY,SCALE,WAVE,TWIRL,LIQUID,HUE,ERASE,BLEND;
	}
	
	public enum BlendMode {
		BLEND_NORMAL,//正常模式
		BLEND_MULTIPLY,//正片叠底
		BLEND_SCREEN,//屏幕
		BLEND_LIGHTEN,//变亮
		BLEND_SUBTRACT,
		BLEND_COLOR,//颜色模式
		BLEND_SATURATION;//饱和度
	}
}
