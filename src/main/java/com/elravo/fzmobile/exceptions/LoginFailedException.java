/*
 * A checked exception carrying only a message, which callers of the login must catch or declare.
 */
package com.elravo.fzmobile.exceptions;

/**
 * Thrown by LoginManager when the portal server refuses or cannot be asked.
 */
public class LoginFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LoginFailedException(String message) {
		super(message);
	}
}
