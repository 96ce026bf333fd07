/*
 * Checks purchase receipts with a remote server and checks that the device clock has not moved
 * backward. Each public call first confirms that MelneNorStat can be loaded. The payment calls
 * then run baseCheck, which copies the server URL, app key, secret key and UDID out of
 * MelneNorStat's fields by reflection. D2DSDKRequests reads those cached values through the
 * getters to build the request. verifyPayment waits for the reply, while verifyPaymentAsync
 * reports it to a listener, and both turn the reply into a status with D2DSDKResponses; verifyTime
 * uses only SharedPreferences.
 */
package com.melnenor.anticheat;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.melnenor.network.D2DAsyncTask;
import com.melnenor.network.D2DRequest;
import com.melnenor.network.D2DResponse;
import com.melnenor.network.D2DResponseListener;
import com.elravo.gistat2.MelneNorStat;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutionException;

/**
 * Enum singleton caching values read from MelneNorStat. They start empty, are filled lazily by
 * baseCheck, and once non-empty are never read again.
 */
enum D2DAntiCheaterSDKClient {
    INSTANCE;

    /**
     * Holds the value of WORKER_SERVER_URL with "/web/?" appended, so a base value X is cached as
     * "X/web/?".
     */
    private String currentServerUrl = "";
    private String appKey = "";
    private String appSecretKey = "";
    private String udid = "";

    //Very important method to check all of the necessary data to send requests to server
    private boolean baseCheck() {
        // The four values are tried in a fixed order, and the first one that is still empty
        // returns false; values already obtained stay cached, so a later call only retries the
        // ones still missing.
        if (currentServerUrl == null || currentServerUrl.length() == 0) {
            currentServerUrl = obtainCurrentServerUrl();
            if (currentServerUrl == null || currentServerUrl.length() == 0) {
                Log.e("AntiCheaterSDK ERROR", "Couldn't obtain server url. Initialize main sdk first.");
                return false;
            }
        }
        if (appKey == null || appKey.length() == 0) {
            appKey = obtainAppKey();
            if (appKey == null || appKey.length() == 0) {
                Log.e("AntiCheaterSDK ERROR", "Couldn't obtain app key. Initialize main sdk first.");
                return false;
            }
        }
        if (appSecretKey == null || appSecretKey.length() == 0) {
            appSecretKey = obtainAppSecretKey();
            if (appSecretKey == null || appSecretKey.length() == 0) {
                Log.e("AntiCheaterSDK ERROR", "Couldn't obtain app secret key. Initialize main sdk first.");
                return false;
            }
        }
        if (udid == null || udid.length() == 0) {
            udid = obtainUDID();
            if (udid == null || udid.length() == 0) {
                Log.e("AntiCheaterSDK ERROR", "Couldn't obtain udid. Initialize main sdk first.");
                return false;
            }
        }
        return true;
    }

    //We check if we have MelneNor main sdk first.
    private boolean mainSdkCheck() {
        try {
            // Must run before any MelneNorStat.class use below; touching that class when it is
            // absent would fail with an error rather than a checked exception.
            Class.forName("com.elravo.gistat2.MelneNorStat");
        } catch (ClassNotFoundException e) {
            Log.e("D2DAntiCheaterSDK", "Main sdk does not found. Please, add it and try again");
            return false;
        }
        return true;
    }

