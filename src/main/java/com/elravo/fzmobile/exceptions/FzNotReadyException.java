/*
 * A checked exception carrying only a message, so callers must handle the not-yet-synced case.
 */
package com.elravo.fzmobile.exceptions;

/**
 * Thrown when the FzUDID is asked for before FzUDID_manager has synced.
 */
public class FzNotReadyException extends Exception {
	private static final long serialVersionUID = 1L;

	public FzNotReadyException(String message) {
		super(message);
	}
}
