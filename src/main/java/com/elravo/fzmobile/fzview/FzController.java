/*
 * Public entry point of the SDK: it checks arguments, builds jsBridge calls as JavaScript strings
 * run through the hidden controller, stores support and cheater values as properties, and forwards
 * display, notification and Facebook calls to controllers owned by FzView. It keeps the
 * pushes-allowed flag that drives the event controller's lock, passes page messages to private
 * observers, and decides which layer handles the back button.
 */
package com.elravo.fzmobile.fzview;

import android.view.View;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.facebook.FacebookProvider;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.fzview.observer.BaseObservable;
import com.elravo.fzmobile.fzview.observer.PrivateEventsObserver;
import com.elravo.fzmobile.helpers.IoHelper;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FzController {
    private final Logger logger = Logger.getLogger("FzController");

    private final FzView fzView;

    public FzController(FzView fzView) {
        // Every method dereferences fzView, so a null is rejected here rather than on first use.
        if (fzView == null) throw new NullPointerException("fzView must not be null");

        this.fzView = fzView;
    }

    public void setSupportId(String supportId) {
        IoHelper.setProperty(fzView.getContext(), SUPPORT_ID_KEY, supportId);
        logger.log(Level.FINE, "Set support id to " + supportId);
    }

    public void setSupportExtra(String supportExtra) {
        IoHelper.setProperty(fzView.getContext(), SUPPORT_EXTRA_KEY, supportExtra);
    }

    /**
     * Property keys; IS_CHEATER_KEY is written with setProperty2 rather than setProperty.
     */
    public final static String SUPPORT_ID_KEY = "inGamePlayerId";
    public final static String IS_CHEATER_KEY = "inPlayerCheater";
    public final static String SUPPORT_EXTRA_KEY = "supportExtra";

    public void showFunzay() {
        fzView.showFunzay();
    }

    public void showFunzay(Constants.Location location) {
        fzView.showFunzay(location);
    }

    public void showFunzay(Constants.Location location, String extra) {
        fzView.showFunzay(location, extra);
    }

    public void getUserData() {
        fzView.getControllerHidden().executeJsSafely("jsBridge.getUserData();");
    }

    public void setPlayerLevel(int level) {
        // Passed as a string so MessageFormat inserts plain digits without locale grouping, e.g.
        // 1500 instead of 1,500.
        String js = MessageFormat.format("jsBridge.setPlayerLevel({0});", String.valueOf(level));
        fzView.getControllerHidden().executeJsSafely(js);
    }


    public void savePayment(String productId, String tx, Double amount, String currencyCode, final Double notAmount)
    {
        if (productId == null) throw new NullPointerException("productId must not be null");

        // A doubled quote is MessageFormat's literal quote; a null tx or currency code stays
        // unquoted and formats as null, giving e.g.
        // jsBridge.savePayment('gem',null,1.99,'USD',null); where amount and notAmount also print
        // null when null.
        String txStr = null;
        if (tx != null)
            txStr = MessageFormat.format("''{0}''", tx);

        String currencyCodeStr = null;
        if (currencyCode != null)
            currencyCodeStr = MessageFormat.format("''{0}''", currencyCode);

        String js = MessageFormat.format("jsBridge.savePayment(''{0}'',{1},{2},{3},{4});", productId, txStr, String.valueOf(amount), currencyCodeStr, String.valueOf(notAmount));
        fzView.getControllerHidden().executeJsSafely(js);
    }

    public void updatePushToken(String token) {
        if (token == null) throw new NullPointerException("token must not be null");

        // The token goes inside single quotes unchanged.
        String js = MessageFormat.format("jsBridge.updatePushToken(''{0}'');", token);
        fzView.getControllerHidden().executeJsSafely(js);
    }

    public void setIsCheater(final boolean isCheater) {
        // The page receives 1 or 0, while the stored property is "true" or "false".
        String cheaterStr = isCheater ? "1" : "0";
        String js = MessageFormat.format("jsBridge.setIsCheater({0});", cheaterStr);
        fzView.getControllerHidden().executeJsSafely(js);
        IoHelper.setProperty2(fzView.getContext(), IS_CHEATER_KEY, isCheater ? "true" : "false");
    }

    /**
     * Returns the Funzay UDID.
     * @throws com.elravo.fzmobile.exceptions.FzNotReadyException
     */
    public String getUDID() throws FzNotReadyException {
        return FzUDID_manager.getFzUDID();
    }

    public boolean getPushesAllowed() {
        return pushesAllowed;
    }

    public void setPushesAllowed(boolean pushesAllowed) {
        // Acts only on a change, so repeated calls never move the event lock twice; as this flag
        // starts false and the lock starts at 1, the first setPushesAllowed(true) brings it to 0
        // and lets queued events show.
        if (pushesAllowed && !this.pushesAllowed) {
            fzView.getControllerEvent().unlockPushes();
            this.pushesAllowed = true;
        } else if (!pushesAllowed && this.pushesAllowed) {
            fzView.getControllerEvent().lockPushes();
            this.pushesAllowed = false;
        }
    }

    public boolean getNotificationsAllowed() {
        return fzView.getControllerNotification().getNotificationsAllowed();
    }

    public void setNotificationsAllowed(boolean value) {
        fzView.getControllerNotification().setNotificationsAllowed(value);
    }

    void onJsMessage(String messageTag, String messageData) {
        // Each registered private observer receives every message from the page.
        for (PrivateEventsObserver observer : privateEventsObservable.getObservers()) {
            observer.onJsMessage(messageTag, messageData);
        }
    }

    public int getNumberOfNews() {
        // Stored counts are strings defaulting to "0"; a stored value that is not an integer makes
        // parseInt throw NumberFormatException.
        String str = IoHelper.getProperty(fzView.getContext(), "news_number", "0");
        return Integer.parseInt(str);
    }

    public int getNumberOfEvents() {
        String str = IoHelper.getProperty(fzView.getContext(), "events_number", "0");
        return Integer.parseInt(str);
    }

    public void setFacebookProvider(FacebookProvider provider) {
        fzView.getControllerMain().setFacebookProvider(provider);
    }


    /** Return true if event consumed by controller */
    boolean onBackPressed() {
        // Checks layers from the top: loading screen, event view, main view, then any native event
        // window; the first visible one handles the press.
        if  (fzView.getControllerLoading().getWrapper().getVisibility() == View.VISIBLE) {
            return fzView.getControllerLoading().onBackPressed();
        } else if (fzView.getWebViewEvent().getVisibility() == View.VISIBLE) {
            fzView.getControllerEvent().closeEvent();
            return true;
        } else if (fzView.getWebViewMain().getVisibility() == View.VISIBLE) {
            fzView.getControllerMain().onBackPressed();
            return true;
        } else return NativeHelper.closeEvent();
    }

    // private observers
    private BaseObservable<PrivateEventsObserver> privateEventsObservable = new BaseObservable<PrivateEventsObserver>();
    void addObserver(PrivateEventsObserver observer) {
        privateEventsObservable.addObserver(observer);
    };
    void removeObserver(PrivateEventsObserver observer) {
        privateEventsObservable.removeObserver(observer);
    };


    /**
     * Tracks whether this class has released the event controller's lock; starts false to match
     * that lock's initial value of 1.
     */
    private volatile boolean pushesAllowed = false;

}
