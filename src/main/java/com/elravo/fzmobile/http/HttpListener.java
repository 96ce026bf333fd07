/*
 * Implementations need both methods, and must check the result type inside onHttpSuccess as well.
 */
package com.elravo.fzmobile.http;

/**
 * Receives the result of a request run on HttpManager's pool. onHttpSuccess also gets non-200
 * answers, marked HTTP_ERROR.
 */
public interface HttpListener {
	void onHttpSuccess(HttpResponseData result);

	void onHttpError(HttpResponseData result);
}
