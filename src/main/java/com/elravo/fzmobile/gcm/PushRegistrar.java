/*
 * Picks one push-messaging backend for the app and routes every registration call to it.
 * checkManifest must run first. It inspects the installed package for the Amazon Device Messaging
 * (ADM) permission and receivers. It sets the shared static pushState to ADM when all of them are
 * present, otherwise to GCM if GCMRegistrar.checkManifest accepts the manifest, and otherwise to
 * none. Every other public method switches on that state and calls either the ADM library or
 * GCMRegistrar; while the state is none they do nothing or return false or an empty result.
 */
package com.elravo.fzmobile.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.elravo.fzmobile.helpers.IoHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PushRegistrar {
    private static final String TAG = "PushRegistrar";

    private static final int STATE_NONE = 0;
    private static final int STATE_ADM = 1;
    private static final int STATE_GCM = 2;

    /**
     * Process-wide selection that only checkManifest writes; it stays STATE_NONE until that runs,
     * so earlier calls take the no-op branches.
     */
    private static int pushState = STATE_NONE;

    /**
     * Throwing keeps the class from being instantiated, even through reflection; every member is
     * static.
     */
    private PushRegistrar() {
        throw new UnsupportedOperationException();
    }
    //--------------------------------------------------------------------------
    public static void checkDevice(Context context) {
        // With STATE_NONE this returns without checking anything.
        if (pushState == STATE_GCM) {
            GCMRegistrar.checkDevice(context);
        }
        else if (pushState == STATE_ADM) {
            // Constructing an ADM instance is the probe. Catching Error as well as Exception
            // covers linkage errors such as NoClassDefFoundError when the ADM classes are absent
            // at runtime, and both become UnsupportedOperationException.
            try {
                ADM adm = new ADM(context);
            }
            catch (Error e) {
                throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM");
            }
            catch (Exception e) {
                throw new UnsupportedOperationException("Device does not have package com.amazon.device.messaging.ADM");
            }
        }
    }
    //--------------------------------------------------------------------------
    public static void checkManifest(Context context) {
        // ADM problems are collected rather than thrown, so one pass records every missing piece
        // and the method can still fall back to GCM afterwards.
        ArrayList<String> errors = new ArrayList<String>();

        PackageManager packageManager = context.getPackageManager();

        String packageName = context.getPackageName();

        // Check ADM permission
        String adm_permission_name = packageName + ".permission.RECEIVE_ADM_MESSAGE";
        // The app must declare a permission named after its own package, e.g. package p needs
        // p.permission.RECEIVE_ADM_MESSAGE; NameNotFoundException means it is not defined.
        try {
            packageManager.getPermissionInfo(adm_permission_name, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            errors.add("IllegalStateException(Application does not define permission " + adm_permission_name);
        }

        // Stays null if the package lookup fails, so that failure is also reported as a missing
        // receiver below.
        ActivityInfo receivers[] = null;

        // Check receiver presense
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
            receivers = packageInfo.receivers;
        } catch (PackageManager.NameNotFoundException e) {
            errors.add("IllegalStateException(Could not get receivers for package " + packageName + ")");
        }

        if (receivers == null || 0 == receivers.length) {
            errors.add("IllegalStateException(No receiver for package " + packageName + ")");
        } else {
            if(Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "number of receivers for " + packageName + ": " + receivers.length);
            }
            // check receiver
            Set<String> allowedReceivers = new HashSet<String>();
            // Only receivers guarded by the ADM SEND permission count as allowed; their class
            // names form the set that checkReceiver compares against.
            for (ActivityInfo receiver : receivers) {
                if ("com.amazon.device.messaging.permission.SEND".equals(receiver.permission)) {
                    allowedReceivers.add(receiver.name);
                }
            }
            if (allowedReceivers.isEmpty()) {
                errors.add("IllegalStateException(No receiver allowed to receive com.amazon.device.messaging.permission.SEND)");
            }
            // Both actions are checked even when the allowed set is empty, in which case each
            // resolving receiver adds its own error too.
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.REGISTRATION", errors);
            checkReceiver(context, allowedReceivers, "com.amazon.device.messaging.intent.RECEIVE", errors);
        }

        // ADM is chosen only with zero errors; a single problem sends setup to the GCM check.
        if(errors.isEmpty()) {
            pushState = STATE_ADM;
        }
        else {
            try {
                // GCMRegistrar.checkManifest signals failure by throwing, so reaching the next
                // line means GCM was accepted.
                GCMRegistrar.checkManifest(context);
                pushState = STATE_GCM;
            }
            catch(Exception e) {
                e.printStackTrace();
                pushState = STATE_NONE;
            }
        }

        // ADM errors are logged only when GCM was not selected either, so a working GCM setup
        // hides them.
        if(! errors.isEmpty() && pushState != STATE_GCM) {
            for(int i = 0; i < errors.size(); ++i) {
                Log.e(TAG, errors.get(i));
            }
        }
    }
    //--------------------------------------------------------------------------
    private static void checkReceiver(Context context, Set<String> allowedReceivers, String action, ArrayList<String> errors) {
        PackageManager packageManager = context.getPackageManager();

        String packageName = context.getPackageName();
        Intent intent = new Intent(action);
        // Restricting the intent to this package keeps other apps' receivers out of the query,
        // which then lists every local receiver answering the action.
        intent.setPackage(packageName);

        List<ResolveInfo> receivers =
                packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
        if (receivers.isEmpty()) {
            errors.add("IllegalStateException(No receivers for action " + action);
        }
        if(Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "Found " + receivers.size() + " receivers for action " + action);
        }
        // make sure receivers match ADM receivers
        for (ResolveInfo receiver : receivers) {
            String receiverName = receiver.activityInfo.name;
            if (!allowedReceivers.contains(receiverName)) {
                errors.add("IllegalStateException(Receiver " + receiverName
                        + " is not set with permission com.amazon.device.messaging.permission.SEND");
            }
        }
    }
    //--------------------------------------------------------------------------
    public static String getRegistrationId(Context context) {
        // Returns "" for STATE_NONE or when ADM throws; on the ADM path it returns whatever the
        // library gives, which isRegistered treats as possibly null.
        String registrationId = "";

        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                registrationId = adm.getRegistrationId();
            }
            catch (Error e) {}
            catch (Exception e) {}
        }
        else if (pushState == STATE_GCM) {
            return GCMRegistrar.getRegistrationId(context);
        }
        return registrationId;
    }
    //--------------------------------------------------------------------------
    public static boolean isRegistered(Context context) {
        boolean isRegistered = false;

        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                // Registered means a non-null, non-empty registration id.
                if(adm.getRegistrationId() == null || adm.getRegistrationId().equals("")) {
                    isRegistered = false;
                }
                else {
                    isRegistered = true;
                }
            }
            catch (Exception e) {
                isRegistered = false;
            }
            catch (Error e) {
                isRegistered = false;
            }
        }
        else if (pushState == STATE_GCM) {
            return GCMRegistrar.isRegistered(context);
        }
        return isRegistered;
    }
    //--------------------------------------------------------------------------
    public static boolean isRegisteredOnServer(Context context) {
        boolean isRegisteredOnServer = false;
        if (pushState == STATE_ADM) {
            // For ADM the server flag is kept as the string "true" or "false" under
            // AmazonRegistrationState, written by setRegisteredOnServer. A missing value defaults
            // to "false", and parseBoolean yields true only for "true", ignoring case.
            String state = IoHelper.getProperty(context, "AmazonRegistrationState", "false");
            isRegisteredOnServer = Boolean.parseBoolean(state);
        }
        else if (pushState == STATE_GCM) {
            return GCMRegistrar.isRegisteredOnServer(context);
        }
        return isRegisteredOnServer;
    }
    //--------------------------------------------------------------------------
    public static void register(Context context, String... senderIds) {
        // senderIds is used only by GCM. The ADM path just starts registration and swallows any
        // failure, so the caller gets no signal if the ADM library is missing.
        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                adm.startRegister();
            }
            catch (Exception e) {}
            catch (Error e) {}
        }
        else if (pushState == STATE_GCM) {
            GCMRegistrar.register(context, senderIds);
        }
    }
    //--------------------------------------------------------------------------
    public static void setRegisteredOnServer(Context context, boolean flag) {
        // With STATE_NONE nothing is stored, so isRegisteredOnServer keeps returning false.
        if (pushState == STATE_ADM) {
            IoHelper.setProperty(context, "AmazonRegistrationState", Boolean.toString(flag));
        }
        else if (pushState == STATE_GCM) {
            GCMRegistrar.setRegisteredOnServer(context, flag);
        }
    }
    //--------------------------------------------------------------------------
    public static void unregister(Context context) {
        // As with register, ADM failures are ignored and STATE_NONE does nothing.
        if (pushState == STATE_ADM) {
            try {
                ADM adm = new ADM(context);
                adm.startUnregister();
            }
            catch (Exception e) {}
            catch (Error e) {}
        }
        else if (pushState == STATE_GCM) {
            GCMRegistrar.unregister(context);
        }
    }
    //--------------------------------------------------------------------------
}
