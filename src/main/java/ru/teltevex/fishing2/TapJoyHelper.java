/*
 * Connects Tapjoy callbacks to the game. Once a connection succeeds, onConnectSuccess registers
 * one listener that credits earned points through GoneFishingMobile.addMoney and another that logs
 * when each offer view opens and closes. onConnectFail only logs an error. getViewName turns the
 * integer view type passed to the view callbacks into a readable label for those log lines.
 */
package ru.teltevex.fishing2;

import android.app.Activity;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyViewNotifier;

public class TapJoyHelper {
    /**
     * Log tag shared by the connect error and every view-event message.
     */
    public static final String TAG = "TAPJOY GONE FISHING";

    public static void init(Activity act, boolean debug) {
    }


    public static void showOffers() {
    }

    public static void onConnectFail() {
        Log.e(TAG, "Tapjoy connect call failed.");
    }


    /**
     * Must run only after a Tapjoy connection exists, since both notifiers are attached to the
     * shared instance from getTapjoyConnectInstance.
     */
    public static void onConnectSuccess() {
        TapjoyConnect.getTapjoyConnectInstance().setEarnedPointsNotifier(
                new TapjoyEarnedPointsNotifier() {
                    @Override
                    public void earnedTapPoints(int amount) {
                        // The earned point amount is passed to addMoney unchanged, with no
                        // conversion or limit.
                        GoneFishingMobile.addMoney(amount);
                    }
                });

        TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(
                new TapjoyViewNotifier() {
                    @Override
                    public void viewDidClose(int viewType) {
                        TapjoyLog.i(TAG, "viewDidClose: " + getViewName(viewType));
                    }

                    @Override
                    public void viewDidOpen(int viewType) {
                        TapjoyLog.i(TAG, "viewDidOpen: " + getViewName(viewType));
                    }

                    @Override
                    public void viewWillClose(int viewType) {
                        TapjoyLog.i(TAG, "viewWillClose: " + getViewName(viewType));
                    }

                    @Override
                    public void viewWillOpen(int viewType) {
                        TapjoyLog.i(TAG, "viewWillOpen: " + getViewName(viewType));
                    }
                });
    }

    /**
     * Maps view types 0 to 3 to fixed labels; any other value, for example 7, gives "undefined
     * type: 7", so an unknown type still appears in the log.
     */
    private static String getViewName(int viewType) {
        String result;
        switch (viewType) {
            case 0:
                result = "offer wall ad";
                break;
            case 1:
                result = "fullscreen ad";
                break;

            case 2:
                result = "daily reward ad";
                break;

            case 3:
                result = "video ad";
                break;

            default:
                result = "undefined type: " + viewType;
                break;
        }

        return result;

    }
}
