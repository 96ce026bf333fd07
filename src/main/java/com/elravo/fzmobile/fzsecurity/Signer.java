/*
 * Makes HMAC-SHA1 signatures over sorted request parameters and keeps string values per FzUDID in
 * a private SharedPreferences file. getHash needs no state. The stored-value methods share the one
 * preference file named by STORE_NAME and prefix every name with the FzUDID, so the same name
 * under two FzUDIDs gives two separate entries.
 */
package com.elravo.fzmobile.fzsecurity;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs request parameters with the consumer secret, and keeps a second property store whose
 * entries belong to one FzUDID.
 */
public class Signer {
	private static final String ALGORITHM = "HmacSHA1";
	private static final String STORE_NAME = "fz_signed_store";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final Logger logger = Logger.getLogger("Signer");

	/**
	 * HMAC-SHA1 of the pairs sorted by key and joined as key=value with '&', in lower-case hex.
	 * Gives the text "null" when there is no secret or the hash cannot be made.
	 */
	public String getHash(List<KeyValuePair> pairs, String secret) {
		if (secret == null) {
			return "null";
		}
		// The sort works on a copy, so the caller's list keeps its order. The sort is stable, so
		// pairs with equal keys stay in input order.
		List<KeyValuePair> sorted = new ArrayList<KeyValuePair>(pairs);
		Collections.sort(sorted, new Comparator<KeyValuePair>() {
			@Override
			public int compare(KeyValuePair lhs, KeyValuePair rhs) {
				// String order is case-sensitive by char value, so "B" sorts before "a". A null
				// key would throw here, outside the try.
				return lhs.getKey().compareTo(rhs.getKey());
			}
		});
		StringBuilder data = new StringBuilder();
		for (KeyValuePair pair : sorted) {
			if (data.length() > 0) {
				data.append('&');
			}
			// For pairs b=2 and a=1 the text is a=1&b=2. A null value is appended as the word
			// null.
			data.append(pair.getKey()).append('=').append(pair.getValue());
		}
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(secret.getBytes(UTF8), ALGORITHM));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.toString().getBytes(UTF8))) {
				// The mask stops a negative byte from sign-extending: -1 gives ff and 10 gives 0a,
				// so the 20-byte MAC always becomes 40 characters.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Unable to sign", e);
			return "null";
		}
	}

	public String getStoredValue(String fzudid, String name, String defaultValue, Context context) {
		return getStore(context).getString(storeKey(fzudid, name), defaultValue);
	}

	/**
	 * A null value removes the entry.
	 */
	public void setStoredValue(String fzudid, String name, String value, Context context) {
		SharedPreferences.Editor editor = getStore(context).edit();
		if (value == null) {
			editor.remove(storeKey(fzudid, name));
		} else {
			editor.putString(storeKey(fzudid, name), value);
		}
		editor.commit();
	}

	private static SharedPreferences getStore(Context context) {
		return context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A null fzudid becomes the text null, giving the key null:name.
	 */
	private static String storeKey(String fzudid, String name) {
		return fzudid + ":" + name;
	}
}
