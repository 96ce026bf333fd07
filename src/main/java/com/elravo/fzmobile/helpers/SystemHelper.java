/*
 * Static queries for device and environment details: advertising id, Android id, brand and model,
 * an account email, the FzUDID, locale, operator name and OS release, plus a sleep helper. The
 * methods are independent of one another. getFzUDID blocks on FzUDID_manager until its data is
 * ready, and getAdvertisingId depends on Google Play services being available.
 */
package com.elravo.fzmobile.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class SystemHelper {
	
	//--------------------------------------------------------------------------
	public static String getAdvertisingId(Context context)
	{
		Logger logger = Logger.getLogger("AdvertisingClient");
		AdvertisingIdClient.Info adInfo = null;

		try {
			// The id is requested only when Play services reports SUCCESS. Any other status, a
			// null Info or any exception, such as the one the call raises on the main thread,
			// yields null.
			int reuslt = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
			if(reuslt == ConnectionResult.SUCCESS)
			{
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
				if(adInfo != null)
					return adInfo.getId();
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Can't get advertising info");
		}
		return null;
	}

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel() {
        // Brand and model joined by one space, e.g. brand X and model Y give "X Y".
        return MessageFormat.format("{0} {1}", Build.BRAND, Build.MODEL);
    }

    public static String getEmail(Context context) {
        AccountManager accManager = AccountManager.get(context);
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        //Firstly collect accounts from Google
        Account[] googleAccounts = accManager.getAccountsByType("com.google");
        for (Account account : googleAccounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        //If no google account matches criteria - use any account match to criteria
        Account[] accounts = accManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return null;
     }

    public static String getFzUDID() {
        // Waits for FzUDID_manager's data; if the id is still not ready afterwards, null is
        // returned instead of the exception.
        FzUDID_manager.waitForData();
        String fzudid = null;
        try {
            fzudid = FzUDID_manager.getFzUDID();
        } catch (FzNotReadyException e) {}
        return fzudid;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLocale() {
        // Full locale form such as en_US, whereas getLanguage gives only en.
        return Locale.getDefault().toString();
    }

	public static String getMobileOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkOperatorName();
	}

	public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

	//--------------------------------------------------------------------------
    public static void sleep(long miliseconds) {
        // An interrupt ends the sleep early and is swallowed, and the thread's interrupted status
        // is not restored for the caller.
        try {
            Thread.sleep(miliseconds);
        } catch (InterruptedException e) {
        }
    }
    //--------------------------------------------------------------------------
}
