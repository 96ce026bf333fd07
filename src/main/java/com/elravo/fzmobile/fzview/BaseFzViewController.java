/*
 * Connects JavaScript running in the app's web views to native Android features. Scripts either
 * call the @JavascriptInterface methods directly or send a JSON string {method, params} to
 * command, which parses it and dispatches by exact method name to a private handler; names it does
 * not know go to the observable's didReceiveUnknownJSMessage. Handlers read their arguments by
 * position from the params array. Many reply by building a statement such as ";cb(result);" and
 * passing it to executeJs, which runs it on the UI thread in this controller's web view. Other
 * handlers hand work to sibling controllers reached through getFzView(), to IoHelper property
 * storage, or to activities and services started through the context.
 */
package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.LocalizedStrings;
import com.elravo.fzmobile.Templates;
import com.elravo.fzmobile.common.PlayerInfo;
import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the command handlers that JavaScript reaches; replies from an instance go to the web view
 * returned by its getWebView, while cross-view commands go through the main or hidden controllers.
 */
abstract class BaseFzViewController extends FzViewController
{
	/**
	 * Each constant is a "method" value a script may send; command(String, JSONArray) compares
	 * against it exactly and is case-sensitive.
	 */
	public static final String COMMAND_EXECUTE_JS_IN_HIDDEN_WV = "executeJSInInvisibleWebView";	
	public static final String COMMAND_EXECUTE_JS_IN_MAIN_WV = "executeJSInMainWebView";
	public static final String COMMAND_CAN_OPEN_URL = "canOpenURL";
	public static final String COMMAND_CAN_RUN_NATIVE_SCRIPT = "canRunNativeScript";
	public static final String COMMAND_RUN_NATIVE_SCRIPT = "runNativeScript";
	public static final String COMMAND_GET_PLAYER_INFO = "getPlayerInfo";
	public static final String COMMAND_SHOW_NOTIFICATION_DATA = "showNotificationData";
	public static final String COMMAND_IS_PUSHES_ALLOWED = "isPushesAllowed";
	public static final String COMMAND_IS_NOTIFICATIONS_ALLOWED = "isNotificationsAllowed";
	public static final String COMMAND_SHARE_DATA = "shareData";
	public static final String COMMAND_GET_OPERATOR_NAME = "getMobileOperator";
	public static final String COMMAND_LOAD_EVENT = "loadEvent";
	public static final String COMMAND_RECEIVE_NEWS_UPDATE = "onNewsCountChange";
	public static final String COMMAND_GET_GL_RENDER_VERSION = "getRendererVersion";
	public static final String COMMAND_PERSISTENT_STORAGE_GET = "persistentStorageGet";
	public static final String COMMAND_SUPPORT_EXTRA_GET = "supportExtraGet";
	/**
	 * Keys of the JSON object that command(String) expects, e.g.
	 * {"method":"getPlayerInfo","params":["cb"]}.
	 */
	public static final String COMMAND_METHOD_NAME = "method";
	public static final String COMMAND_PARAMS = "params";

	/**
	 * Matches lowercase alphanumerics, a dot, any number of further dotted lowercase segments,
	 * then a final segment of any case; with find() any string holding a dot matches somewhere,
	 * and "abc" without a dot does not.
	 */
	private static final String JAVA_PATH_PATTERN_STR = "([a-z0-9]*)\\.([a-z0-9]*\\.)*([a-zA-Z0-9]*)";
	/**
	 * Base name of the file written to app-private storage for a shared image; an extension is
	 * appended per share, so each share overwrites the previous one of the same type.
	 */
	static final String SHARE_DATA_TEMP_FILE = "SharedImage";
	// java package name has the same structure of bundle id
	private static final Pattern pathPattern = Pattern.compile(JAVA_PATH_PATTERN_STR);

	private final Logger logger = Logger.getLogger("BaseFzViewController");

	/**
	 * Every handler below reaches the view, its sibling controllers and the context through the
	 * FzView passed here.
	 */
	public BaseFzViewController(final FzView fzView)
	{
		super(fzView);
	}
	
