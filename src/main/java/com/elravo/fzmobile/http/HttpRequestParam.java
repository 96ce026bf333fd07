/*
 * An immutable name and value of one request parameter, kept exactly as given.
 */
package com.elravo.fzmobile.http;

public class HttpRequestParam {
	private final String name;
	private final String value;

	public HttpRequestParam(String name, String value) {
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
