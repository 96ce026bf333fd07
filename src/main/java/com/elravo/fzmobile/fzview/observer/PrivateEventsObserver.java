/*
 * A single callback taking two strings for each page message.
 */
package com.elravo.fzmobile.fzview.observer;

/**
 * Receives the pages' onJsMessage calls; type is the class name of the controller the page called.
 */
public interface PrivateEventsObserver {
	void onJsMessage(String type, String message);
}
