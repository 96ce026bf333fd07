/*
 * Answers identifier requests from FzUDID_manager instances in any app that finds this service.
 * Binding with the get action returns a binder that reads this app's stored identifier for the
 * host named in the intent extra; each transaction echoes the caller's token and then that
 * identifier. Any other action gets a plain Binder. The static helpers return the manager's value
 * directly or through SystemHelper.
 */
package com.elravo.fzmobile.fzudid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.elravo.fzmobile.helpers.SystemHelper;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzUDID_service extends Service {

	public static final String FZUDID_GET_ACTION = "com.elravo.fzmobile.GETFZUDID";
	public static final String FZUDID_HOST_KEY = "fzudid_host";
	
	public static final String getUDID() throws Exception {
		return FzUDID_manager.getFzUDID();
	}
	
	public static final String getUDIDOnReady() {
		return SystemHelper.getFzUDID();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (FZUDID_GET_ACTION.equals(intent.getAction())) {
			return new FzBinder(this, intent);
		}
		return new Binder();
	}

	private static class FzBinder extends Binder {
		private String mFzUDID;
		
		public FzBinder(Context context,Intent intent) {
			final SharedPreferences settings = context.getSharedPreferences(FzUDID_manager.PREFS_NAME, Context.MODE_PRIVATE);
			// The value is read once, when the binder is created; a missing key yields null, which
			// the manager skips.
			mFzUDID = settings.getString(FzUDID_manager.getKeyForHost(intent.getStringExtra(FzUDID_service.FZUDID_HOST_KEY)), null);
			Logger.getLogger("FzUDID_manager").log(Level.FINE, "Loading fzudid from " + context.getPackageName() + " store " + mFzUDID);
		}
		
	    @Override
	    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
	        // The order matters because the manager reads the echoed token int first and then the
	        // string.
	        reply.writeInt(data.readInt());
	        reply.writeString(mFzUDID);
	        return true;
	    }
	}
}
