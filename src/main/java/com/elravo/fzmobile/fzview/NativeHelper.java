/*
 * Lets native renderer code ask the Android side to load textures, cached resources and scripts,
 * and to send HTTP requests, with results sent back through the native callbacks declared below.
 * All state is static and shared across the worker threads started here. The FzView reference set
 * by setFzViewInstance supplies the context, the host URI and the controllers, and almost every
 * method does nothing without it. mScriptMap is filled by runScriptResource, used to fill "{key}"
 * placeholders in URLs, and pushed into the native environment by setScriptEnvironment. Downloads
 * are kept in an "fzcache" folder under hashed names, trimmed once per process run.
 */
package com.elravo.fzmobile.fzview;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.elravo.fzmobile.http.HttpListener;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestHeader;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.android.binary.Base64InputStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native helper class, contains java methods than can be called from native code
 */
public final class NativeHelper {

	/**
	 * Receives the outcome of loadResource; methods are called from worker threads, never the
	 * caller's thread, and fileUrl is always the URL as passed in, not the resolved one.
	 */
	private interface OnLoadCompletedListener {
		void onLoadSuccess (String fileUrl, String filePath);
		void onLoadError (String fileUrl);
	};
	
	/**
	 * Cleared by the first setFzViewInstance call with a non-null view, so removeOldCache runs at
	 * most once per process.
	 */
	private static boolean cleanCacheDirectory = true; // do once for an application run
	
	/**
	 * How many files left in cache directory after cleaning
	 */
	private static final int CACHE_MAX_FILES_COUNT = 15;
	
	/**
	 * Internal resource directory to store files with
	 */
	private static final String CACHE_FOLDER = "fzcache";
	
	/**
	 * Server assets path that return batch file
	 */
	private static final String FILE_BATCH_URI = "/static/batch";
	
	/**
	 * Global logger
	 */
	private static final Logger logger = Logger.getLogger("NativeHelper");

    /**
	 * Prefix that indicates base64 encoding in javascript
	 */
	private static final String BASE64_PREFIX = "/data";
	
	/**
	 * Prefix that indicates that resource should be loaded from assets folder
	 */
	private static final String ASSETS_PREFIX = "file";
	
	/**
	 * Field in json describe response that indicates required files
	 */
	private static final String REQUIRE_RESPONSE_FIELD = "require";

	/**
	 * Prepended to upper-cased mScriptMap keys to form native environment names in
	 * setScriptEnvironment.
	 */
	private static final String SCRIPT_VAR_PREFIX = "VAR_";
	
	/**
	 * FzView instance to get needed data
	 */
	private static FzView mFzViewSharedInstance = null;
    
    /**
     * Script variables from the last runScriptResource call; a null value marks a key that was
     * cleared but not yet reported to native code as null.
     */
    private static HashMap<String, Object> mScriptMap = new HashMap<String, Object>();

	/**
	 * Zero means no native renderer is available; runScriptResource, closeEvent and
	 * isNativeWindowActive then skip every native call.
	 */
	private static int rendererVersion = 0;

	/**
	 * On load complete handler
	 */
	private static OnLoadCompletedListener nativeLoadCompletedListener = new OnLoadCompletedListener() {
		public void onLoadSuccess(String fileUrl, String filePath) {
			// Success is reported to native code as 1 together with the local cache path.
			nativeResourceLoadedCallback(fileUrl, filePath, 1);
		}
		
		public void onLoadError(String fileUrl) {
			// Failure is reported as 0 with an empty path, since there is no local file.
			nativeResourceLoadedCallback(fileUrl, "", 0);
		}
	};
	
	/**
	 * Protected error code that fz should occur if no data could br fetched
	 */
	private static final int FZ_ERROR_CODE = 123;
	
	/**
	 * Closable event
	 */
	public static boolean closeEvent() {
		try {
			// The native call is made only when a renderer exists; any Exception it throws is
			// swallowed and treated as false.
			return rendererVersion > 0 && nativeCloseAll() > 0;
		} catch (Exception e) {
		}
		return false;
	}
	
	public static AssetManager getAssets() {
		Context context = getContext();
		// Null until setFzViewInstance has stored a view.
		return (context == null) ? null : context.getAssets();
	}

