/*
 * Both calls may throw RemoteException. FzView.getHost catches such failures and falls back to its
 * settings.
 */
package com.elravo.fzmobile.service;

import android.os.RemoteException;

/**
 * What a bound FzService tells its clients.
 */
public interface FzServiceInterface {
	String getHost() throws RemoteException;

	boolean isLoggedIn() throws RemoteException;
}
