/*
 * Turns an incoming push intent into a status-bar notification. onMessageHandler acts only on
 * intents that carry a message from the expected sender. It picks the title and text, builds a tap
 * intent for FzService, resolves an image and a sound through the two helpers, chooses the small
 * icon, and posts the notification with the API that suits the running Android version. The
 * helpers return null when the scheme is unsupported or the lookup fails, and the caller then uses
 * the app icon or the system notification sound.
 */
package com.elravo.fzmobile.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.elravo.fzmobile.service.FzService;

import java.io.InputStream;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PushMessager {
	/**
	 * Only static members are used, so construction is refused outright.
	 */
	private PushMessager(){
		throw new UnsupportedOperationException();
	}
	private static final Logger logger = Logger.getLogger("GCMIntentService");
	
	private static Bitmap checkForSmallImage(final Context context, final String urlString) {
		Bitmap bitmap = null;
		Uri uri = Uri.parse(urlString);
		 
		if("assets".equalsIgnoreCase(uri.getScheme())){
			AssetManager assetManger = context.getAssets();
			try {
				InputStream is = assetManger.open(uri.getPath().replaceFirst("^/", ""));
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load image from assets for push", e);
			}
		}
		else if("res".equalsIgnoreCase(uri.getScheme())){
			try {
				List<String> segments = uri.getPathSegments();
				// The first path segment is the resource type and the second is the name; a path
				// with fewer than two segments throws, and the error is logged.
				String resourceName = segments.get(1);
				String resourceType = segments.get(0);
				int resourceId = context.getResources().getIdentifier(resourceName, resourceType, context.getApplicationContext().getPackageName());
				bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load image from resources for push", e);
			}
		}
		
		return bitmap;
	}
	
	private static Uri handleSoundUri(Context context, String soundUri) {
		Uri resultUri = null;
		Uri uri = Uri.parse(soundUri);
		if("res".equalsIgnoreCase(uri.getScheme())) {
			try {
				List<String> segments = uri.getPathSegments();
				String resourceName = segments.get(1);
				String resourceType = segments.get(0);
				int resourceId = context.getResources().getIdentifier(resourceName, resourceType, context.getApplicationContext().getPackageName());
				// Throws if the resource does not exist
				context.getResources().getResourceName(resourceId);
				resultUri = Uri.parse("android.resource://" + context.getApplicationContext().getPackageName() + "/" + resourceType + "/" + resourceName);
			} catch (Exception e) {
				logger.log(Level.WARNING, "Can't load sound from resources for push", e);
			}
		}
		
		return resultUri;
	}
	
    @SuppressLint("NewApi")
	public static void onMessageHandler(final Context context, final Intent intent)
	{
    	if(intent.hasExtra("fzmessage")){
    		System.out.println(intent.getStringExtra("fzmessage"));
    	}
    	
    	// Nothing happens unless the intent has an fzmessage or alert extra and its sender extra
    	// equals the fixed sender value.
    	if (intent.hasExtra("fzmessage") || intent.hasExtra("alert")){
    		if (intent.hasExtra("sender") && "funzay".equals(intent.getStringExtra("sender")))
    		{
				String message = "";
				String title = "";
				// The title starts as the app label and is replaced by a title extra when one is
				// present; fzmessage takes priority over alert for the text.
				title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
				if (intent.hasExtra("fzmessage"))
					message = intent.getStringExtra("fzmessage");
				else if (intent.hasExtra("alert"))
					message = intent.getStringExtra("alert");
				logger.log(Level.INFO, "Got GCM message " + message);	
				// Tapping the notification starts FzService with this action, carrying over
				// whichever of the _PK, url and package_name extras are present.
				Intent storeIntent = new Intent("com.elravo.fzmobile.c2dm.intent.LAUNCH").setClass(context.getApplicationContext(), FzService.class);
				if (intent.hasExtra("_PK"))
					storeIntent.putExtra("_PK", intent.getStringExtra("_PK"));
				if (intent.hasExtra("url"))
					storeIntent.putExtra("url", intent.getStringExtra("url"));
				if (intent.hasExtra("package_name"))
					storeIntent.putExtra("package_name", intent.getStringExtra("package_name"));
		        if (intent.hasExtra("title")) {
		        	title = intent.getStringExtra("title");
		        }
				// A request code taken from the current time keeps the PendingIntents of separate
				// pushes distinct, so each tap carries its own extras; the modulo keeps the value
				// within int range.
				PendingIntent pi = PendingIntent.getService(context, (int) (System.currentTimeMillis() % Integer.MAX_VALUE) , storeIntent, 0);
				String ns = Context.NOTIFICATION_SERVICE;
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
				Bitmap bitmap = null;
				if(intent.hasExtra("img_uri")){
					bitmap = checkForSmallImage(context, intent.getStringExtra("img_uri"));
				}
				// Without a usable img_uri, the app icon is decoded as the large image; this can
				// still be null, and the builder path checks for that.
				if(bitmap == null){
					bitmap = BitmapFactory.decodeResource(context.getResources(), context.getApplicationInfo().icon);
				}
				Uri soundUri = null;
				if(intent.hasExtra("sound_uri")) {
					soundUri = handleSoundUri(context, intent.getStringExtra("sound_uri"));
				}
	            // The small icon comes from the NotificationIcon meta-data entry; a missing entry,
	            // absent meta-data or a failed lookup leaves 0, and the app icon is used instead.
	            int icon = 0;
	            PackageManager packageManager = context.getPackageManager();
	            String packageName = context.getPackageName();
	            try {
	            	ApplicationInfo ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
	            	if (ai.metaData != null) {
		            	icon = ai.metaData.getInt("com.elravo.fzmobile.NotificationIcon");
	            	}
	            } catch (Exception e) {
	            }
	            if (icon == 0) {
	            	icon = context.getApplicationInfo().icon;
	            }
	            
	    		// Below Honeycomb, the legacy constructor is used and no large image is shown.
	    		// From Honeycomb on, the Builder is used, finishing with getNotification before
	    		// Jelly Bean and with build from then on. All three paths otherwise set the same
	    		// defaults, sound, tap intent and auto-cancel.
	    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					Notification notification = new Notification(icon, message, System.currentTimeMillis()+1000);
			        try {
			        	// enforceCallingOrSelfPermission throws when the app does not hold the
			        	// permission, and then only lights are used. The same check repeats in the
			        	// branches below.
			        	context.enforceCallingOrSelfPermission("android.permission.VIBRATE", null);
			        	notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
			        } catch (Exception e) {
			        	notification.defaults = Notification.DEFAULT_LIGHTS;
			        }
					notification.setLatestEventInfo(context, title, message, pi);
					notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
					// A sound_uri that could not be resolved falls back to the default
					// notification sound.
					notification.sound = soundUri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : soundUri;
					// The id is the hash of message plus title, so a later push with the same text
					// and title replaces the earlier notification instead of adding a new one.
					mNotificationManager.notify((message + title).hashCode(), notification);
				} else {
					Notification.Builder notificationBuilder = new Notification.Builder(context)
						.setSmallIcon(icon)
						.setContentText(message);
					if (bitmap != null) {
						notificationBuilder.setLargeIcon(bitmap);
					}
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						notificationBuilder.setContentTitle(title);
				        try {
				        	context.enforceCallingOrSelfPermission("android.permission.VIBRATE", null);
				        	notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS); 
				        } catch (Exception e) {
				        	notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);    		
				        }
			        	notificationBuilder.setSound(soundUri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : soundUri);
				        notificationBuilder.setContentIntent(pi).setAutoCancel(true);
				        mNotificationManager.notify((message + title).hashCode(), notificationBuilder.getNotification());
					} else {
						notificationBuilder.setContentTitle(title);
				        try {
				        	context.enforceCallingOrSelfPermission("android.permission.VIBRATE", null);
				        	notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS); 
				        } catch (Exception e) {
				        	notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);    		
				        }
			        	notificationBuilder.setSound(soundUri == null ? Settings.System.DEFAULT_NOTIFICATION_URI : soundUri);
				        notificationBuilder.setContentIntent(pi).setAutoCancel(true);
				        mNotificationManager.notify((message + title).hashCode(), notificationBuilder.build());
					}
				}
    		}
    	}
	}
}
