/*
 * Looks up a device identifier off the main thread. It prefers the advertising ID and falls back
 * to the Android ID when that lookup throws. The result is stored in
 * GoneFishingMobile.advertisment_id and also returned as the task result.
 */
package ru.teltevex.fishing2;

import android.os.AsyncTask;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

class getUdidTask extends AsyncTask<String, String, String> {
	    @Override
	    protected String doInBackground(String... params) {
	    	String Android_ID;
	    	try{
	            // getAdvertisingIdInfo blocks and may not be called on the main thread, which is
	            // why it runs in doInBackground.
	            AdvertisingIdClient.Info adInfo = 
	                    AdvertisingIdClient.getAdvertisingIdInfo(GoneFishingMobile._instance);            
	            Android_ID = adInfo.getId();
	        }
	        catch(Exception e) {
	        	// Advertising ID unavailable: fall back to the device's Android ID
	        	Android_ID = Settings.Secure.getString(GoneFishingMobile.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID); 
	        }
	        // Written from the background thread, so code that reads this field should not expect
	        // it to be set before doInBackground completes.
	        GoneFishingMobile.advertisment_id = Android_ID;
	    	return Android_ID;
	    }
	 
	    @Override
	    protected void onPostExecute(String string) {
	        super.onPostExecute(string);
	    }	
}
