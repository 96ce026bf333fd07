// Stand-in for the game's native engine under Robolectric: a shadow of NativeHelper whose
// native methods record what the Java side hands to the engine, for a run or test to read.
// Registered through robolectric.properties (shadows=com.elravo.fzmobile.fzview.ShadowNativeHelper).
package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeHelper.class)
public class ShadowNativeHelper {

	public static final class BitmapData {
		public final Bitmap bitmap;
		public final String url;

		BitmapData(Bitmap bitmap, String url) {
			this.bitmap = bitmap;
			this.url = url;
		}
	}

	public static final class ResourceLoaded {
		public final String url;
		public final String localFile;
		/** As handed over: 1 loaded, 0 failed. */
		public final int success;

		ResourceLoaded(String url, String localFile, int success) {
			this.url = url;
			this.localFile = localFile;
			this.success = success;
		}
	}

	public static final class HttpCallback {
		public final int id;
		public final int code;
		public final String data;

		HttpCallback(int id, int code, String data) {
			this.id = id;
			this.code = code;
			this.data = data;
		}
	}

	/** What nativeRunScriptResource, nativeCloseAll and nativeDirectorIsActive return. */
	public static volatile int runScriptResult = 1;
	public static volatile int closeAllResult = 0;
	public static volatile int directorIsActiveResult = 0;

	/**
	 * These are synchronized wrappers, so code that iterates over one must hold that list's own
	 * lock while it does, as Collections.synchronizedList requires.
	 */
	public static final List<BitmapData> bitmaps = Collections.synchronizedList(new ArrayList<BitmapData>());
	public static final List<ResourceLoaded> resourcesLoaded = Collections.synchronizedList(new ArrayList<ResourceLoaded>());
	public static final List<HttpCallback> httpCallbacks = Collections.synchronizedList(new ArrayList<HttpCallback>());
	/** Urls handed to nativeRunScriptResource, one entry per call. */
	public static final List<String> scriptsRun = Collections.synchronizedList(new ArrayList<String>());
	public static final Map<String, String> stringEnv = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	public static final Map<String, Float> floatEnv = Collections.synchronizedMap(new LinkedHashMap<String, Float>());
	public static final Map<String, Boolean> boolEnv = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>());
	public static final Map<String, Integer> intEnv = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	/** Keys handed to nativeSetNullEnv, one entry per call. */
	public static final List<String> nullEnv = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Every field is static, so recorded calls and chosen results carry over between tests in one
	 * JVM until this runs; it puts the three results back to 1, 0 and 0.
	 */
	public static void reset() {
		runScriptResult = 1;
		closeAllResult = 0;
		directorIsActiveResult = 0;
		bitmaps.clear();
		resourcesLoaded.clear();
		httpCallbacks.clear();
		scriptsRun.clear();
		stringEnv.clear();
		floatEnv.clear();
		boolEnv.clear();
		intEnv.clear();
		nullEnv.clear();
	}

	@Implementation
	protected static int nativeCloseAll() {
		return closeAllResult;
	}

	@Implementation
	protected static int nativeDirectorIsActive() {
		return directorIsActiveResult;
	}

	@Implementation
	protected static int nativeRunScriptResource(String url) {
		scriptsRun.add(url);
		return runScriptResult;
	}

	@Implementation
	protected static void nativeHttpRequestCallback(int id, int code, String data) {
		httpCallbacks.add(new HttpCallback(id, code, data));
	}

	@Implementation
	protected static void nativeInitBitmapData(Bitmap bitmap, String url) {
		bitmaps.add(new BitmapData(bitmap, url));
	}

	@Implementation
	protected static void nativeResourceLoadedCallback(String url, String localFile, int success) {
		resourcesLoaded.add(new ResourceLoaded(url, localFile, success));
	}

	/**
	 * Answers 1 whatever the key or value; a repeated key keeps only its last value, while nullEnv
	 * keeps one entry for every call.
	 */
	@Implementation
	protected static int nativeSetStringEnv(String key, String value) {
		stringEnv.put(key, value);
		return 1;
	}

	@Implementation
	protected static int nativeSetFloatEnv(String key, float value) {
		floatEnv.put(key, value);
		return 1;
	}

	@Implementation
	protected static int nativeSetBoolEnv(String key, boolean value) {
		boolEnv.put(key, value);
		return 1;
	}

	@Implementation
	protected static int nativeSetIntEnv(String key, int value) {
		intEnv.put(key, value);
		return 1;
	}

	@Implementation
	protected static int nativeSetNullEnv(String key) {
		nullEnv.add(key);
		return 1;
	}
}
