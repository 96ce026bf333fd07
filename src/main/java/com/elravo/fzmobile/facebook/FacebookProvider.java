/*
 * Common contract for Facebook login backends: start authorization with a callback, forward
 * activity results to the backend, then read the access token.
 */
package com.elravo.fzmobile.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

public interface FacebookProvider {
	void authorize(Activity activity, List<String> permissions, FacebookCallback callback);
	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	String getAccessToken();
}
