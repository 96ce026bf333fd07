/*
 * The kinds of outcome a request can have, from success to an unexpected failure.
 */
package com.elravo.fzmobile.http;

public enum HttpResultType {
	OK, HTTP_ERROR, NETWORK_ERROR, UNEXPECTED_ERROR
}
