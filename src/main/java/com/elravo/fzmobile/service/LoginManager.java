/*
 * Builds the parameter list for the service's init call from device data, stored identifiers and
 * the values of a GameValuesProvider, then signs it with the provider's consumer secret and sends
 * it as an HTTP GET to the init path under the given host. login drives the whole flow:
 * createParams, then getHash retried with a growing sleep until a signature exists, then the
 * request, then the response handling. A non-empty JSON body carrying an fzudid that differs from
 * the current one is stored through FzUDID_manager together with the host. Nothing is kept between
 * calls except the context and provider given at construction.
 */
package com.elravo.fzmobile.service;

import android.content.Context;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.exceptions.FzNotReadyException;
import com.elravo.fzmobile.exceptions.LoginFailedException;
import com.elravo.fzmobile.fzsecurity.KeyValuePair;
import com.elravo.fzmobile.fzsecurity.Signer;
import com.elravo.fzmobile.fzudid.FzUDID_manager;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.helpers.SystemHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.http.HttpRequestConfig;
import com.elravo.fzmobile.http.HttpRequestParam;
import com.elravo.fzmobile.http.HttpResponseData;
import com.elravo.fzmobile.http.HttpResultType;

import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for requesting basic information about game installation from the service.<br>
 * <br>
 * Collects some basic information about game and device, signs it and sends it to the server.<br>
 * If the server response contains a new fzudid, it is saved.<br>
 * 
 * @see GameValuesProvider
 */
public final class LoginManager {
	
	/**
	 * Resolved against the host in login; because it starts with a slash it replaces any path the
	 * host URI has rather than extending it. The constants below are the request parameter names
	 * sent to the server.
	 */
	private static final String INIT_PATH = "/v2/init";
	
	private static final String ANDROID = "android";
	
	private static final String OS = "os";
	
	private static final String SIGNATURE = "sig";
	
	private static final String FZUDID = "fzudid";
	
	private static final String SUPPORT_ID = "supportId";
	
	private static final String ANDROID_ID = "androidId";
	
	private static final String ACCOUNT_EMAIL = "email";
	
	private static final String DENSITY = "density";
	
	private static final String SDK_VERSION = "sdkVersion";
	
	private static final String CONSUMER_KEY = "consumerKey";
	
	private static final String GAME_VERSION = "gameVersion";
	
	private static final String PLAYER_LEVEL = "playerLevel";

	private static final String DEVICE_MODEL = "deviceModel";

	private static final String LANGUAGE = "language";

	private static final String LOCALE = "locale";

	private static final String OS_VERSION = "osVersion";
	
	private static final String ADVERTISE_ID = "advertId";
	
	private final Context context;
	
	private final GameValuesProvider gameValuesProvider;
	
	/**
	 * @param context - Application {@link android.content.Context}
	 * @param gameValuesProvider - Provider of the game values sent to the server.
	 */
	public LoginManager(Context context, GameValuesProvider gameValuesProvider) {
		super();
		
		if (context == null) {
			throw new NullPointerException("context must not be null");
		}
		if (gameValuesProvider == null) {
			throw new NullPointerException("gameValuesProvider must not be null");
		}
		
		this.context = context;
		this.gameValuesProvider = gameValuesProvider;
	}
	
	/**
	 * Collects the parameters in a fixed order into a LinkedList, which login later extends with
	 * the signature. Optional values are left out rather than sent empty: at most one of advertId
	 * or androidId is present, advertId winning whenever it is non-null; androidId and fzudid are
	 * skipped when null or empty, supportId (read with an empty default) when empty, and email
	 * only when null. Density is the integer dpi value, so 480 is sent as "480".
	 */
	private List<HttpRequestParam> createParams() {
		final String density = String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
		final List<HttpRequestParam> result = new LinkedList<HttpRequestParam>();

		result.add(new HttpRequestParam(DEVICE_MODEL, SystemHelper.getDeviceModel()));
		result.add(new HttpRequestParam(LANGUAGE, SystemHelper.getLanguage()));
		result.add(new HttpRequestParam(LOCALE, SystemHelper.getLocale()));
		result.add(new HttpRequestParam(OS_VERSION, SystemHelper.getOsVersion()));
		result.add(new HttpRequestParam(SDK_VERSION, String.valueOf(Constants.VERSION)));

		final String advertisingId = SystemHelper.getAdvertisingId(this.context);
		if (advertisingId != null) {
			result.add(new HttpRequestParam(ADVERTISE_ID, advertisingId));
		} else {
			final String androidId = SystemHelper.getAndroidId(this.context);
			if (androidId != null && !androidId.equals("")) {
				result.add(new HttpRequestParam(ANDROID_ID, androidId));
			}
		}
		
		final String fzudid = SystemHelper.getFzUDID();
		if (fzudid != null && !fzudid.equals("")) {
			result.add(new HttpRequestParam(FZUDID, fzudid));
		}
		
		final String supportID = IoHelper.getProperty(this.context, "inGamePlayerId", "");
		if (!supportID.equals("")) {
			result.add(new HttpRequestParam(SUPPORT_ID, supportID));
		}
		
		result.add(new HttpRequestParam(OS, ANDROID));
		
		// density
		result.add(new HttpRequestParam(DENSITY, density));
		
		// email
		final String email = SystemHelper.getEmail(this.context);
		if (email != null) {
			result.add(new HttpRequestParam(ACCOUNT_EMAIL, email));
		}
		
		result.add(new HttpRequestParam(CONSUMER_KEY, this.gameValuesProvider.getConsumerKey()));
		result.add(new HttpRequestParam(GAME_VERSION, this.gameValuesProvider.getGameVersion()));
		result.add(new HttpRequestParam(PLAYER_LEVEL, this.gameValuesProvider.getPlayerLevel()));
		
		return result;
	}

