/*
 * Schedules delayed status-bar notifications from a Service whose instance is kept in the static
 * singleton, and shows them through NotificationManager. Callers use the static SendNotification:
 * with a running instance it calls AddNotification, which saves the text and due time to
 * preferences and starts a one-shot Timer; without one the request is parked in
 * pendingNotification until onStartCommand replays it. onStartCommand also reschedules a saved
 * local notification whose due time is still ahead, and starts a server query. ByteArrayLoaded
 * passes a server answer to the instance, which schedules it through AddServerNotification. When a
 * timer fires, SendNotificationNow checks isActive, isEnabled and isNotifGameEnabled before
 * showing anything, then clears the saved entry.
 */
package ru.teltevex.fishing2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class StatusBarNotifications extends Service
{
	
	/**
	 * Storing the instance in singleton makes isRunning return true and lets the static
	 * SendNotification and ByteArrayLoaded reach the instance methods.
	 */
	public StatusBarNotifications()
	{
		singleton = this;
		Log.d("MCdev", "StatusBarNotifications: Created");
	}
	
	public void Init()
	{
		
	}
	
	/**
	 * Flips the per-game switch. While it is false, SendNotificationNow drops local notifications
	 * but still shows server ones. The new value is only saved by the next AddNotification call.
	 */
	public static void OnNotifications()
	{
		isNotifGameEnabled = !isNotifGameEnabled; 
	}
	
	/**
	 * Maps true to 2 and false to 1. Once this has run the value is never 0 again, so
	 * onStartCommand stops overwriting it from preferences. Only 1 blocks SendNotificationNow, so
	 * the uninitialised 0 still lets notifications through.
	 */
	public static void SetNotificationEnabled(boolean enabled)
	{
		isEnabled = (enabled ? 2:1);
		Log.d("MCdev", "StatusBarNotifications: SetNotificationEnabled - " + isEnabled);
	}
	
	/**
	 * While false, SendNotificationNow drops every notification, local and server. The flag is not
	 * persisted by this class.
	 */
	public static void setActive(boolean isActive)
	{
		StatusBarNotifications.isActive = isActive;
	}
		
	protected static StatusBarNotifications singleton = null;
	protected static String caption = "Gone Fishing";
	protected static boolean isActive = true;
	protected static long notifToSend = 0;
	protected static int isEnabled = 0; //0 - uninited, 1 - disabled, 2 - enabled
	protected static boolean isNotifGameEnabled = true;
	/**
	 * Holds the text of the latest AddNotification. A local timer whose text differs is dropped,
	 * so only the newest scheduled local text is shown. An empty value turns the check off.
	 */
	protected static String notificationToGoString = "";
	protected static int notificationToGoTime = 0;
	/**
	 * Set by SendNotification while no instance exists, and sent by onStartCommand once one does.
	 * A later call overwrites it, so only the last request waits.
	 */
	public static String pendingNotification = "";
	public static int pendingNotificationTime = 0;
	protected static String serverNotificationText = "";
	protected static long serverNotificationTime = 0L;
	protected static long serverNotificationCheckTime = 0L;
	
	/**
	 * The singleton reference is never cleared in this class, so this stays true after the first
	 * construction.
	 */
	public static boolean isRunning()
	{
		return singleton != null;
	}
	
	/**
	 * timeDelta is in seconds, so a value of 30 fires after 30,000 ms. A negative delta means the
	 * server time has already passed, and nothing is scheduled. The notification is sent as a
	 * server one, which skips the text and per-game checks.
	 */
	protected void AddServerNotification(String theText, int timeDelta)
	{
		if( timeDelta < 0 )
		{
			return;
		}
		
		Log.d("MCdev", "StatusBarNotifications: adding new push: " + theText + " after: " + timeDelta);
		
			
		// Each call gets its own Timer, so earlier server timers are not cancelled and all of them
		// fire. Each Timer ends its thread once its task has run.
		final Timer tim = new Timer();
		final StatusBarNotifications owner = this;
		TimerTask aTask = new TimerTask()
		{
			String text = theText;
			@Override
			public void run() 
			{
				owner.SendNotificationNow(text, true);
				tim.cancel();
			}
		};
		
		tim.schedule(aTask, timeDelta*1000) ;
	}
	
	//Use this method to send a notication
	protected void AddNotification(String theText, int timeDelta )
	{
		// The text, the absolute due time in epoch ms and both enable flags are saved first, so
		// onStartCommand can reschedule after a restart. A failed save is only logged, and the
		// timer is still started.
		Log.d("MCdev", "AddNotification1");
		long timeToNotify = timeDelta*1000;
		
		try
		{
			// Example: timeDelta 60 at 1,000,000 ms stores a due time of 1,060,000.
			timeToNotify += System.currentTimeMillis();
			
			SharedPreferences prefs = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			
			editor.putString("notif_text", theText);
			editor.putLong("notif_time", timeToNotify);
			editor.putInt("notif_enabled", isEnabled);
			editor.putBoolean("notif_genabled", isNotifGameEnabled);
			
			editor.commit();
			
			Log.d("MCdev", "Saved shared data!");
		}
		catch( Exception ex )
		{
			Log.d("MCdev", "Can't save shared data: " + ex.toString() + " message: " + ex.getMessage());
		}
		
		notifToSend = 0;
		final Timer tim = new Timer();
		final StatusBarNotifications owner = this;
		TimerTask aTask = new TimerTask()
		{
			String text = theText;
			@Override
			public void run() 
			{
				owner.SendNotificationNow(text, false);
				tim.cancel();
			}
		};
		// Recording the text makes an older pending timer with a different text cancel itself in
		// SendNotificationNow.
		notificationToGoString = theText;
		notificationToGoTime = timeDelta;
		
		tim.schedule(aTask, timeDelta*1000) ;
	}
	
	/**
	 * Adds the guid stored in GoneFishingMobile's preferences as a query parameter. If reading it
	 * throws, the URL has no query. A missing guid puts the literal text null in the URL.
	 */
	public void checkForServerNotif()
	{
		Log.d("MCdev", "! checking for server");
		String add = "";
		try
		{
			SharedPreferences settings =  GoneFishingMobile.getInstance().getSharedPreferences("GoneFishing_guid", Context.MODE_PRIVATE);
			String mailCatchGuid = settings.getString("MC_guid", null);
			add = "?guid=" + mailCatchGuid;
		}
		catch( Exception ex )
		{
			
		}
		// Only constructs the downloader; this method neither waits for nor reads a result.
		FileDownloader downloader = new FileDownloader(GoneFishingMobile.SERVER_ADDRESS + "notif.php" + add, "output_buffer", "status_bar");
	}
	
	/**
	 * Expects three fields separated by ';': a first field that is not read, a due time in epoch
	 * seconds, and the text. For example, "x;1000;Hi" at a current time of 940 s schedules "Hi" 60
	 * s ahead. A null array, any other field count or an unparsable time schedules nothing.
	 */
	public void ByteArrayLoadedInst(byte[] byteArray, Object param)
	{
		Log.d("MCdev", "!! checking for server result: " + (byteArray != null ? byteArray.length : 0));
		if( byteArray != null )
		{
		    serverNotificationCheckTime = System.currentTimeMillis() + 86400L;

			// Decodes the bytes with the platform default charset.
			String byteArrString = new String(byteArray);
			Log.d("MCdev", "Answer string: " + byteArrString);
			String[] dataAr = byteArrString.split(";");
			if( dataAr.length == 3 )
			{
				try
				{
					long viewEventTime = Long.parseLong(dataAr[1]);
					String notificationText = dataAr[2];
					// The answer is saved even when the text is empty or the time is 0, which
					// clears the stored server notification. The next check time is one day ahead,
					// in epoch seconds.
					SharedPreferences prefs = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
				
					editor.putString( "server_notifText", notificationText);
					editor.putLong("server_notifTime", viewEventTime);
					editor.putLong("server_checkTime", (System.currentTimeMillis()/1000L) + 86400L);
				
					editor.commit();
					
					// An empty text or a time of 0 means there is no notification. Past times are
					// dropped by the negative check in AddServerNotification.
					if( !notificationText.equalsIgnoreCase("") && viewEventTime != 0 )
					{
						long currentTime = System.currentTimeMillis()/1000L;
						AddServerNotification(notificationText, (int)((int)viewEventTime - currentTime));
					}
				}
				catch( Exception ex )
				{
				}
			}
		}
	}
	
	public static void ByteArrayLoaded(byte[] byteArray, Object param)
	{
		// An answer that arrives while no instance exists is discarded, not queued.
		if( singleton != null )
		{
			singleton.ByteArrayLoadedInst(byteArray, param);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d("MCdev", "onStartCommand");
		
		try
		{
			SharedPreferences prefs = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
			String notif_text = prefs.getString("notif_text", "");
			long notif_time = prefs.getLong("notif_time", 0);
			isNotifGameEnabled = prefs.getBoolean("notif_genabled", true);
			
			// Only the uninitialised 0 is replaced from preferences, so a value set through
			// SetNotificationEnabled before the service started takes precedence over the saved
			// one.
			if( isEnabled == 0 )
			{
				isEnabled = prefs.getInt("notif_enabled", 0);
			}
			
			// Only a due time still in the future is rescheduled. Division truncates, so a time
			// 90,500 ms ahead gives deltaSec 90. AddNotification leaves a pending request in place.
			if( notif_time > System.currentTimeMillis() )
			{
				long deltaSec = (notif_time - System.currentTimeMillis())/1000L;
				Log.d("MCdev", "Exists shared data, delta: " + deltaSec);
				AddNotification(notif_text, (int)deltaSec);
			}
			else
			{
				Log.d("MCdev", "No shared data exists: " + notif_text + " / " + notif_time);
			}
			isNotifGameEnabled = prefs.getBoolean("notif_genabled", true);
			Log.d("MCdev", "StatusBarNotifications: Loaded game setting: " + isNotifGameEnabled);
		}
		catch( Exception ex )
		{
			Log.d("MCdev", "Exception while loading shared data: " + ex.toString());
		}
		
		// Replays a request made before the service existed. SendNotification now finds the
		// instance and clears the pending fields.
		if( pendingNotification != "" && pendingNotificationTime != 0 )
		{
			Log.d("MCdev", "Pending notification exists, sending it");
			SendNotification(pendingNotification, pendingNotificationTime);
		}
		
		try
		{
			SharedPreferences prefs = getSharedPreferences("StatusBar_Save2", Context.MODE_PRIVATE);
			serverNotificationCheckTime = prefs.getLong("server_checkTime", 0);
			serverNotificationText = prefs.getString("server_notifText", "");
			serverNotificationTime = prefs.getLong("server_notifTime", 0);
			
			//The cached server notification path is switched off; the server is always queried
			boolean isDebug = true;
			if( !isDebug )
			{
				if( serverNotificationCheckTime >= System.currentTimeMillis()/1000L || serverNotificationText == "" )
				{
					String dataString = serverNotificationText;
					if( !dataString.equals("") && serverNotificationTime != 0 )
					{
						long currentTime = System.currentTimeMillis()/1000L;
						AddServerNotification(dataString, (int)((int)serverNotificationTime - currentTime));
					}
				}
				else
				{
					checkForServerNotif();
				}
			}
			else
			{
				checkForServerNotif();
			}
		}
		catch( Exception ex)
		{
			Log.d("MCdev", ex.toString());
		}
		
	    // START_STICKY asks the system to recreate the service after it is killed, which runs this
	    // method and its rescheduling again.
	    return START_STICKY;
	}

 	@Override
    public IBinder onBind(Intent intent) 
 	{
        // Binding is not supported; the service is only started.
        return null;
    }
 	
 	//This method send a notificaton to the status bar
 	protected void SendNotificationNow(String textToSend, boolean isServerNotification)
 	{
		// Checks run in this order: the active flag, the global disable value 1, a stale local
		// text, then the per-game switch. Server notifications skip the last two.
		if( !isActive )
		{
			Log.d("MCdev", "SendNotification cancelled: not active");
			return;
		}
		
		if( isEnabled == 1 )
		{
			Log.d("MCdev", "SendNotification cancelled: not enabled");
			return;
		}
		
		if( !textToSend.equals(notificationToGoString) && !isServerNotification &&
				!notificationToGoString.equals("") )
		{
			Log.d("MCdev", "SendNotification cancelled: wrong text");
			return;
		}
		
		if( !isNotifGameEnabled && !isServerNotification )
		{
			Log.d("MCdev", "SendNotification cancelled: game disabled");
			return;
		}
		
		try
		{
	    	NotificationManager aManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE); 
	     
	         CharSequence contentTitle = caption; 
	        CharSequence tickerText = caption;       
			CharSequence contentText = textToSend;      
			long when = System.currentTimeMillis();
			
	        Notification notification = new Notification(R.drawable.icon, tickerText, when);
			
			// Every notification uses id 0, so a new one replaces the one still shown instead of
			// stacking.
			int notifyID = 0;
			Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
			notificationIntent.setClass(getApplicationContext(), GoneFishingMobile.class);
			// FLAG_UPDATE_CURRENT reuses one PendingIntent. A tap opens the GoneFishingMobile activity.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
			notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
			// DEFAULT_ALL adds the default sound, vibration and lights.
			notification.defaults |= Notification.DEFAULT_ALL;
			aManager.notify(notifyID, notification);
			
			try
			{
				// Clearing the saved entry after showing it stops onStartCommand from rescheduling
				// it. The server branch clears the server keys instead.
				if( !isServerNotification )
				{
					SharedPreferences prefs = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
				
					editor.putString("notif_text", "");
					editor.putLong("notif_time", 0);
				
					editor.commit();
					
					Log.d("MCdev", "Saved shared data!");
				}
				else
				{
					SharedPreferences prefs = getSharedPreferences("StatusBar_Save", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
				
					editor.putString("server_notifText", "");
					editor.putLong("server_notifTime", 0);
				
					editor.commit();
				}
			}
			catch( Exception ex )
			{
				Log.d("MCdev", "Can't save shared data: " + ex.toString() + " message: " + ex.getMessage());
			}
		}
		catch( Exception ex )
		{
			Log.d("MCdev", "SendNotification failed: " + ex.toString() + " message: " + ex.getMessage());
		}
 	}
 	
 	//Use this method to send a notication
 	public static void SendNotification(String theText, int timeDelta)
 	{
 		// timeDelta is in seconds. With an instance, any parked request is discarded and this one
 		// is scheduled. Without one, this request is parked for onStartCommand.
 		if( singleton != null )
 		{
 			pendingNotification = "";
 			pendingNotificationTime = 0;
 			
 			Log.d("MCdev", "SendNotification in progress, text: " + theText + " time: " + timeDelta);
 			singleton.AddNotification(theText, timeDelta);
 		}
 		else
 		{
 			pendingNotification = theText;
 			pendingNotificationTime = timeDelta;
 			
 			Log.d("MCdev", "SendNotification - no singleton");
 		}
 	}
}