	//Checks device for available apps
	//@Params launchUrls - list of apps bundle names that you want to find
	//@Params callback - javascript function invoked with the result
	private void canOpenUrl(final JSONArray javascriptData)
	{
		try
		{
			String callback;
			// params[0] is the array of package names to test and params[1] is the callback name;
			// a missing entry throws JSONException, which is logged, and no reply is sent.
			JSONArray launchUrls = javascriptData.getJSONArray(0);
			
			// The leading semicolon ends any statement left open in the page before the callback
			// call.
			String appFoundStr = ";{0}({1});";
			JSONObject installedUrls = new JSONObject();
			
			for (int i = 0; i < launchUrls.length(); ++i)
			{
				String appLaunchUrl = launchUrls.getString(i);
				Matcher pathMatcher = pathPattern.matcher(appLaunchUrl);
				// Only entries that match the dotted pattern are compared with installed apps; any
				// other entry is reported as false.
				if (pathMatcher.find())
				{
					final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			        
					// Lists every activity that shows in the launcher; the list is fetched again
					// for each entry.
					List<ResolveInfo> pkgAppsList = getContext().getPackageManager().queryIntentActivities(mainIntent, 0);
			        
			        // Starts at false and becomes true on an exact match with a launcher
			        // activity's package name.
			        installedUrls.put(appLaunchUrl, false);
			        for(ResolveInfo aApp : pkgAppsList)
			        {
			            if (aApp.activityInfo.packageName.equals(appLaunchUrl))
			            {
			            	installedUrls.put(appLaunchUrl, true);
			            }
			        }
				}
		        else
		        {
		        	installedUrls.put(appLaunchUrl, false);
		        }
			}
			
			callback = javascriptData.getString(1);
			// JSONObject.toString writes "/" as "\/"; the replace undoes that. Example:
			// ["com.a.B","x"] with callback "cb" gives ";cb({"com.a.B":true,"x":false});" when
			// com.a.B has a launcher activity.
			executeJs(MessageFormat.format(appFoundStr, callback, installedUrls.toString().replace("\\/", "/")));
		}
		catch (JSONException ex)
		{
			logger.log(Level.SEVERE, "BaseFzViewController.canOpenUrl unexpected json exception", ex);
		}		
	}
	
	//Reports whether a GL renderer is available for native scripts
	private void canRunNativeScript(final JSONArray javascriptData)
	{
		try
		{
			// params[0] is the callback; a renderer version above zero is reported as true, zero
			// or less as false.
			String callback = javascriptData.getString(0);
			boolean hasGl = NativeHelper.getRendererVersion() > 0;
			executeJs(";" + callback + "(" + Boolean.valueOf(hasGl).toString() + ");");
		}
		catch (JSONException ex)
		{
			logger.log(Level.SEVERE, "BaseFzViewController.canRunNativeScript unexpected json exception", ex);
		}		
	}

	private void executeJSInMainWebView(final JSONArray javascriptData)
	{
		// params[0] is JavaScript source that runs as is in the main controller's web view, not in
		// this one.
		executeJsInWebView(javascriptData, getFzView().getControllerMain());
	}

	private void executeJsInHiddedWebview(final JSONArray javascriptData)
	{
		// Same as executeJSInMainWebView, but the source runs in the hidden controller's web view.
		executeJsInWebView(javascriptData, getFzView().getControllerHidden());
	}

	//Return current gl version to javascript handler
	private void getGlRendererVersion(final JSONArray javascriptData)
	{
		// An empty params array or an empty callback sends no reply; the version is passed as a
		// bare integer.
		if (javascriptData.length() > 0)
		{
			String callback = javascriptData.optString(0);
			int glVersion = NativeHelper.getRendererVersion();
			if (callback != null && !callback.equals(""))
			{
				executeJs(";" + callback + "(" + glVersion + ");");
			}
		}
	}
	
	private void getOperatorName(final JSONArray javascriptData)
	{
		try
		{
			String callback;
			// String.valueOf turns a null operator name into "null", and single quotes are escaped
			// because the value is put inside a single-quoted JS string literal.
			String operatorName = String.valueOf(SystemHelper.getMobileOperatorName(getContext())).replace("'", "\\'");
			
			callback = javascriptData.getString(0);
			executeJs(";" + callback + "('" + operatorName + "');");
		}
		catch (JSONException e)
		{
			logger.log(Level.SEVERE, "BaseFzViewController.getOperatorName unexpected json exception", e);
		}
	}

	//Should return current game player info to function in javascriptData
	private void getPlayerInfo(final JSONArray javascriptData)
	{
		if (javascriptData.length() > 0)
		{
			String callback = javascriptData.optString(0);
			PlayerInfo pInfo = getFzView().getObservable().getPlayerInfo();
			// The player info's toString text is put in as the callback argument unchanged; with
			// no player the callback gets JS null.
			executeJs(MessageFormat.format(";{0}({1});", callback, (pInfo != null ? pInfo.toString() : "null")));
		}
	}
	
	//Should return if notifications are allowed in game settings to function in javascriptData
	private void isNotificationsAllowed(final JSONArray javascriptData)
	{
		if (javascriptData.length() > 0)
		{
			String callback = javascriptData.optString(0);
			final FzView fzView = getFzView();
			// Stays false when there is no view, and no reply is sent when the callback is empty.
			boolean allowed = false;
			if (fzView != null)
			{	
				allowed = fzView.getController().getNotificationsAllowed();
			}
			if (callback != null && callback.length() > 0)
			{
				executeJs(";" + callback + "(" + Boolean.toString(allowed) + ");");
			}
		}
	}
	
