/*
 * An immutable name and value of one request header, kept exactly as given, nulls included.
 */
package com.elravo.fzmobile.http;

public class HttpRequestHeader {
	private final String name;
	private final String value;

	public HttpRequestHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