	/**
	 * Get cached file
	 * <p>
	 *     Try to use external app cache if available, if not
	 *     try to use internal app cache.
	 * <p>
	 * May return null if no storage is available
	 * @param key Encoded cache key
	 * @return Cached file instance
	 */
	private static File getCacheFile (String key) {
		String storageState = Environment.getExternalStorageState();
		Context context = getContext();
		if(context == null) return null;

        // Scripts and shaders (.lua, .vsh, .fsh) always go to the internal cache; other keys use
        // external cache only while external storage is mounted.
        File path = storageState.equals(Environment.MEDIA_MOUNTED) && !(key.endsWith(".lua") || key.endsWith(".vsh") || key.endsWith(".fsh")) ? context.getExternalCacheDir() : context.getCacheDir();

		File cacheDir = new File(path, CACHE_FOLDER);
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// The file name is the hex hash of the key, so two keys with equal hashCode share one
		// cache file.
		String cacheFileName = Integer.toHexString(key.hashCode());
		return new File(cacheDir, cacheFileName);
	}
	
	public static Context getContext() {
		return (mFzViewSharedInstance == null) ? null : mFzViewSharedInstance.getContext();
	}

	public static float getDisplayDensity() {
		Context context = getContext();
		// Falls back to a density of 1 when no view is set, so callers always get a usable scale.
		return (context == null) ? 1.f : context.getResources().getDisplayMetrics().density;
	}
	
	public static FzView getFzView() {
		return mFzViewSharedInstance;
	}
	
	/*
	 * Values for javascript callbacks indicates:
	 * 0 - current push is not allowed
	 * 1 - current push is allowed
	 */
	public static int getIsNotificationsAllowed() {
		FzView fzView = getFzView();
		// Returns 1 or 0 rather than a boolean so the native side gets a plain int; no view counts
		// as not allowed.
		return (fzView != null && fzView.getController().getNotificationsAllowed()) ? 1 : 0;
	}

	public static int getIsPushesAllowed() {
		FzView fzView = getFzView();
		return (fzView != null && fzView.getController().getPushesAllowed()) ? 1 : 0;
	}
	
	/**
	 * Trying to convert bitmap to pixel array
	 * @param bitmap Bitmap
	 * @return Pixels array
	 */
	private static int[] getPixels(Bitmap bitmap) {
		int[] pixels = null;
		if(bitmap != null)  {
    		try {
    			// Row-major ARGB ints with stride equal to width, so a 4x3 bitmap gives 12
    			// entries, one row after another.
    			pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    		} catch (OutOfMemoryError e) {
    			logger.log(java.util.logging.Level.SEVERE,"Out of Memory error on loading texture image", e);
    			// A bitmap too large to copy yields null instead of propagating the error.
    			pixels = null;
    		}    		
    	}
		return pixels;
	}
	
	public static int getRendererVersion() {
		return rendererVersion;
	}
	
