/*
 * A mutable holder whose public fields are filled by whoever runs the request. Fields left unset
 * keep the Java defaults of null and zero.
 */
package com.elravo.fzmobile.http;

import org.apache.http.HttpResponse;

/**
 * The outcome of one request: its result, status code, body text and the raw response.
 */
public class HttpResponseData {
	public HttpResultType result;
	public int returnCode;
	public String response;
	public HttpResponse responseData;
}
