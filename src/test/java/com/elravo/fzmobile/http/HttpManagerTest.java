/*
 * Tests HttpManager's plain and threaded GET, POST and load calls against a local StandInServer.
 * The server records each request, so a test calls the manager and then reads last() to see what
 * went over the wire. One test checks the blocking calls: encoding, headers, cookies, HTTP errors,
 * and a refused connection throwing. The other sends the same kinds of call through an
 * HttpListener and collects the callbacks in a queue. The shared HttpManager singleton is reset
 * after each test.
 */
package com.elravo.fzmobile.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HttpManagerTest {
	private StandInServer server;
	private String down;
	private final HttpManager http = HttpManager.getInstance();
	/**
	 * The space and ampersand check form encoding: "a b"="x&y" must reach the server as
	 * "a+b=x%26y".
	 */
	private final List<HttpRequestParam> params = Arrays.asList(new HttpRequestParam("a b", "x&y"), new HttpRequestParam("n", "1"));
	private final HttpRequestConfig config = new HttpRequestConfig();

	@Before
	public void startServer() throws Exception {
		server = StandInServer.start(0);
		server.put("/page", 200, "text/plain", "hello".getBytes("UTF-8"));
		// Port 0 lets the system pick a free port. Starting and stopping a second server leaves a
		// URL that refuses connections.
		StandInServer stopped = StandInServer.start(0);
		down = stopped.url();
		stopped.stop();
		// JUnit makes a new instance for each test, so this header is added once to a fresh
		// config.
		config.addHeader(new HttpRequestHeader("X-Game", "fishing"));
	}

	@After
	public void stopServer() {
		server.stop();
		HttpManager.reset();
	}

	/**
	 * Needs at least one recorded request. With none, the index is -1 and get throws.
	 */
	private StandInServer.Request last() {
		List<StandInServer.Request> requests = server.requests();
		return requests.get(requests.size() - 1);
	}

	private static void assertResult(HttpResultType result, int code, String body, HttpResponseData data) {
		assertEquals(result, data.result);
		assertEquals(code, data.returnCode);
		assertEquals(body, data.response);
	}

	@Test
	public void getPostAndLoadSendWhatTheyAreGivenWithTheCookies() throws Exception {
		BasicCookieStore cookies = new BasicCookieStore();
		BasicClientCookie cookie = new BasicClientCookie("sid", "abc");
		// The domain and path match every request to the local server, so the cookie must go out
		// with the GET below.
		cookie.setDomain("127.0.0.1");
		cookie.setPath("/");
		cookies.addCookie(cookie);
		http.setCookieStore(cookies);

		assertResult(HttpResultType.OK, 200, "hello", http.executeHttpGet(server.url() + "/page", params, config));
		assertEquals("/page?a+b=x%26y&n=1", last().pathAndQuery);
		assertEquals("fishing", last().header("X-Game"));
		assertEquals("sid=abc", last().header("Cookie"));

		assertResult(HttpResultType.OK, 200, "{\"sid\":\"standin\",\"gold\":\"0\"}",
				http.executeHttpPost(server.url() + "/support/send", "body=1".getBytes("UTF-8"), config));
		assertEquals("POST", last().method);
		assertEquals("body=1", last().bodyText());
		assertEquals("fishing", last().header("X-Game"));

		// A load leaves response empty and hands back the raw HTTP response, so its entity still
		// holds "hello".
		HttpResponseData load = http.executeHttpLoad(server.url() + "/page", params);
		assertResult(HttpResultType.OK, 200, "", load);
		assertEquals("hello", EntityUtils.toString(load.responseData.getEntity()));
		assertEquals("/page?a+b=x%26y&n=1", last().pathAndQuery);
		// Consuming the entity frees the connection for the calls that follow.
		EntityUtils.consume(http.executeHttpLoad(server.url() + "/page").responseData.getEntity());
		assertEquals("/page", last().pathAndQuery);

		// A 404 is not thrown. It comes back as HTTP_ERROR with the status code and the body text.
		assertResult(HttpResultType.HTTP_ERROR, 404, "not found: /none", http.executeHttpGet(server.url() + "/none"));
		server.setFailAll(true);
		assertEquals(HttpResultType.HTTP_ERROR, http.executeHttpPost(server.url() + "/support/send", new byte[1]).result);
		// Unlike the 404 case, the blocking GET reports a refused connection by throwing
		// IOException.
		try {
			http.executeHttpGet(down);
			fail();
		} catch (IOException e) {
			// connection refused
		}
	}

	@Test
	public void newThreadVariantsReportResultsAndNetworkErrors() throws Exception {
		final BlockingQueue<HttpResponseData> results = new LinkedBlockingQueue<HttpResponseData>();
		HttpListener listener = new HttpListener() {
			@Override
			public void onHttpSuccess(HttpResponseData result) {
				results.add(result);
			}

			@Override
			public void onHttpError(HttpResponseData result) {
				// Overwriting response shows which callback ran. A 404 later keeps its body, so
				// HTTP errors arrive through onHttpSuccess.
				result.response = "error";
				results.add(result);
			}
		};
		http.executeHttpGetInNewThread(server.url() + "/page", listener, params, config);
		// poll waits up to 10 s. If it times out it returns null, and assertResult then throws a
		// NullPointerException.
		assertResult(HttpResultType.OK, 200, "hello", results.poll(10, TimeUnit.SECONDS));
		assertEquals("fishing", last().header("X-Game"));
		http.executeHttpLoadInNewThread(server.url() + "/page", listener, params);
		assertResult(HttpResultType.OK, 200, "", results.poll(10, TimeUnit.SECONDS));
		http.executeHttpPostInNewThread(server.url() + "/support/send", listener, "p".getBytes("UTF-8"), config);
		assertEquals(HttpResultType.OK, results.poll(10, TimeUnit.SECONDS).result);
		assertEquals("p", last().bodyText());
		http.executeHttpGetInNewThread(server.url() + "/none", listener);
		assertResult(HttpResultType.HTTP_ERROR, 404, "not found: /none", results.poll(10, TimeUnit.SECONDS));

		http.executeHttpGetInNewThread(down, listener);
		// Only network failures reach onHttpError, with return code 0.
		assertResult(HttpResultType.NETWORK_ERROR, 0, "error", results.poll(10, TimeUnit.SECONDS));
		http.executeHttpLoadInNewThread(down, listener);
		assertResult(HttpResultType.NETWORK_ERROR, 0, "error", results.poll(10, TimeUnit.SECONDS));
		// The POST variant accepts a null body and a null config and still reports the failure
		// through the listener.
		http.executeHttpPostInNewThread(down, listener, null, null);
		assertResult(HttpResultType.NETWORK_ERROR, 0, "error", results.poll(10, TimeUnit.SECONDS));
	}
}
