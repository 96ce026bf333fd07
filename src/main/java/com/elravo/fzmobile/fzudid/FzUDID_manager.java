/*
 * Resolves a per-host device identifier once per process and keeps it in static state. sync first
 * reads the identifier from the app's private preferences. If it is absent, sync queries every
 * service answering the get action and binds them one at a time; each onServiceConnected exchanges
 * a random token, counts the returned identifier and moves on to the next service. When the list
 * is used up, the value returned most often is stored and a ready flag is set under a shared lock,
 * which wakes threads blocked in waitForData. getFzUDID and setNewFzUDID require that flag.
 */
package com.elravo.fzmobile.fzudid;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.elravo.fzmobile.exceptions.FzNotReadyException;

import java.net.URI;
import java.security.SecureRandom;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDID_manager implements ServiceConnection {
	private final Logger logger = Logger.getLogger("FzUDID Manager");

	public static final String PREF_KEY = "fzudid";
	public static final String PREFS_NAME = "funzay_prefs";
	
	private static final Object mutex = new Object();
	public static boolean sharingEnabled = true;

	/**
	 * Shared by all instances and static methods; it is null until it is read from preferences,
	 * chosen from service replies, or set explicitly.
	 */
	private static volatile String FzUDID = null;

	/**
	 * Written under mutex but read without it; volatile makes those unlocked reads in getFzUDID
	 * and waitForData see the latest value.
	 */
	private static volatile boolean mInitialized = false;
	private final Context mContext;
	private List<ResolveInfo> mMatchingIntents;
	private final Random mRandom;
	/**
	 * Counts how many services returned each identifier; for example, two replies of A and one of
	 * B give {A=2, B=1}.
	 */
	private Map<String, Integer> mReceivedFzUDIDs;
	private String mHost;
	private boolean serviceChecked;
	

	private FzUDID_manager(Context context, String host) {
		mContext = context;
		mRandom = new SecureRandom();
		mReceivedFzUDIDs = new HashMap<String, Integer>();
		mHost = host;
		// Each new sync clears the global ready flag, so waitForData blocks again until this run
		// finishes.
		synchronized (mutex) {
			mInitialized = false;
		}
	}

	/**
	 * Get the FzUDID of this device.
	 * FzUDID_manager.sync() must be called before calling this method;
	 * call waitForData() to make sure the FzUDID has been resolved.
	 * 
	 * @return the FzUDID, if it exists.
	 * @throws FzNotReadyException if FzUDID not initialized.
	 */
	public static String getFzUDID() throws FzNotReadyException {
		if (!mInitialized) {
			throw new FzNotReadyException("FzUDID didn't initialized");
		}
		return FzUDID;
	}

	public static String getKeyForHost(String host){
		// Preference key for a host; for example, host 12345 gives fzudid:12345. FzUDID_service
		// reads with the same key.
		return "fzudid" + ":" + host;
	}

	private void getMostFrequentFzUDID() {
		if (!mReceivedFzUDIDs.isEmpty()) {
			// The comparator orders keys by descending count in mReceivedFzUDIDs, so firstKey is
			// the identifier returned by the most services; with {A=2, B=1} it picks A.
			TreeMap<Object, Object> sortedFzUDIDs = new TreeMap<Object, Object>(new ValueComparator());
			sortedFzUDIDs.putAll(mReceivedFzUDIDs);
			FzUDID = (String)sortedFzUDIDs.firstKey();
		}
	}

	public static String hostForURI(URI uri) {
		// Turns a URI into the host string used in keys, namely the decimal hashCode of its text,
		// so the same URI always maps to the same key.
		return Integer.toString(uri.toString().hashCode());
	}

	/**
	 * See if FzUDID_manager is yet initialized.
	 * 
	 * @return true if FzUDID_manager is initialized.
	 */
	public static boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * Call if you can't find com.elravo.fzmobile.fzudid.FzUDID_service service
	 */
	public static void onServiceNotRegistered() {
		throw new IllegalStateException("Service " + FzUDID_service.class.getName() + " not registered in manifest");
	}

	/**
	 * Use when ever you want to set FzUDID from your code
	 * useful if you want to change fzudid, e.g. on user logout
	 * 
	 * @param context
	 * @param fzudid
	 * @throws FzNotReadyException 
	 */
	
	public static void setNewFzUDID(Context context, String fzudid, URI host) throws FzNotReadyException {
		if (!isInitialized()) {
			throw new FzNotReadyException("You can store new fzUDID only after trying to find it in local storage");
		}
		// Replaces the shared identifier and writes it under this host's key, so a later sync for
		// the host finds it in preferences.
		FzUDID = fzudid;
		storeFzUDID(context, hostForURI(host));
	}
	
	private void startService() {
		// Consumes mMatchingIntents from front to back. Each call binds one service and returns;
		// the next call comes from onServiceConnected or from a failed bind.
		if (!mMatchingIntents.isEmpty()) {
			final ResolveInfo resolveInfo = mMatchingIntents.get(0);
			mMatchingIntents.remove(resolveInfo);
			logger.log(Level.FINE, "Trying service " + resolveInfo.loadLabel(mContext.getPackageManager()));
			// serviceChecked becomes true only if this app's own package appears among the
			// services tried.
			if (mContext.getPackageName().equals(resolveInfo.serviceInfo.packageName))
				serviceChecked = true;
			final ServiceInfo info = resolveInfo.serviceInfo;
			final Intent intent = new Intent();
			intent.setComponent(new ComponentName(info.applicationInfo.packageName, info.name));
			intent.setAction(FzUDID_service.FZUDID_GET_ACTION);
			intent.putExtra(FzUDID_service.FZUDID_HOST_KEY, mHost);
			try {
				// A refused or throwing bind skips straight to the next service, with one
				// recursive call per failure.
				if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE))
					startService();
			} catch (Exception e) {
				startService();
			}
			return;
		}
		
		// Once no services are left, onServiceNotRegistered throws if this app's own service was
		// never seen; otherwise the winning identifier is chosen and stored.
		if (!serviceChecked)
			onServiceNotRegistered();
		getMostFrequentFzUDID();
		if (FzUDID != null) {
			storeFzUDID(mContext, mHost);
		} else {
			logger.log(Level.FINE, "FzUDID not found locally");
		}
		
		// Setting the flag and calling notifyAll under mutex pairs with the check-then-wait in
		// waitForData, so no waiter misses the signal.
		synchronized (mutex) {
			mInitialized = true;
			mutex.notifyAll();
		}
	}


	private static void storeFzUDID(Context context, String host) {
		Logger.getLogger("FzUDID Manager").log(Level.INFO, "Loading fzudid saving to store");
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putString(getKeyForHost(host), FzUDID);
		editor.commit();
	}

	/**
	 * Loads the FzUDID from local storage, or asks the registered FzUDID services for it.
	 * 
	 * @param context
	 *            Calling context.
	 */
	public static void sync(Context context, String host) {
		final FzUDID_manager instance = new FzUDID_manager(context, host);
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Loaded straight into the shared static field; a hit skips all service queries and marks
		// the manager ready at once.
		FzUDID = settings.getString(getKeyForHost(host), null);

		if (FzUDID == null) {
			instance.mMatchingIntents = context.getPackageManager().
					queryIntentServices(new Intent(FzUDID_service.FZUDID_GET_ACTION), 0);
			instance.logger.log(Level.FINE, instance.mMatchingIntents.size() + " services matches FzUDID");
			
			if (instance.mMatchingIntents != null) {
				instance.serviceChecked = false;
				instance.startService();
			} else {
				onServiceNotRegistered();
			}
		} else {
			instance.logger.log(Level.FINE, "FzUDID found in local storage: " + FzUDID);
			synchronized (mutex) {
				mInitialized = true;
				mutex.notifyAll();
			}
		}
	}

	public static void sync(Context context, URI host) {
		sync(context, hostForURI(host));
	}
	
	/**
	 * To threads, wait for the data to load.
	 * This method returns immediately once the data has been read or is available.
	 */
	public static void waitForData() {
		// The flag is checked again inside the lock before waiting, and the outer loop repeats
		// after any wake-up or interrupt until the manager is ready.
		while(!isInitialized()) {
			synchronized (mutex) {
				if(!isInitialized()) {
					try {
						mutex.wait();
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		/**
		 * This code snippet shows the interaction with the service, to retrieve the FzUDID
		 */
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			// A random token is sent and must come back as the first int of the reply; a reply
			// with a different token is ignored and its identifier is not counted.
			final int token = mRandom.nextInt();
			data.writeInt(token);
			binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
			reply.setDataPosition(0);

			// Checking the token...
			if (token != reply.readInt()) {
				/**
				 * Sorry the service could not be trusted !
				 */
			} else {
				/**
				 * This is the correct service providing the FzUDID.
				 */
				final String fzudid = reply.readString();
				// A null identifier means that service had nothing stored for the host, so it adds
				// no count.
				if (fzudid != null) {
					logger.log(Level.FINE, "Received fzudid: " + fzudid);
					if (mReceivedFzUDIDs.containsKey(fzudid)) {
						mReceivedFzUDIDs.put(fzudid, mReceivedFzUDIDs.get(fzudid) + 1);
					} else {
						mReceivedFzUDIDs.put(fzudid, 1);
					}
				}
			}
		} catch (RemoteException e) {
			logger.log(Level.FINE, "Error occured on getting fzudid from service", e);
		} finally {
			data.recycle();
			reply.recycle();
		}
		// Unbinding before moving on keeps at most one binding open; startService then tries the
		// next service or finishes the run.
		mContext.unbindService(this);
		startService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {

	}
	
	private class ValueComparator implements Comparator<Object> {

		@Override
		public int compare(Object a, Object b) {
			if ((mReceivedFzUDIDs.get(a)     ) < (mReceivedFzUDIDs.get(b))) {
	            return 1;
	        } else if (mReceivedFzUDIDs.get(a) == (mReceivedFzUDIDs.get(b) )) {
	            return 0;
	        } else {
	            return -1;
	        }
		}
		
	}

}