	/**
	 * Copies every parameter name and value, in list order, into KeyValuePair objects and has
	 * Signer hash them with the provider's consumer secret. The literal string "null" from the
	 * signer becomes a real null, so login treats it like a missing hash and retries.
	 */
	private String getHash(List<HttpRequestParam> data) {
		String result;
		
		Signer signer = new Signer();
		List<KeyValuePair> signedParams = new ArrayList<KeyValuePair>();
		for (HttpRequestParam param : data) {
			signedParams.add(new KeyValuePair(param.getName(), param.getValue()));
		}
		result = signer.getHash(signedParams, this.gameValuesProvider.getConsumerSecret());
		if ("null".equals(result)) {
			result = null;
		}
		
		return result;
	}

	/**
	 * Sends the signed installation information to the server.<br>
	 * @param host - Server host.
	 * @throws LoginFailedException - if login was failed.
	 * @throws IOException - if I/O error occurred.
	 */
	public void login(URI host) throws LoginFailedException, IOException {
		if (host == null) {
			throw new NullPointerException("host must not be null");
		}

		// The signature covers exactly the parameters built here; it is appended afterwards, so
		// the "sig" entry itself is not part of what was signed.
		final List<HttpRequestParam> data = createParams();
		//in case signing not successful
		int counter = 0;
		// Each failed attempt sleeps 200 ms times the attempt count: 200, 400, 600 ms and so on.
		// The limit is checked after the sleep, so the eleventh failure still sleeps 2200 ms
		// before throwing, about 13.2 seconds of waiting in total. A success appends the signature
		// once and leaves the loop.
		while (true) {
			final String sig = getHash(data);
			if (sig != null) {
				data.add(new HttpRequestParam(SIGNATURE, sig));
				break;
			} else {
				counter++;
				int sleepTime = 200 * counter;
				try {
					Thread.sleep(sleepTime);
					if (counter > 10) {
						throw new LoginFailedException("Signature con't be decrypted");
					}
				} catch (InterruptedException e) {
					// Restores the interrupt flag before turning the interruption into a
					// LoginFailedException, so callers further up can still see it.
					Thread.currentThread().interrupt();
					throw new LoginFailedException("Interrupted while waiting to sign");
				}
				continue;
			}
		}

		// Any result other than OK fails the login with the HTTP return code in the message; the
		// body is read only after this check.
		final HttpResponseData response = HttpManager.getInstance().executeHttpGet(host.resolve(INIT_PATH).toString(), data, new HttpRequestConfig());
		if (response.result != HttpResultType.OK) {
			throw new LoginFailedException(MessageFormat.format("Http error ({0}) occured while trying to login ", response.returnCode));
		}
		// An empty body means no update. JSON errors are printed and swallowed, and an
		// FzNotReadyException from the fzudid lookup also skips the update, so in both cases login
		// returns normally.
		if (!response.response.equals("")) {
			try {
				JSONObject jo = new JSONObject(response.response);
				if (jo.has(FZUDID)) {
					String newFzUDID = jo.getString(FZUDID);
					try {
						String oldFzUDID = FzUDID_manager.getFzUDID();
						// Stores the server value only when it differs from the current one,
						// passing the host along with it.
						if (newFzUDID != null && !newFzUDID.equals(oldFzUDID)) {
							FzUDID_manager.setNewFzUDID(this.context, newFzUDID, host);
						}
					} catch (FzNotReadyException e) {
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