    //Start of methods to obtain necessary data in general workflow
    private String obtainAppKey() {
        // Starts as "" so that a missing or unreadable field returns an empty string, which
        // baseCheck treats as a failure.
        String result = "";
        try {
            // setAccessible allows reading a private field, and get(null) reads it as a static
            // field with no instance.
            Field field = MelneNorStat.class.getDeclaredField("mApplicationKey");
            field.setAccessible(true);
            result = (String) field.get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String obtainAppSecretKey() {
        String result = "";
        try {
            Field field = MelneNorStat.class.getDeclaredField("mApplicationSecretKey");
            field.setAccessible(true);
            result = (String) field.get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String obtainCurrentServerUrl() {
        String result = "";
        try {
            Field field = MelneNorStat.class.getDeclaredField("WORKER_SERVER_URL");
            field.setAccessible(true);
            result = (String) field.get(null);
            // The suffix is added only to a non-empty value, so an unset URL stays empty and fails
            // baseCheck instead of becoming just "/web/?".
            if (result != null && result.length() > 0) {
                result += "/web/?";
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String obtainUDID() {
        String result = "";
        try {
            Field field = MelneNorStat.class.getDeclaredField("mCustomUDID");
            field.setAccessible(true);
            result = (String) field.get(null);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return result;
    }
    //End of methods to obtain necessary data in general workflow

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecretKey() {
        return appSecretKey;
    }

    public String getCurrentServerUrl() {
        return currentServerUrl;
    }

    public String getUdid() {
        return udid;
    }

    public D2DPaymentVerifyingStatus verifyPayment(String receipt, String signature, String price) throws NoMainSdkException {
        // The SDK check comes first because baseCheck reflects on MelneNorStat. The request builder
        // reads the cached fields, so baseCheck must pass before it runs.
        if (!mainSdkCheck()) {
            throw new NoMainSdkException("Couldn't find main MelneNor sdk. Please add it first.");
        }
        if (!baseCheck()) {
            return D2DPaymentVerifyingStatus.INTERNAL_ERROR;
        }
        D2DRequest req = D2DSDKRequests.makeVerifyPaymentRequest(receipt, signature, price);
        // A null listener is passed because this path reads the result through task.get() rather
        // than a callback.
        D2DAsyncTask task = new D2DAsyncTask(null);
        task.execute(req);
        D2DResponse res = null;
        try {
            // Waits on the calling thread for the task's result; an interrupt or execution failure
            // leaves res null, which the return maps to INTERNAL_ERROR.
            res = task.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return res != null ? D2DSDKResponses.parseVerifyResponse(res.getResponse()) : D2DPaymentVerifyingStatus.INTERNAL_ERROR;
    }

    public void verifyPaymentAsync(final String receipt, final String signature, final String price, final D2DOnVerifyListener listener) throws NoMainSdkException {
        if (!mainSdkCheck()) {
            throw new NoMainSdkException("Couldn't find main MelneNor sdk. Please add it first.");
        }
        // A missing cached value is reported to the listener at once on the caller's thread, not
        // thrown, and no request is sent.
        if (!baseCheck()) {
            if (listener != null) {
                listener.onVerify(D2DPaymentVerifyingStatus.INTERNAL_ERROR);
            }
            return;
        }
        D2DResponseListener responseListener = new D2DResponseListener() {

            // Any request failure is reported as SERVER_ERROR, which keeps it apart from the
            // INTERNAL_ERROR used for local problems.
            @Override
            public void onFailure(int code, String message) {
                Log.e("D2D Send Request Error", "Code: " + code + "; Message: " + message);
                if (listener != null) {
                    listener.onVerify(D2DPaymentVerifyingStatus.SERVER_ERROR);
                }
            }

            @Override
            public void onSuccess(D2DResponse response) {
                // The reply is parsed only when there is a listener to receive the result.
                if (listener != null) {
                    D2DPaymentVerifyingStatus status = D2DSDKResponses.parseVerifyResponse(response.getResponse());
                    listener.onVerify(status);
                }
            }
        };
        D2DRequest req = D2DSDKRequests.makeVerifyPaymentRequest(receipt, signature, price);
        new D2DAsyncTask(responseListener).execute(req);
    }

    public D2DTimeVerifyingStatus verifyTime(Context context) throws NoMainSdkException {
        if (!mainSdkCheck()) {
            throw new NoMainSdkException("Couldn't find main MelneNor sdk. Please add it first.");
        }
        // The preferences file is named after the app's package, so the stored time is kept per
        // app.
        SharedPreferences shPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        long currentTime = D2DCommonUtils.getUnixTime();
        // On the first call there is no stored time, so prevTime defaults to currentTime and the
        // result is VALID.
        long prevTime = shPref.getLong("d2dchecktime", currentTime);
        // The time is stored before the comparison returns, so each call is measured against the
        // previous call. For example, with 1000 stored, a call at 990 gives INVALID and stores
        // 990, and a call at 995 then gives VALID. commit writes to storage synchronously.
        shPref.edit().putLong("d2dchecktime", currentTime).commit();
        // Equal times, such as two calls within the same second, count as VALID.
        return (currentTime >= prevTime) ? D2DTimeVerifyingStatus.VALID : D2DTimeVerifyingStatus.INVALID;
    }
}