	//Should return if pushes are allowed in game settings to function in javascriptData
	private void isPushesAllowed(final JSONArray javascriptData)
	{
		if (javascriptData.length() > 0)
		{
			String callback = javascriptData.optString(0);
			final FzView fzView = getFzView();
			// Same flow as isNotificationsAllowed, reading the pushes flag instead.
			boolean allowed = false;
			if (fzView != null)
			{	
				allowed = fzView.getController().getPushesAllowed();
			}
			if (callback != null && callback.length() > 0)
			{
				executeJs(";" + callback + "(" + Boolean.toString(allowed) + ");");
			}
		}
	}
	
	private void loadEvent(final JSONArray javascriptData)
	{
		try
		{
			// params are [gameId, eventId]; gameId is resolved against the view's host URI, so a
			// host path "/app/" with "g1" gives "/app/g1". Any failure, JSON or URI, is logged and
			// no event is shown.
			String gameId = javascriptData.getString(0);
			String eventId = javascriptData.getString(1);
			final URI overrideUri = getFzView().getHost().resolve(gameId);
			getFzView().getControllerEvent().showEvent(overrideUri.toString(), eventId);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "BaseFzViewController.loadEvent unexpected exception", ex);
		}
	}
	
	//Returns latest value of key to javascript global storage 
	private void persistentStorageGet(final JSONArray javascriptData)
	{
		try
		{
			// params[0] is the key; params[1] is either the callback or an optional "true"/"false"
			// flag.
			final String key = javascriptData.getString(0);
			final String allowBackupStr = javascriptData.length() > 1 ? javascriptData.getString(1) : null;
			final boolean allowBackup = "true".equals(allowBackupStr);
			// Only the exact string "true" reads from the getProperty2 store, which
			// persistentStorageSecureSet writes; anything else reads the getProperty store written
			// by persistentStorageSet. A missing key yields the literal text "null". Example:
			// ["k","cb"] reads the plain store and calls cb; ["k","true","cb"] reads the second
			// store and calls params[2].
			final String value = (allowBackup
					? IoHelper.getProperty2(getFzView().getContext(), key, "null")
					: IoHelper.getProperty(getFzView().getContext(), key, "null"))
					.replace("'", "\\'");
			// the callback follows the allowBackup flag when one is given: [key, callback] or [key, allowBackup, callback]
			executeJs(";" + javascriptData.getString(allowBackup || "false".equals(allowBackupStr) ? 2 : 1) + "('" + value + "');");
		}
		catch (JSONException ex)
		{			
			logger.log(Level.SEVERE, "BaseFzViewController.persistentStorageGet unexpected json exception", ex);
		}
	}
	
	// Lets the event controller run the specified native script.
	// @Params javascriptData[0] - script name
	// @Params javascriptData[1] - event data (optional)
	// @Params javascriptData[2] - preloaded versions data (optional)
	private void runNativeScript(final JSONArray javascriptData)
	{
		if (javascriptData.length() > 0)
		{
			// Optional values that are absent are passed as null rather than as the empty string
			// optString would return.
			final String scriptName = javascriptData.optString(0);
			final String eventData = javascriptData.length() > 1 		? javascriptData.optString(1) : null;
			final String preloadedVersionsData = javascriptData.length() > 2 ? javascriptData.optString(2) : null;
			getFzView().getControllerEvent().showNativeEvent(scriptName, eventData, preloadedVersionsData);
		}
	}

	private void shareData(final JSONArray javascriptData)
	{
		if (javascriptData.length() > 0)
		{
			// params are [text, image, callback], and only text is required; the text is always
			// added to the send intent.
			String text = javascriptData.optString(0);
			String image = null;

			if (javascriptData.length() > 1)
			{
				image = javascriptData.optString(1);
			}

			Intent i = new Intent(Intent.ACTION_SEND);
			i.putExtra(Intent.EXTRA_TEXT, text);
			
			String callback = null;

			if (javascriptData.length() > 2)
			{
				callback = javascriptData.optString(2);
			}

			//share image if exists
			if (image != null && image.length() != 0)
			{
				final Uri imageUri = Uri.parse(image);
				
				// Copied to a final local so the anonymous task can read it.
				final String callbackJS = callback;

				//Download or decode the image off the UI thread
				new AsyncTask<Intent, Void, Intent>()
				{
					@Override
					protected Intent doInBackground(Intent... params)
					{
						Uri shareImageUri = null;
						String shareImageFileName = null;
						Intent i = params[0];
						
						//If file is from web try to download it
						if (imageUri.getScheme() != null && ((imageUri.getScheme().startsWith("http")) || (imageUri.getScheme().startsWith("ftp"))))
						{
							InputStream in = null;
							FileOutputStream shareImage = null;
							shareImageFileName = SHARE_DATA_TEMP_FILE;
							
							try
							{
								// The extension comes from the URL, so ".../pic.png" is stored as
								// "SharedImage.png".
								shareImageFileName = SHARE_DATA_TEMP_FILE + "." + MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
								
								in = new URL(imageUri.toString()).openStream();
								shareImage = getContext().openFileOutput(shareImageFileName, Context.MODE_PRIVATE);
								IOUtils.copy(in, shareImage);
								in.close();
								shareImage.close();
								
								// Turns the private file into a URI through SharedImageProvider so
								// the receiving app can read it.
								shareImageUri = SharedImageProvider.getUri(getContext(), shareImageFileName);
							}
							catch (FileNotFoundException e)
							{
								logger.log(Level.SEVERE, "File not found " + shareImageFileName);
								e.printStackTrace();
							}
							catch (MalformedURLException e)
							{
								logger.log(Level.SEVERE, "Bad url format " + String.valueOf(imageUri));
								e.printStackTrace();
							}
							catch (IOException e)
							{
								logger.log(Level.SEVERE, "I/O Error on get data from url " + String.valueOf(imageUri));
								e.printStackTrace();
							}
							catch (Exception e)
							{
								logger.log(Level.SEVERE, "Some error on get data from url " + String.valueOf(imageUri));
								e.printStackTrace();
							}
							finally
							{
								// Closes the streams on the failure paths, where the explicit
								// close calls above were skipped.
								IOUtils.closeQuietly(in);
								IOUtils.closeQuietly(shareImage);
							}
						}
						// if inline base64 data
						else if ("data".equals(imageUri.getScheme()))
						{
							shareImageFileName = SHARE_DATA_TEMP_FILE;

							try
							{
								String imageDataUri = imageUri.toString();
								// Turns "data:image/png;base64,AAAA" into "image/png#%#%#%AAAA"
								// and splits it into the MIME type and the payload. A data URI
								// that does not fit the pattern leaves no separator, so index 1
								// throws; the generic catch logs it and only text is shared.
								String[] fileMimeTypeAndExt = imageDataUri.replaceFirst("data:(\\S+)/(\\S+);base64,", "$1/$2#%#%#%").split("#%#%#%");
								shareImageFileName += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(fileMimeTypeAndExt[0]);
								byte[] imageDataBytes = Base64.decode(fileMimeTypeAndExt[1], Base64.DEFAULT);

								InputStream in = new ByteArrayInputStream(imageDataBytes);
								final FileOutputStream shareImage = getContext().openFileOutput(shareImageFileName, Context.MODE_PRIVATE);
								IOUtils.copy(in, shareImage);
								in.close();
								shareImage.close();

								shareImageUri = SharedImageProvider.getUri(getContext(), shareImageFileName);
							}
							catch (FileNotFoundException e)
							{
								logger.log(Level.SEVERE, "File not found " + shareImageFileName);
								e.printStackTrace();
							}
							catch (Exception e)
							{
								logger.log(Level.SEVERE, "Some error on get data from base64string " + String.valueOf(imageUri));
								e.printStackTrace();
							}
						}
						
						// The stream, the read grant and the image type are added only when a file
						// was written; otherwise the intent still carries the text.
						if (shareImageUri != null)
						{
							i.putExtra(Intent.EXTRA_STREAM, shareImageUri);
							i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							i.setType("image/*");
						}
						return i;
					}

					@Override
					protected void onPostExecute(Intent result)
					{
						//notify share success to js callback
						if (callbackJS != null && callbackJS.length() > 0)
						{
							// The callback string runs as JavaScript source in the hidden web
							// view, before the chooser opens and whether or not the image step
							// succeeded.
							getFzView().getControllerHidden().executeJs(callbackJS);
						}
						
						//show share dialog
						getContext().startActivity(Intent.createChooser(result, LocalizedStrings.get(LocalizedStrings.FUNZAY_SHARE_TITLE)));
					}
				}.execute(i);
			}
			else
			{
				//show share dialog
				i.setType("text/plain");
				// Text-only share; the chooser title comes from LocalizedStrings.
				getContext().startActivity(Intent.createChooser(i, LocalizedStrings.get(LocalizedStrings.FUNZAY_SHARE_TITLE)));
			}
		}
	}
	
	//SHow data as push notification form JSON input 
	private void showNotificationData(final JSONArray javascriptData)
	{
		if (javascriptData.length() > 0)
		{
			// The raw params[0] string is queued unparsed; the notification controller interprets
			// it.
			String data = javascriptData.optString(0);
			getFzView().getControllerNotification().addNotificationDataToQueue(data);
		}
	}
	
	//Returns latest value of supportExtra to javascript global storage 
	private void supportExtraGet(final JSONArray javascriptData)
	{
		try
		{
			// Reads the fixed key "supportExtra" from the same store getProperty uses; params[0]
			// is the callback, and quotes are escaped as in persistentStorageGet.
			final String key = "supportExtra";
			final String value = IoHelper.getProperty(getFzView().getContext(), key, "null").replace("'", "\\'");
			executeJs(";" + javascriptData.getString(0) + "('" + value + "');");
		}
		catch (JSONException ex)
		{			
			logger.log(Level.SEVERE, "BaseFzViewController.supportExtraGet unexpected json exception", ex);
		}
	}
	
	private void updateUnreadedNews(final JSONArray javascriptData)
	{
		if (javascriptData.length() > 0)
		{
			// optInt gives 0 for a value that is missing or not a number, and negatives are
			// clamped to 0; the count is stored under "news_number" before observers are told.
			int newsCount = Math.max(0, javascriptData.optInt(0));
			IoHelper.setProperty(getContext(), "news_number", Integer.toString(newsCount));
			
			getFzView().getObservable().onNewsUpdate(newsCount);
		}
	}

	// ******************************************** INTERNAL COMMANDS *******************************************************\\
	
	@JavascriptInterface
	public void changeDevelopmentServer(final String server)
	{
		// All steps run on the UI thread because they close the view and send a key event to it.
		getFzView().runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						// The service and its consumer key and secret move to another server only in a debuggable build.
						if ((getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
						{
							logger.log(Level.SEVERE, "Development server can be changed only in a debuggable build");
							return;
						}
						Settings settings;
						try
						{
							// Reads the saved Settings object; a missing or unreadable file logs
							// and aborts with nothing changed.
							settings = (Settings) IoHelper.loadObject(getContext(), "ServiceSettings");
						}
						catch (FileNotFoundException e)
						{
							logger.log(Level.SEVERE, "Could not find service setting when the file should exist", e);
							return;
						}
						catch (Exception e)
						{
							logger.log(Level.SEVERE, "Unexpected exception while loading service settings", e);
							return;
						}
						if (settings != null)
						{
							// Builds new settings that keep the consumer key, secret, game
							// version, player level and GCM flag but replace the server.
							settings = new Settings(settings.getGameValuesProvider().getConsumerKey(), 
									settings.getGameValuesProvider().getConsumerSecret(), 
									server,
									settings.getGameValuesProvider().getGameVersion(),
									settings.getGameValuesProvider().getPlayerLevel(),
									settings.getGameValuesProvider().isGcmEnabled());
							// The view is closed and a back key is sent before the service is
							// started with the new settings under "KEY_SETTINGS".
							closeFunzay();
							getFzView().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
							Intent fzServiceIntent = new Intent(getContext(), FzService.class);
							fzServiceIntent.putExtra("KEY_SETTINGS", settings);
							getContext().startService(fzServiceIntent);
						}
						else
						{
							logger.log(Level.SEVERE, "Couldn't find local copy of service settings");
						}
					}
				});
	}

	//Should close funzai window
	@JavascriptInterface
	public void closeFunzay()
	{
		// Runs on the UI thread; onHide is reported only when the main web view was visible at the
		// time, and runtime errors are logged instead of thrown into the bridge.
		getFzView().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					final JSWebView webView = getFzView().getWebViewMain();

					if (webView.getVisibility() == View.VISIBLE)
					{
						getFzView().getControllerMain().hideFunzai();
						logger.log(Level.FINE, "closeFunzay");
						getFzView().getObservable().onHide();
					}
				}
				catch (RuntimeException ex)
				{
					logger.log(Level.SEVERE, "Some error at BaseFzViewController.closeFunzay", ex);
				}
			}
		});
	}
	
	@JavascriptInterface
	public void command(final String commandJson)
	{
		try
		{
			// A missing "method" or "params" key, or a params value that is not an array, throws
			// JSONException; it is logged with the raw input and nothing is dispatched.
			JSONObject commandObject = new JSONObject(commandJson);
			final String method = commandObject.getString(COMMAND_METHOD_NAME);
			final JSONArray params = commandObject.getJSONArray(COMMAND_PARAMS);
			if (method != null)
			{
				command(method, params);
			}
		}
		catch (JSONException ex)
		{
			logger.log(Level.SEVERE, "Invalid command: " + commandJson, ex);
		}
	}

	//Dispatches a javascript command to its handler
	protected void command(final String javascriptMethod, final JSONArray javascriptData)
	{
		// Names are tested in order and the first equal one wins; javascriptMethod must not be
		// null. Branches that need arguments do nothing when params are too short.
		logger.log(Level.FINE, "command: calling method " + javascriptMethod);
		
		if (javascriptMethod.equals(COMMAND_PERSISTENT_STORAGE_GET))
		{
			persistentStorageGet(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_SUPPORT_EXTRA_GET))
		{
			supportExtraGet(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_EXECUTE_JS_IN_HIDDEN_WV))
		{			
			executeJsInHiddedWebview(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_EXECUTE_JS_IN_MAIN_WV))
		{
			executeJSInMainWebView(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_CAN_OPEN_URL))
		{
			canOpenUrl(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_LOAD_EVENT))
		{
			loadEvent(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_CAN_RUN_NATIVE_SCRIPT))
		{
			canRunNativeScript(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_GET_GL_RENDER_VERSION))
		{
			getGlRendererVersion(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_RUN_NATIVE_SCRIPT))
		{
			runNativeScript(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_GET_PLAYER_INFO))
		{
			getPlayerInfo(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_SHOW_NOTIFICATION_DATA))
		{
			showNotificationData(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_IS_PUSHES_ALLOWED))
		{
			isPushesAllowed(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_IS_NOTIFICATIONS_ALLOWED))
		{
			isNotificationsAllowed(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_SHARE_DATA))
		{
			shareData(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_GET_OPERATOR_NAME))
		{
			getOperatorName(javascriptData);
		}
		else if (javascriptMethod.equals(COMMAND_RECEIVE_NEWS_UPDATE))
		{
			updateUnreadedNews(javascriptData);
		}
		else if ("closeFunzay".equals(javascriptMethod))
		{
			closeFunzay();
		}
		else if ("getUserData".equals(javascriptMethod))
		{
			if (javascriptData.length() > 0)
			{
				getUserData(javascriptData.optString(0));
			}
		}
		else if ("onEventsCountChange".equals(javascriptMethod))
		{
			if (javascriptData.length() > 0)
			{
				onEventsCountChange(javascriptData.optInt(0));
			}
		}
		else if ("onJsMessage".equals(javascriptMethod))
		{
			if (javascriptData.length() > 0)
			{
				onJsMessage(javascriptData.optString(0));
			}
		}
		else if ("onLoadingClose".equals(javascriptMethod))
		{
			onLoadingClose();
		}
		else if ("openURL".equals(javascriptMethod))
		{
			if (javascriptData.length() > 0)
			{
				openURL(javascriptData.optString(0));
			}
		}
		else if ("persistentStorageSet".equals(javascriptMethod))
		{
			// Needs both key and value; with fewer params nothing is stored.
			if (javascriptData.length() > 1)
			{
				persistentStorageSet(javascriptData.optString(0), javascriptData.optString(1));
			}
		}
		else if ("queueNotification".equals(javascriptMethod))
		{
			if (javascriptData.length() > 0)
			{
				queueNotification(javascriptData.optString(0));
			}
		}
		else if ("retry".equals(javascriptMethod))
		{
			retry();
		}
		else if ("runApp".equals(javascriptMethod))
		{
			if (javascriptData.length() > 0)
			{
				runApp(javascriptData.optString(0));
			}
		}
		else if ("showErrorPage".equals(javascriptMethod))
		{
			if (javascriptData.length() > 0)
			{
				showErrorPage(javascriptData.optString(0));
			}
		}
		else if ("showFunzay".equals(javascriptMethod))
		{
			// Defaults match the no-argument showFunzay: empty zone and no event.
			String zoneParam = "";
			String eventParam = null;
			
			if (javascriptData.length() > 0) 
			{
				zoneParam = javascriptData.optString(0);
			}
			
			if (javascriptData.length() > 1)
			{
				eventParam = javascriptData.optString(1);
			}
			
			showFunzay(zoneParam, eventParam);
		}
		else if ("showNotification".equals(javascriptMethod))
		{
			if (javascriptData.length() > 0)
			{
				showNotification(javascriptData.optString(0));
			}
		}
		else if ("showWelcome".equals(javascriptMethod))
		{
			showWelcome();
		}
		else
		{
			// Unknown names are passed on with the params serialized back to JSON text.
			getFzView().getObservable().didReceiveUnknownJSMessage(javascriptMethod, javascriptData.toString());
		}
	}

	protected void executeJs(final String jsCode)
	{
		// JavaScript bridge calls arrive off the UI thread, and a WebView must be driven from the
		// UI thread, so execution is posted there.
		getFzView().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getWebView().executeJs(jsCode);
			}
		});
	}
	
	protected void executeJsInWebView(JSONArray javascriptData, BaseFzViewController controller)
	{
		try
		{
			// params[0] is the source; the target controller's executeJs handles the thread hop.
			String jsToExecute = javascriptData.getString(0);
			controller.executeJs(jsToExecute);
		}
		catch (JSONException ex)
		{
			logger.log(Level.SEVERE, "BaseFzViewController.executeJsInWebView unexpected json exception", ex);
		}
	}

	protected Context getContext()
	{
		return getFzView().getContext();
	}

	URI getMainViewUri(Constants.Location location, String eventName) throws URISyntaxException, RemoteException
	{
		// Resets any earlier scaling so the page loads at full size.
		getFzView().getControllerMain().scaleWebView(1);
		final URI host = new URI(getFzView().getFzService().getHost());
		final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		URI uri;
		// A null event name becomes empty because it is appended right after "comeFrom=game";
		// callers supply their own separator.
		if (eventName == null)
		{
			eventName = "";
		}
		// News and clans put the location in the path; every other location goes into the
		// fragment. Example: densityDpi 320, no event, another location L gives
		// "?density=320&comeFrom=game#L" resolved against the service host.
		if (location.equals(Constants.Location.PAGE_NEWS))
		{
			uri = host.resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}", location, metrics.densityDpi, eventName));
		}
		else if (location.equals(Constants.Location.PAGE_CLANS))
		{
			PlayerInfo pInfo = getFzView().getObservable().getPlayerInfo();

			// Ids and scores go through Long.toString so MessageFormat does not apply number
			// grouping; the username is URI-encoded because it is free text.
			String playerInfoStr = pInfo == null ? "" : MessageFormat.format("&user_id={0}&user_name={1}&user_scores={2}", Long.toString(pInfo.getUserId()), Uri.encode(pInfo.getUsername()), Long.toString(pInfo.getScores()));
			uri = host.resolve(MessageFormat.format("{0}?density={1}&comeFrom=game{2}{3}", location, metrics.densityDpi, eventName, playerInfoStr));
		}
		else
		{
			uri = host.resolve(MessageFormat.format("?density={0}&comeFrom=game{1}#{2}", metrics.densityDpi, eventName, location));
		}
		return uri;
	}

	@JavascriptInterface
	public void getUserData(final String userData)
	{
		logger.log(Level.FINE, "Base user data: " + userData);
		// The raw string is handed to observers unparsed.
		getFzView().getObservable().onUserData(userData);
	}

	@JavascriptInterface
	public int getWebviewHeight()
	{
		// Measured view sizes; scaleWebView also uses them to size the enlarged page.
		return getFzView().getHeightMeasured();
	}

	@JavascriptInterface
	public int getWebviewWidth()
	{
		return getFzView().getWidthMeasured();
	}

	@JavascriptInterface
	public void hideNotificationById(final int id)
	{
		((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	@JavascriptInterface
	public void nextNotification()
	{
		getFzView().getControllerNotification().showNextNotification();
	}

	@JavascriptInterface
	public void onEventsCountChange(final int number)
	{
		logger.log(Level.FINE, "Events count changed: " + number);
		// Stored under "events_number" before observers are told; unlike the news count the value
		// is not clamped.
		IoHelper.setProperty(getContext(), "events_number", Integer.toString(number));
		getFzView().getObservable().onEventsCountChange(number);
	}

	@JavascriptInterface
	public void onJsMessage(final String message)
	{
		logger.log(Level.FINE, "JsMessage: " + message);
		// Passes the runtime subclass name so the receiver knows which controller sent the
		// message.
		getFzView().getController().onJsMessage(getClass().getName(), message);
	}

	@JavascriptInterface
	public void onLoadingClose()
	{
		getFzView().getControllerLoading().onLoadingClose();
	}

	@JavascriptInterface
	public void openURL(final String url)
	{
		logger.log(Level.FINE, "openURL");
		try
		{
			// With no app able to view the URI, startActivity throws ActivityNotFoundException,
			// which is caught and logged.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			getContext().startActivity(intent);
		}
		catch (RuntimeException ex)
		{
			logger.log(Level.SEVERE, "Some error at BaseFzViewController.openURL", ex);
		}
	}

	@JavascriptInterface
	public void persistentStorageSecureSet(final String key, final String value)
	{
		logger.log(Level.WARNING, "persistentStorageSecureSet " + key);
		// Writes to the getProperty2 store, read back by persistentStorageGet only when its flag
		// is "true".
		IoHelper.setProperty2(getFzView().getContext(), key, value);
	}

	@JavascriptInterface
	public void persistentStorageSet(final String key, final String value)
	{
		logger.log(Level.WARNING, "persistentStorageSet " + key);
		// Writes to the getProperty store, the one read by persistentStorageGet without the flag
		// and by supportExtraGet.
		IoHelper.setProperty(getFzView().getContext(), key, value);
	}

	@JavascriptInterface
	public void queueNotification(final String url)
	{
		// Passes the string as given to the notification controller's showNotification, while the
		// showNotification method below resolves a path and queues it.
		getFzView().getControllerNotification().showNotification(url);
		logger.log(Level.WARNING, "queueNotification");
	}

	@JavascriptInterface
	public void retry()
	{
		getFzView().getControllerMain().retry();
	}

	@JavascriptInterface
	public void runApp(final String scheme)
	{
		try
		{
			logger.log(Level.FINE, "runAp " + scheme);
			Context context = getContext();
			// The argument is a package name; a package that is missing or has no launcher
			// activity yields a null intent, and nothing starts.
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(scheme);
			if (context != null && launchIntent != null)
			{
				context.startActivity(launchIntent);
			}
		}
		catch (RuntimeException ex)
		{
			logger.log(Level.SEVERE, "Some error at BaseFzViewController.runApp", ex);
		}
	}
	
	@SuppressLint("NewApi")
	void scaleWebView(float scale)
	{
		/**
		 * Scale operations are available via newer API
		 */
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			return;
		}
		// A scale above 1 shrinks the view by 1/scale while enlarging its layout. Example: scale 2
		// with 540x960 gives a 1080x1920 layout, margins -270 and -480, and view scale 0.5, so it
		// fills the original area. A scale of 1 or less restores match_parent, zero margins and
		// scale 1.
		float sc = scale > 1 ? 1 / scale : 1;
		// Skips relayout when the view already has the target scale on both axes.
		if (getWebView().getScaleX() != sc || getWebView().getScaleY() != sc)
		{
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getWebView().getLayoutParams();
			params.width = scale > 1 ? (int) (getWebviewWidth() * scale) : FrameLayout.LayoutParams.MATCH_PARENT;
			params.height = scale > 1 ? (int) (getWebviewHeight() * scale) :  FrameLayout.LayoutParams.MATCH_PARENT;
			params.leftMargin = scale > 1 ? (getWebviewWidth() - params.width) / 2 : 0;
			params.topMargin = scale > 1 ? (getWebviewHeight() - params.height) / 2 : 0;
			getWebView().setScaleX(sc);
			getWebView().setScaleY(sc);
			getWebView().setLayoutParams(params);
		}
	}
	

	@JavascriptInterface
	@SuppressLint("NewApi")
	public void setHardwareLayerEnabled(final boolean enabled)
	{
		// Posted to the view's message queue so the layer type changes on the UI thread.
		getFzView().post(new Runnable()
		{
			@Override
			public void run()
			{
				int layerType = enabled
						? View.LAYER_TYPE_HARDWARE
						: View.LAYER_TYPE_SOFTWARE;
				getFzView().setLayerType(layerType, null);
			}
		});
	}

	@JavascriptInterface
	public void setResource(final String resourceId, final int number)
	{
		logger.log(Level.FINE, "setResourceString" + resourceId + number);
		// Forwards the reward resource id and amount to observers.
		getFzView().getObservable().onUserReward(resourceId, number);
	}

	@JavascriptInterface
	public void showErrorPage(final String message)
	{
		final String errorPageHtml;
		
		String retry = LocalizedStrings.get(LocalizedStrings.FUNZAY_RETRY_BUTTON);
		String backToGame = LocalizedStrings.get(LocalizedStrings.FUNZAY_BACKTOGAME_BUTTON);
		// Fills the template's placeholders on the calling thread; only the view work is posted to
		// the UI thread.
		errorPageHtml = Templates.getErrorPage().replace("ERROR_MESSAGE", message).replace("RETRY", retry).replace("BACK_TO_GAME", backToGame);
		
		getFzView().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				JSWebView webView = getFzView().getWebViewMain();
				// A hidden main view is shown and resumed before the error page loads into it.
				if (webView.getVisibility() != View.VISIBLE)
				{
					webView.setVisibility(View.VISIBLE);
					getFzView().getControllerMain().resumeWebView();
				}
				
				webView.loadDataWithRoot(errorPageHtml);
				// Exposes the main controller to the error page's scripts under the name
				// "FzClient".
				webView.addJavascriptInterface(getFzView().getControllerMain(), "FzClient");
			}
		});
	}

	@JavascriptInterface
	public void showFunzay()
	{
		showFunzay("", null);
	}
	
	@JavascriptInterface
	public void showFunzay(final String place)
	{
		showFunzay(place, null);
	}

	@JavascriptInterface
	public void showFunzay(final String place, final String cGameEventId)
	{
		// Wraps the raw place string in a Location; an empty place is what the no-argument
		// overload passes.
		final Constants.Location location = new Constants.Location(place);
		getFzView().showFunzay(location, cGameEventId);
	}

	@JavascriptInterface
	public void showNotification(final String relativePath)
	{
		try
		{
			// Resolves the relative path against the service host; a RemoteException from the
			// service or a bad URI is logged, and nothing is queued.
			final URI host = new URI(getFzView().getFzService().getHost());
			final URI notificationUri = host.resolve(relativePath);
			getFzView().getControllerNotification().addNotificationToQueue(notificationUri);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, "Unexpected exception at BaseFzViewController.showNotification", ex);
		}
	}
	
	@JavascriptInterface
	public void showWelcome()
	{
		// Queues the fixed welcome path through showNotification.
		showNotification("/notifications/welcome");
	}
}