	/**
	 * Check state of current view: true if native director is active
	 */
	static boolean isNativeWindowActive() {
		try {
			// Same guard as closeEvent: no renderer or a thrown Exception reads as inactive.
			return rendererVersion > 0 && nativeDirectorIsActive() > 0;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Load bitmap
	 * @param uri Texture url or base64
	 */
	public static void loadBitmap (final String uri) {
		// Base64 data is decoded on its own thread; every other URI goes through loadResource and
		// its cache.
		if (BASE64_PREFIX.equals(Uri.parse(uri).getScheme())) { // base64 file
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						String base64 = uri;
						// Fills "{key}" placeholders from mScriptMap; for a map holding id=42,
						// "{id}" becomes "42", while keys with null values leave their
						// placeholders untouched.
						for(String key: mScriptMap.keySet()) {
				    		if(mScriptMap.get(key) != null) {
				    			base64 = base64.replace("{" + key + "}", mScriptMap.get(key).toString());	
				    		}
				    	}
						// A leading "//" becomes "/" so the "/data:" header matched below lines
						// up.
						if(base64.startsWith("//")) base64 = base64.substring(1);
						// Removes the "/data:type/subtype;base64," header, leaving only the
						// encoded payload for the decoder.
						base64 = base64.replaceFirst("/data:(\\S+)/(\\S+);base64,", "");
						Base64InputStream in = new Base64InputStream(new ByteArrayInputStream(base64.getBytes()));
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			    		Bitmap bmp = BitmapFactory.decodeStream(in, null, options);
						// Native code is keyed by the original uri, so the failure paths below
						// must pass that same string with a null bitmap.
						nativeInitBitmapData(bmp, uri);
			    	} catch (OutOfMemoryError e) {
			    		logger.log(java.util.logging.Level.SEVERE,"Out of Memory error on loading texture from base64 " + uri, e);
						nativeInitBitmapData(null, uri);
			    	} catch (Exception e) {
			    		nativeInitBitmapData(null, uri);
			    	} 
				}
			}).start();
		} else { // usual url
			loadResource(uri, new OnLoadCompletedListener() {
				
				@Override
				public void onLoadSuccess(String fileUrl, String filePath) {
					try {
						BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			    		// decodeFile returns null for an undecodable file, which native code
			    		// receives just like a failed load.
			    		Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
						nativeInitBitmapData(bmp, fileUrl);
			    	} catch (OutOfMemoryError e) {
			    		logger.log(java.util.logging.Level.SEVERE,"Out of Memory error on loading texture image " + fileUrl, e);
						nativeInitBitmapData(null, fileUrl);
			    	}
				}
				
				@Override
				public void onLoadError(String fileUrl) {
					logger.log(java.util.logging.Level.SEVERE,"Error on loading texture " + fileUrl);
					nativeInitBitmapData(null, fileUrl);
				}
			});
		}
	}

	/**
	 * Load resource and inform native code after if loaded or errored
	 * @param url Url or asset file to load
	 */

	public static void loadResource (String url) {
		loadResource(url, nativeLoadCompletedListener);
	}
	
	/**
	 * Load resource and inform provided handler after if loaded or errored
	 * @param url Url or asset file to load
	 * @param listener Callback listener
	 */
	public static void loadResource (final String url, final OnLoadCompletedListener listener) {
		
		// check prefix
		String scheme = Uri.parse(url).getScheme();

		// local assets
		if (ASSETS_PREFIX.equals(scheme)) {
			final String fileName = Uri.parse(url).getPath().replaceFirst("^/", "");

			// parallel
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Asset cache files are keyed by the raw URL, without placeholder substitution
					// or host resolution.
					File cacheFile = getCacheFile(url);
					if(cacheFile != null) {
						// The asset is copied out only once; later calls reuse the readable cache
						// file.
						if(!cacheFile.exists() || !cacheFile.canRead()) {
							InputStream in = null;
							OutputStream out = null;
							try {
								in = getAssets().open(fileName);
								out = new FileOutputStream(cacheFile);
								IOUtils.copy(in, out);
								out.flush();
								in.close();
								out.close();
							} catch (IOException e) {
								logger.log(java.util.logging.Level.SEVERE,MessageFormat.format("LoadResource IoException {0} occured while loading: {1}", new Object[] { e.getMessage(), url }), e);
								e.printStackTrace();
								IOUtils.closeQuietly(in);
								IOUtils.closeQuietly(out);
								// A partly written copy is removed so the next call does not take
								// it for a complete cache entry.
								cacheFile.delete();
								listener.onLoadError(url);
								return;
							}
						}
						
						// Reached both after a fresh copy and when the cache already held the
						// asset.
						listener.onLoadSuccess(url, cacheFile.getAbsolutePath());	
					}					
				}
			}).start();
			
		} else { // remote network load
			String resolvedUrl = url;
			
			// replace placeholders
		    for(String key: mScriptMap.keySet()) {
	    		if(mScriptMap.get(key) != null) {
	    			resolvedUrl = resolvedUrl.replace("{" + key + "}", mScriptMap.get(key).toString());
	    		}
	    	}
		    
			// A leading "//" would resolve as a network-path reference naming another host;
			// cutting it to "/" keeps the path on the configured host.
			if(resolvedUrl.startsWith("//")) resolvedUrl = resolvedUrl.substring(1);

			// std start point
	    	FzView fzView = getFzView();
			if(fzView != null) {
				// Characters other than "/&?#=" are percent-encoded before resolving, so query
				// separators survive, and the resolved string is also the cache key.
				final String uri = fzView.getHost().resolve(Uri.encode(resolvedUrl, "/&?#=")).toString();
				final File cacheFile = getCacheFile(uri);
				// A readable cached copy skips the network entirely.
				if(cacheFile != null && cacheFile.exists() && cacheFile.canRead()) {
					// redirect to local, cached file
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Even a cache hit is reported on a new thread, so listeners are never
							// called back before loadResource returns.
							listener.onLoadSuccess(url, cacheFile.getAbsolutePath());
						}
					}).start();
				} else {
					// use http manager to load
					HttpManager.getInstance().executeHttpLoadInNewThread(uri, new HttpListener() {

						@Override
						public void onHttpError(HttpResponseData result) {
							// Transport failures only log and report an error; no cache file has
							// been touched yet.
							logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("LoadResource http error {0} occured while loading: {1}", new Object[] { result.result.toString(), uri }));
							listener.onLoadError(url);
						}

						@Override
						public void onHttpSuccess(HttpResponseData data) {
							// A completed request with a non-OK result is a failure; its body is
							// discarded rather than cached.
							if(data.result != HttpResultType.OK) {
								logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("Http error ({0}) occured while trying to load resource {1}", new Object[] { data.returnCode, uri }));
								try {
									data.responseData.getEntity().consumeContent(); // hands the connection back for the next load
								} catch (Exception e) {
								}
								listener.onLoadError(url);
								return;
							}
							
							InputStream in = null;
							OutputStream out = null;
							try {
								in = data.responseData.getEntity().getContent();
								if(cacheFile != null) {
									out = new FileOutputStream(cacheFile);
									IOUtils.copy(in, out);
									out.flush();
									in.close();
									out.close();
										
									// Only a fully copied response counts as success; every other
									// path falls through to onLoadError below.
									listener.onLoadSuccess(url, cacheFile.getAbsolutePath());
									return;
								}
							} catch (IllegalStateException e) {
								logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("LoadResource IllegalStateException {0} occured while loading: {1}", new Object[] { e.getMessage(), uri }), e);
								e.printStackTrace();
							} catch (IOException e) {
								logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("LoadResource IoException {0} occured while loading: {1}", new Object[] { e.getMessage(), uri }), e);
								e.printStackTrace();
								// A failed copy leaves a partial file, which is deleted so the
								// cache check in later calls does not accept it.
								if(cacheFile.exists()) {
									cacheFile.delete();
								}
							}
							IOUtils.closeQuietly(in);
							IOUtils.closeQuietly(out);
							
							listener.onLoadError(url);
						}
					});		
				}
			}			
		}
	}

	private native static int nativeCloseAll();
	private native static int  nativeDirectorIsActive();
	private native static int nativeRunScriptResource (String url);
	private native static void nativeHttpRequestCallback (int id, int code, String data);
	
	private native static void nativeInitBitmapData (Bitmap bitmap, String url);
	private native static void nativeResourceLoadedCallback (String url, String localFile, int success);

    private static native int nativeSetStringEnv(String key, String value);
    private static native int nativeSetFloatEnv(String key, float value);
    private static native int nativeSetBoolEnv(String key, boolean value);
    private static native int nativeSetIntEnv(String key, int value);
    private static native int nativeSetNullEnv(String key);

	/**
	 * Notification when an offer is hidden on the screen
	 */
	public static void notifyOfferDidHide() {
		FzView fzView = getFzView();
		if(fzView != null) fzView.getObservable().onOfferHide();
	}

	/**
	 * Notification when an offer is displayed on the screen
	 */
	public static void notifyOfferDidShow() {
		FzView fzView = getFzView();
		if(fzView != null) fzView.getObservable().onOfferShow();
	}

	private static void removeOldCache() {
		Context context = getContext();
		if(context == null) return;
		
		File[] cacheDirs = null;
		
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			cacheDirs = new File[] {
				context.getExternalCacheDir(),
				context.getCacheDir()	
			};			
		} else {
			cacheDirs = new File[] {
				context.getCacheDir()
			};		
		}
		
		for(File externalDir: cacheDirs) {
			File cacheDir = new File(externalDir, CACHE_FOLDER);
	        if (!cacheDir.exists() || !cacheDir.isDirectory()) {
	        	// cache folder not exists or not a folder
	        	continue;
	        }
	        
	        File[] cacheFiles = cacheDir.listFiles();	        	       
	        // Sorting only matters when there are more files than are kept; otherwise the loop
	        // below does nothing.
	        if(cacheFiles.length > CACHE_MAX_FILES_COUNT) {
	        	// newest files first
	        	Arrays.sort(cacheFiles, new Comparator<File>() {
	        		@Override
	        		public int compare(File lhs, File rhs) {
	        			long lhsM = lhs.lastModified();
	        			long rhsM = rhs.lastModified();
	        			// Newer files compare as smaller, so for times 300, 100, 200 the order
	        			// becomes 300, 200, 100.
	        			return (lhsM == rhsM) ? 0 : (lhsM < rhsM) ? 1 : -1;
	        		}
				});	            	        	
	        }
	        
	        // Everything past the first CACHE_MAX_FILES_COUNT entries is deleted, so each cache
	        // folder keeps its 15 newest files.
	        for(int i = CACHE_MAX_FILES_COUNT; i < cacheFiles.length; i++) {
	        	cacheFiles[i].delete();
	        }
		}
	}


	public static void runJsInInvisibleWebView(final String js) {
		final FzView fzView = getFzView();
		if(fzView != null) fzView.getControllerHidden().executeJs(js);
	}

	/**
	 * Run lua script
	 * @param scriptPath File path
	 * @param jsonData Additional information wrapped in json (e.q. variables)
	 */
	public static void runScriptResource (final String scriptPath, final String jsonData) {
		// Without a native renderer there is nothing to run the script, so nothing is loaded
		// either.
		if(rendererVersion == 0) return;

		// check dependencies and validity
        final ArrayList<String> files = new ArrayList<String>();
        final URI host;

        FzView fzView = getFzView();
        if(fzView == null) return;
		host = fzView.getHost();
        
        
        String lua = scriptPath;
        // Without a "modified" value the check below always finds the cache outdated, so the main
        // script is always fetched again.
        long compiledTime = Long.MAX_VALUE;
        
        // A script path containing braces is taken as JSON of the form {url, modified}, with
        // modified a timestamp in milliseconds.
        if(lua.contains("{") && lua.contains("}")) { // path + params
        	try {
				JSONObject newJsonData = new JSONObject(lua);
				lua = newJsonData.getString("url");
				if(newJsonData.has("modified")) {
					compiledTime = newJsonData.getLong("modified");
				}
			} catch (JSONException e) {
				logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("Json decode error {0} on runScriptResource", new Object[] { e.getMessage() }), e);
				return;
			}
        }
        
        File cacheFile = getCacheFile(host.resolve(lua).toString());
		// With modified 1000 and a cache file written at 2000, the script is not refetched; a
		// missing file reports lastModified 0 and is fetched.
		if(cacheFile == null || compiledTime > cacheFile.lastModified()) {
			files.add(lua);
			if(cacheFile != null && cacheFile.exists()) {
				// outdated version of compiled script file
				cacheFile.delete();
			}
		}
		
		// Values are set to null instead of removed, so setScriptEnvironment can still tell native
		// code that old variables are now null.
		for(String key: mScriptMap.keySet()) {
			mScriptMap.put(key, null);
		}
		
		// data import
		if(jsonData != null && !jsonData.equals("")) {
			try {
				JSONObject newJsonData = new JSONObject(jsonData);
				Iterator<?> keys = newJsonData.keys();
				while (keys.hasNext()) {
					Object key = keys.next();
					if(!(key instanceof String)) continue;

					if(REQUIRE_RESPONSE_FIELD.equals(key)) {
						JSONArray params = newJsonData.getJSONArray(REQUIRE_RESPONSE_FIELD);
						if(params.length() > 0) {
							for(int i = 0; i < params.length(); i++) {
								JSONObject jsonParam = params.getJSONObject(i);
								// {url: file.hash.lua, modified: long timestamp ("modified" param can be omitted)}
								if(jsonParam.has("url")) {
									String url = jsonParam.getString("url");
									File requiredCacheFile = getCacheFile(host.resolve(url).toString());
									// A required file is skipped only if cached and not older than
									// its "modified" value; without that value it is deleted and
									// fetched again.
									if(requiredCacheFile != null && requiredCacheFile.exists()) {
										if(jsonParam.has("modified") &&
											requiredCacheFile.lastModified() >= jsonParam.getLong("modified")) {
											// cached file is up to date
											continue;
										}
										// outdated version of cached file
										requiredCacheFile.delete();
									}	
									files.add(url);
								}
							}
						}
					} else { // usual argument
						// JSON null is stored as Java null, so such a key is later sent to native
						// code as a null variable.
						mScriptMap.put((String)key, newJsonData.isNull((String)key) ? null : newJsonData.get((String)key));
					}
				}										
			} catch (JSONException e) {
				logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("Json decode error {0} on runScriptResource", new Object[] { e.getMessage() }), e);
				return;
			}
		}
		
		// With nothing to download the script is tried at once on the calling thread; on failure
		// it falls through to the retry loop below.
		if(files.size() <= 0) {
			if(nativeRunScriptResource(lua) != 0) {
				return; // success				
			}
		}
		
		final String nativeUrl = lua;		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// resources load
				if(files.size() > 1) {
					// get & save batch & run
					HttpManager httpManager = HttpManager.getInstance();
					
					// url generation
					String batchFilesUrl =  host.resolve(FILE_BATCH_URI).toString() + "?";
					// Files are numbered from 1 in order, e.g. two files give
					// "<host>/static/batch?1=a.lua&2=b.lua".
					for(int i = 0; i < files.size(); i++) {
						if(i > 0) {
							batchFilesUrl += "&";
						}
						batchFilesUrl += Integer.toString(i + 1) + "=" + files.get(i);
					}
					
					File outputFile = null;
					FileOutputStream outputStream = null;
					
					try {
						// The whole response is read into memory before parsing.
						InputStream in = httpManager.executeHttpLoad(batchFilesUrl).responseData.getEntity().getContent();
						// the whole answer, as a line or a separator may be split between any two reads
						byte[] buffer = IOUtils.toByteArray(in);
						in.close();
						// first line of the response, separates the files
						byte[] bufferCheck = null;
						// matched separator bytes
						int indexOutputStream = 0;
						// The body is a separator line, then for each file a name line, its bytes
						// and the separator followed by one more byte.
						int length = buffer.length;

						if (length > 0) {
							int i = 0;
							while(i < length) {
								// The first line, without its newline, becomes the separator for
								// every file that follows.
								if(bufferCheck == null) { // separator
									while(i < length && buffer[i] != '\n') {
										i++;
									}
									bufferCheck = Arrays.copyOf(buffer, i);
									i++; // pass newline
								} else if(outputStream == null) { // header
									// The name line is resolved against the host, giving the same
									// cache key that the cache checks in runScriptResource use.
									int headerStart = i;
									while(i < length && buffer[i] != '\n') {
										i++;
									}
									// fileName
									String fileName = new String(Arrays.copyOfRange(buffer, headerStart, i));
									outputFile = getCacheFile(host.resolve(fileName).toString());
									// Parsing ends at the first file that cannot be written; files
									// already written stay in the cache.
									if(outputFile == null || (!outputFile.exists() && !outputFile.createNewFile()) || !outputFile.canWrite()) {
										// no writable file: stop loading
										break;
									}
									outputStream = new FileOutputStream(outputFile);
									i++; // pass newline
								} else if(i + indexOutputStream == length) { // end of buffer
									// the answer ends inside a separator match: those bytes are not written
									i += indexOutputStream;
								} else {
									// Bytes are written until one equals the separator's first
									// byte, which starts a possible match of length 1.
									if(indexOutputStream == 0) {
										// copying bytes until check
										while(i < length) {
											if(buffer[i] == bufferCheck[0]) {
												break;
											}
											outputStream.write(buffer[i]);
											i++;
										}
										
										if(i < length) {
											// checking a copy of buffer
											indexOutputStream++;
										}
										
									} else {
										// check
										while(i + indexOutputStream < length && indexOutputStream > 0 && indexOutputStream < bufferCheck.length) {
											// Each further matching byte extends the match; the
											// match is counted from offset i without moving i.
											if(buffer[i + indexOutputStream] == bufferCheck[indexOutputStream]) {
												indexOutputStream++;
											} else { // write bytes and begin
												// On a mismatch only the first byte of the partial
												// match is written and the scan restarts at the next
												// byte, so overlapping candidates are still found.
												outputStream.write(buffer[i]);
												i++;
												indexOutputStream = 0;
											}
										}
										// A full match ends the current file and returns the
										// parser to reading a name line.
										if(indexOutputStream == bufferCheck.length) {
											outputStream.close();
											outputStream = null;
											outputFile = null;
											// With separator "--X", i at its first byte skips
											// "--X" plus the following byte, e.g. its newline,
											// landing on the next name line.
											i += indexOutputStream + 1; // shift certain head & tail
											indexOutputStream = 0;
										}
									}
								}
							}
						}
						
						if(outputStream != null) outputStream.close();
					} catch (IOException e) {
						logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("LoadBatch IoException {0} occured while loading: {1}", new Object[] { e.getMessage(), batchFilesUrl }), e);
						IOUtils.closeQuietly(outputStream);
						if(outputFile != null && outputFile.exists()) {
							outputFile.delete();
						}
					}					
				} else if(files.size() == 1) {
					// file -> run
					HttpManager httpManager = HttpManager.getInstance();
					
					// A single file is fetched directly and saved under the same key that the
					// cache checks use.
					String fileUrl = host.resolve(files.get(0)).toString();
					File outputFile = getCacheFile(fileUrl);
					if(outputFile != null) {
						InputStream in = null;
						OutputStream out = null;
						try {
							HttpResponseData data = httpManager.executeHttpLoad(fileUrl);
							in = data.responseData.getEntity().getContent();
							// A non-OK result is turned into an IOException so the shared catch
							// block cleans up the output file.
							if(data.result != HttpResultType.OK) {
								throw new IOException("Http error " + data.returnCode);
							}
							
							out = new FileOutputStream(outputFile);
							IOUtils.copy(in, out);
							out.flush();
							in.close();
							out.close();						
						} catch (IOException e) {
							logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("LoadOne IoException {0} occured while loading: {1}", new Object[] { e.getMessage(), fileUrl }), e);
							IOUtils.closeQuietly(in);
							IOUtils.closeQuietly(out);
							if(outputFile.exists()) {
								outputFile.delete();
							}
						} 
					}
					
				}
				
				// resources loaded, run!
				for(int i = 5; i > 0; i--) {
					// Up to five attempts, at least the first immediately, succeeding as soon as
					// native code returns non-zero.
					if(nativeRunScriptResource(nativeUrl) != 0) {
						return; // success
					}
					// Sleeps 15 seconds between attempts but not after the last, so giving up
					// takes about a minute.
					if(i - 1 > 0) {
						try {
							Thread.sleep(15000);
						} catch (InterruptedException e) {
						}
					}
				}

				// All attempts failed, so the view's event controller receives FZ_ERROR_CODE.
				fzView.getControllerEvent().callbackShowEvent(FZ_ERROR_CODE);
					
			}
		}).start();
	}

	public static void sendCommandToInvisibleWebView(String js) {
		// Commands containing "setResource(" are dropped and never reach the hidden controller.
		if(js.contains("setResource(")) return;
		final FzView fzView = getFzView();
		if(fzView != null) fzView.getControllerHidden().command(js);
	}
	
	/**
	 * Send code to javascript command parser
	 * @param code Error code
	 */
	public static void sendErrorCodeToInvisibleWebView (int code) {
		FzView fzView = getFzView();
		// Does nothing when no view is set.
		if(fzView != null) fzView.getControllerEvent().callbackShowEvent(code);
	}
	
	/**
	 * Send http request
	 * @param url Url path
	 * @param requestType Request type (1-GET, otherwise POST)
	 * @param jsonHeaders Json object stringified
	 * @param body Http request body string
	 * @param requestId Request id to pass it to native callback
	 */
	public static void sendHttpRequest(String url, int requestType, String jsonHeaders, String body, final int requestId) {
		FzView fzView = getFzView();
		if(fzView == null) return;
		
		// Relative URLs are resolved against the view's host; absolute ones stay as given.
		url = fzView.getHost().resolve(url).toString();
		HttpManager httpManager = HttpManager.getInstance();	
		HttpRequestConfig requestConfig = null;
		// An empty string means no extra headers; a JSON parse failure leaves requestConfig null,
		// so the request still goes out without them.
		if(!jsonHeaders.equals("")) {
			try {
				JSONObject headers = new JSONObject(jsonHeaders);
				Iterator<?> keys = headers.keys();
				requestConfig = new HttpRequestConfig();
				while (keys.hasNext()) {
					String key = keys.next().toString();
					HttpRequestHeader header = new HttpRequestHeader(key, headers.optString(key));
					requestConfig.addHeader(header);
				}
				
			} catch (JSONException e) {
				logger.log(java.util.logging.Level.SEVERE, MessageFormat.format("SendHttpRequest JSONException {0} occured while parsing headers: {1}", new Object[] { e.getMessage(), jsonHeaders }));
			}						
		}
		
		HttpListener httpListener = new HttpListener() {
			
			@Override
			public void onHttpSuccess(HttpResponseData result) {
				if(HttpResultType.OK.equals(result.result)) {
					// Only an OK result passes its body; other results pass the return code with
					// an empty body.
					nativeHttpRequestCallback(requestId, result.returnCode, result.response);
				} else {
					nativeHttpRequestCallback(requestId, result.returnCode, "");
				}
			}
			
			@Override
			public void onHttpError(HttpResponseData result) {
				
				// Network and unexpected errors get codes 1001 and 1002, so native code can tell
				// them from real HTTP status codes.
				int code = result.returnCode;
				
				if(HttpResultType.NETWORK_ERROR.equals(result.result)) {
					code = 1001;
				} else if (HttpResultType.UNEXPECTED_ERROR.equals(result.result)) {
					code = 1002;
				}
				
				nativeHttpRequestCallback(requestId, code, "");
			}
		};
		
		// 1 is GET
		if(requestType == 1) {
			// Any requestType other than 1 is sent as POST below.
			httpManager.executeHttpGetInNewThread(url, httpListener, null, requestConfig);
		} else { // POST
			// The body is encoded with the platform's default charset.
			httpManager.executeHttpPostInNewThread(url, httpListener, body.getBytes(), requestConfig);
		}
		
	}

	/**
	 * FzView static reference setter
	 * @param view Api view instance
	 */
	static void setFzViewInstance(FzView view) {
		mFzViewSharedInstance = view;
		
		// Cache cleanup starts only for a non-null view, since it needs a context, and runs on its
		// own thread.
		if(mFzViewSharedInstance != null && cleanCacheDirectory) {
			cleanCacheDirectory = false; // do once

			// remove old cached files which are useless at this moment
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					removeOldCache();		
				}
			}).start();
		}
	}
	
	public static void setRendererVersion(int version) {
		rendererVersion = version;
	}

	/**
	 * Set script environment
	 */
	public static void setScriptEnvironment(){
		ArrayList<String> keysToRemove = new ArrayList<String>();
		for(String key: mScriptMap.keySet()){
			Object value = mScriptMap.get(key);
			// Keys become upper case under the default locale with the prefix, so "level" becomes
			// "VAR_LEVEL".
			String envKey = SCRIPT_VAR_PREFIX + key.toUpperCase(Locale.getDefault());
			if (value == null){
				nativeSetNullEnv(envKey);
				// remove elements with null values
				keysToRemove.add(key);
			} else if (value instanceof String){
				nativeSetStringEnv(envKey, value.toString());
			} else if (value instanceof Double){
				// Doubles are narrowed to float; values of types not listed here produce no native
				// call.
				nativeSetFloatEnv(envKey, ((Double) value).floatValue());
			} else if (value instanceof Float){
				nativeSetFloatEnv(envKey, (Float) value);
			} else if (value instanceof Boolean){
				nativeSetBoolEnv(envKey, (Boolean) value);
			} else if (value instanceof Integer){
				nativeSetIntEnv(envKey, (Integer) value);
			}
		}

		// Keys are collected and removed after the loop because the map cannot be changed while
		// its key set is being iterated.
		for(String for_remove:keysToRemove){
			mScriptMap.remove(for_remove);
		}

	}

}
