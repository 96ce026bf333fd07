/*
 * Reports whether a Facebook step succeeded or failed, with no further details.
 */
package com.elravo.fzmobile.facebook;

public interface FacebookCallback {
	void onSuccess();

	void onError();
}
