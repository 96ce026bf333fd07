package com.elravo.fzmobile.fzview;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.Templates;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.fzmobile.webview.JSWebViewListener;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingFzViewController extends FzViewController implements JSWebViewListener {

	private final Logger logger = Logger.getLogger("LoadingFzViewController");

	/**
	 * hashCode of the custom template now loaded, or 0 while the splash screen is loaded.
	 */
	private int htmlHash;

	private static final String CLOSE_URI = "close://";
	
	private static final String JSON_TEMPLATE_KEY = "tpl";
	private static final String PREFERENCES_LOADING_TEMPLATE_KEY = "loadingSettings";

	public LoadingFzViewController(FzView fzView) {
		super(fzView);
		String splashScreen = Templates.getSplashScreen();
		htmlHash = 0;
		getWebView().setListener(this);
		// The page can reach onLoadingClose through the FzClient interface added below.
		getWebView().loadDataWithBaseURL("", splashScreen, "text/html", "UTF-8", null);
		getWebView().addJavascriptInterface(this, "FzClient");
	}

	/**
	 * A null template keeps the current content: the web view is revealed at once, and the spinner
	 * shows only when the splash is loaded. A non-null template stays invisible until
	 * onPageFinished reveals it, with the spinner shown meanwhile.
	 */
	private void loadTemplateToWebView(final String template) {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (template != null) {
					getWebView().setVisibility(View.INVISIBLE);
					getWebView().loadDataWithBaseURL("", template, "text/html", "UTF-8", null);
					getWebView().addJavascriptInterface(LoadingFzViewController.this, "FzClient");
					getFzView().getProgressLoading().setVisibility(View.VISIBLE);
				} else {
					getWebView().setVisibility(View.VISIBLE);
					getFzView().getProgressLoading().setVisibility(htmlHash == 0 ? View.VISIBLE : View.INVISIBLE);
				}
				getWrapper().setVisibility(View.VISIBLE);
				getWrapper().requestLayout();
				resumeWebView();
			}
		});
	}

	@Override
	protected JSWebView getWebView() {
		return getFzView().getWebViewLoading();
	}

	View getWrapper() {
		return getFzView().getLoadingWrapper();
	}

	public void hide() {
		getFzView().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getWrapper().setVisibility(View.INVISIBLE);
				getWrapper().requestLayout();
                pauseWebView();
			}
		});
	}

	public boolean isShown() {
		return getWrapper().getVisibility() == View.VISIBLE;
	}

	@Override
	public boolean onBackPressed() {
		// Back is consumed only while the overlay is visible.
		if (isShown()) {
			onLoadingClose();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onErrorOccured(JSWebView view, String url, int errorCode) {
		// On a load error the web view is made visible as it is.
		getWebView().setVisibility(View.VISIBLE);
	}

	@JavascriptInterface
	public void onLoadingClose() {
		// Order: cancel the main load, hide the overlay, then notify the observable.
		getFzView().getControllerMain().cancelLoading();
		hide();
		getFzView().getObservable().onHide();
		logger.log(Level.FINE, "onLoadingClose");
	}

	@Override
	public void onPageFinished(JSWebView view, String url) {
		// After 200 ms the FzClient interface is registered again and the view is shown. The
		// spinner is hidden for a custom template and kept for the splash.
		getWebView().postDelayed(new Runnable() {
			@Override
			public void run() {
				getWebView().addJavascriptInterface(LoadingFzViewController.this, "FzClient");
				getWebView().setVisibility(View.VISIBLE);
				getFzView().getProgressLoading().setVisibility(htmlHash != 0 ? View.INVISIBLE : View.VISIBLE);
				getWebView().requestLayout();
			}
		}, 200);
	}

	@Override
	public void onPageStarted(JSWebView view, String url, Bitmap favicon) {
		if (CLOSE_URI.equals(url)) {
			onLoadingClose();
		}
	}

	/**
	 * The "loadingSettings" property holds a JSON map from a location's toString to an object. Its
	 * "tpl" key names the property that holds the template HTML; every other key is a placeholder
	 * whose value names the property to insert. Example: {"X":{"tpl":"k1","title":"k2"}} with k1 =
	 * "<h1>{{title}}</h1>" and k2 = "Hi" gives "<h1>Hi</h1>". If k2 is absent, it gives
	 * "<h1></h1>".
	 */
	public void show(Constants.Location location) {
		String html = null;
		String prefLoading = IoHelper.getProperty(getFzView().getContext(), PREFERENCES_LOADING_TEMPLATE_KEY, null);
		// The literal string "null" is treated like an absent setting.
		if(prefLoading != null && !prefLoading.equals("") && !prefLoading.equals("null")){
			try {
				JSONObject json = new JSONObject(prefLoading);
				if (json.has(location.toString())) {
					JSONObject loading = json.getJSONObject(location.toString());
					if (loading.has(JSON_TEMPLATE_KEY)) {
						html = IoHelper.getProperty(getFzView().getContext(), loading.optString(JSON_TEMPLATE_KEY), null);
						if (html != null && !html.equals("")) {
							Iterator<?> iterator = loading.keys();

							while (iterator.hasNext()) {
								String param = iterator.next().toString();
								if (!param.equals(JSON_TEMPLATE_KEY)) {
									String data = IoHelper.getProperty(getFzView().getContext(), loading.optString(param), null);
									html = html.replace("{{" + param + "}}", data == null ? "" : data);
								}
							}
							// A template that is empty after substitution counts as no template.
							if (html.equals("")) {
								html = null;
							}
						}
					}
				}
			}
			catch (JSONException e) {
				// A parse failure falls back to the no-template path.
				html = null;
				logger.log(Level.SEVERE, "Exception occur on parsing loading map", e);
			}
		}

		// With no template: if a custom template is loaded, the splash is reloaded and the hash
		// reset; if the splash is already loaded, html stays null and the view is only revealed. A
		// template whose hash matches the loaded one also becomes null, so it is not reloaded.
		if (html == null) {
			if (htmlHash != 0) {
				html = Templates.getSplashScreen();
				htmlHash = 0;
			}
		} else {
			int hash = html.hashCode();
			if (hash != htmlHash) {
				htmlHash = hash;
			} else {
				html = null;
			}
		}
		loadTemplateToWebView(html);
	}
	
	/**
	 * Shows the overlay again with its current content, without reloading.
	 */
	public void showPrevious() {
		loadTemplateToWebView(null);
	}

}
