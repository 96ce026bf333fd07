/*
 * Runs HTTP GET and POST requests through a single shared Apache HttpClient, obtained via
 * getInstance(). Calls can block the caller or be queued on a fixed pool of four worker threads.
 * Each request gets a fresh context carrying the current shared cookie store, so cookies
 * accumulate in that one store. Each request's outcome is wrapped in an HttpResponseData whose
 * result is OK only for status 200. The asynchronous variants report through an HttpListener and
 * map IOException to NETWORK_ERROR and RuntimeException to UNEXPECTED_ERROR. Calling reset() shuts
 * the pool and connections down, so the next getInstance() builds a new manager.
 */
package com.elravo.fzmobile.http;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Unified access to HTTP related commands
 */
public class HttpManager {

    /**
     * Size of the fixed worker pool; a fifth concurrent asynchronous request waits in the
     * executor's queue until a worker is free.
     */
    private static final int MAXIMUM_NETWORK_PROCESSES = 4;
    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed manager; reset
     * sets it back to null.
     */
    private static volatile HttpManager instance;

    private final Logger logger = Logger.getLogger("HttpManager");

    /**
     * Built once in the constructor and shared by every request on every thread, which is why a
     * thread-safe connection manager backs it.
     */
    private HttpClient httpClient;
    /**
     * Volatile so a store set from one thread is seen by requests running on pool threads; it
     * stays null until setCookieStore is called.
     */
    private volatile CookieStore cookieStore;

    //executes network events in separate thread pool
    private ExecutorService networkExecutor = Executors.newFixedThreadPool(MAXIMUM_NETWORK_PROCESSES);

    /*
     * Private constructor
     */
    private HttpManager(){
        try {
            // The registry maps the "http" and "https" schemes to socket factories and default
            // ports. The connection manager consults it for each target URL.
            SchemeRegistry registry = new SchemeRegistry();
            PlainSocketFactory ds = PlainSocketFactory.getSocketFactory();

            SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();

            // HTTPS connections check the certificate's host name with the library's
            // browser-compatible verifier rather than the factory's default.
            factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            registry.register(new Scheme("http",ds,80));
            registry.register(new Scheme("https",factory,443));

            // The thread-safe manager hands out pooled connections, so the worker threads can
            // issue requests on the shared client at the same time.
            ClientConnectionManager clientConnectionManager = new ThreadSafeClientConnManager(new BasicHttpParams(), registry);
            httpClient = new DefaultHttpClient(clientConnectionManager, new BasicHttpParams());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception", e);
        }
    }

    /*
     * Creates list of parameters
     */
    private List<NameValuePair> createImplementationParams(List<HttpRequestParam> params) {
        // Copies each name and value into the library's pair type in input order; duplicate names
        // are kept, so "a=1&a=2" is possible. An empty list yields an empty string after
        // formatting.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        for(HttpRequestParam param: params) {
            nvps.add(new BasicNameValuePair(param.getName(), param.getValue()));
        }
        return nvps;
    }

    /*
     * Executes http GET request
     */
    private HttpResponseData executeHttpGetImpl(String url, List<HttpRequestParam> params, HttpRequestConfig config) throws IOException {
        // The null check runs before the try, so this NullPointerException is neither logged nor
        // counted as an unexpected error by the catch blocks below.
        if(url == null) {
            throw new NullPointerException("url must not be null");
        }
        // Declared outside the try so the catch blocks can log the URL that was being loaded; it
        // stays empty if formatting itself fails.
        String s = "";
        try {
            //sets params
            String paramUrl = "";
            if(params != null) {
                paramUrl = URLEncodedUtils.format(createImplementationParams(params), "utf-8");
            }

            //creates a url with params
            s = MessageFormat.format("{0}?{1}", url, paramUrl);
            logger.fine(MessageFormat.format("HttpGet loading url: {0}", s));

            //creates request
            HttpGet req = new HttpGet(s);

            // Headers are added, not set, so two config entries with the same name both go out on
            // the request.
            if(config != null && config.getHeaders() != null) {
                for(HttpRequestHeader header : config.getHeaders()) {
                    req.addHeader(new BasicHeader(header.getName(), header.getValue()));
                }
            }

            // A new context per request, carrying whichever cookie store is current at this
            // moment; a store swapped in later only affects requests that start afterwards.
            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            // Blocks the calling thread until the status line and headers arrive; the body is read
            // on the next lines.
            HttpResponse response = httpClient.execute(req, httpContext);
            String ret = "";
            // A response without an entity, e.g. a 204 reply, leaves the body as "". Otherwise the
            // entity is read fully into a String, decoded with the charset from its Content-Type
            // or the library default.
            if(response.getEntity() != null) {
                ret = EntityUtils.toString(response.getEntity());
            }
            HttpResponseData responseData = new HttpResponseData();
            responseData.response = ret;
            responseData.returnCode = response.getStatusLine().getStatusCode();
            // The raw response is kept alongside the body text so callers can read headers or the
            // status line.
            responseData.responseData = response;
            // Only exactly 200 counts as success: 201, 204 or a 302 that reaches here all become
            // HTTP_ERROR, though the body and code are still filled in.
            if(responseData.returnCode == 200) {
                responseData.result = HttpResultType.OK;
            } else {
                responseData.result = HttpResultType.HTTP_ERROR;
            }
            return responseData;
        } catch (IOException e) {
            // IO failures are logged at FINE only and rethrown unchanged, so the caller decides
            // how to report them.
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), s), e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(), s), e);
            throw e;
        }
    }

    private void executeHttpGetInNewThreadImpl(final String url,
                                               final HttpListener httpListener,
                                               List<HttpRequestParam> params,
                                               HttpRequestConfig config){
        // Pre-created so the catch blocks have an object to fill in. If executeHttpGetImpl throws,
        // the assignment never happens and the listener gets this empty instance with only result
        // set.
        HttpResponseData responseData = new HttpResponseData();
        try {
            responseData = executeHttpGetImpl(url, params, config);
            // The listener is called on the pool thread, not on the thread that queued the
            // request.
            httpListener.onHttpSuccess(responseData);
        } catch (IOException e) {
            // NETWORK_ERROR marks IO failures; returnCode and response stay at their defaults
            // because no response was received.
            responseData.result = HttpResultType.NETWORK_ERROR;
            httpListener.onHttpError(responseData);
        } catch (RuntimeException e) {
            responseData.result = HttpResultType.UNEXPECTED_ERROR;
            httpListener.onHttpError(responseData);
        }
    }

    /*
     * Executes http Load request
     */
    private HttpResponseData executeHttpLoadImpl(String url, List<HttpRequestParam> params, HttpRequestConfig config) throws IOException {
        // Same preconditions as the GET path; this variant differs only in how it builds the URL
        // and in not reading the body.
        if(url == null) {
            throw new NullPointerException("url must not be null");
        }
        String s = "";
        try {
            //sets params
            String paramUrl = "";
            if(params != null){
                paramUrl = URLEncodedUtils.format(createImplementationParams(params), "utf-8");
            }

            //creates a url with params
            if(paramUrl.equals("")){
                s = url;
            } else {
                s = MessageFormat.format("{0}?{1}", url, paramUrl);
            }
            logger.fine(MessageFormat.format("HttpGet loading url: {0}", s));

            //creates request
            HttpGet req = new HttpGet(s);

            if(config != null && config.getHeaders() != null) {
                for(HttpRequestHeader header : config.getHeaders()) {
                    req.addHeader(new BasicHeader(header.getName(), header.getValue()));
                }
            }

            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            // The entity is not read here; it stays in the returned HttpResponse for the caller to
            // consume.
            HttpResponse response = httpClient.execute(req, httpContext);

            HttpResponseData responseData = new HttpResponseData();
            // Body text is always empty for this variant; content is reached only through
            // responseData.responseData.
            responseData.response = "";
            responseData.returnCode = response.getStatusLine().getStatusCode();
            responseData.responseData = response;

            if(responseData.returnCode == 200) {
                responseData.result = HttpResultType.OK;
            } else {
                responseData.result = HttpResultType.HTTP_ERROR;
            }
            return responseData;
        } catch (IOException e) {
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), s), e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(), s), e);
            throw e;
        }
    }

    private void executeHttpLoadInNewThreadImpl(final String url,
                                                final HttpListener httpListener,
                                                List<HttpRequestParam> params){
        HttpResponseData responseData = new HttpResponseData();
        try {
            // Always passes a null config, so asynchronous loads cannot carry custom headers.
            responseData = executeHttpLoadImpl(url, params, null);
            httpListener.onHttpSuccess(responseData);
        } catch (IOException e) {
            responseData.result = HttpResultType.NETWORK_ERROR;
            httpListener.onHttpError(responseData);
        } catch (RuntimeException e) {
            responseData.result = HttpResultType.UNEXPECTED_ERROR;
            httpListener.onHttpError(responseData);
        }
    }

    /*
     * Executes http POST request
     */
    private HttpResponseData executeHttpPostImpl(String url, byte[] body, HttpRequestConfig config) throws IOException {
        // Only the URL is required; a null body sends a POST with no entity.
        if(url == null) {
            throw new NullPointerException("url must not be null");
        }
        try {
            logger.fine(MessageFormat.format("HttpPost posting to: {0}", url));
            HttpPost req = new HttpPost(url);
            // The bytes go out as a ByteArrayEntity with no Content-Type set here; a caller
            // needing one supplies it as a header in config.
            if(body != null) {
                req.setEntity(new ByteArrayEntity(body));
            }
            if(config != null && config.getHeaders() != null) {
                for(HttpRequestHeader header : config.getHeaders()) {
                    req.addHeader(new BasicHeader(header.getName(), header.getValue()));
                }
            }

            HttpContext httpContext = new BasicHttpContext();
            httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
            // The same cookie store and shared client are used as for GET, so cookies set by a
            // login POST apply to later GETs.
            HttpResponse response = httpClient.execute(req, httpContext);

            String ret = "";
            if(response.getEntity() != null) {
                ret = EntityUtils.toString(response.getEntity());
            }

            HttpResponseData responseData = new HttpResponseData();
            responseData.response = ret;
            responseData.returnCode = response.getStatusLine().getStatusCode();
            responseData.responseData = response;
            if(responseData.returnCode == 200) {
                responseData.result = HttpResultType.OK;
            } else {
                responseData.result = HttpResultType.HTTP_ERROR;
            }
            return responseData;
        } catch (IOException e) {
            logger.log(Level.FINE, MessageFormat.format("HttpGet IoException {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        } catch (RuntimeException e) {
            logger.log(Level.SEVERE, MessageFormat.format("HttpGet Unexpected Exception {0} occured while loading: {1}", e.getMessage(), url), e);
            throw e;
        }
    }

    private void executeHttpPostInNewThreadImpl(final String url,
                                                final HttpListener httpListener,
                                                byte[] body,
                                                HttpRequestConfig config){
        // As in the GET wrapper, a failure leaves this fresh object with only result set before it
        // reaches onHttpError.
        HttpResponseData responseData = new HttpResponseData();
        try {
            responseData = executeHttpPostImpl(url, body, config);
            httpListener.onHttpSuccess(responseData);
        } catch (IOException e) {
            responseData.result = HttpResultType.NETWORK_ERROR;
            httpListener.onHttpError(responseData);
        } catch (RuntimeException e) {
            responseData.result = HttpResultType.UNEXPECTED_ERROR;
            httpListener.onHttpError(responseData);
        }
    }

    /*
     * Creates and returns HttpManager instance
     */
    public static HttpManager getInstance() {
        // Double-checked locking: the unsynchronized read is the fast path, and the second check
        // inside the lock stops two threads from both constructing a manager.
        if(instance == null){
            synchronized (HttpManager.class) {
                if(instance == null){
                    instance = new HttpManager();
                }
            }
        }
        return instance;
    }

    /*
     * Resets http manager
     */
    public static synchronized void reset() {
        // Takes the same class lock as getInstance. References fetched earlier still point to the
        // old instance, whose connections and thread pool are now shut down, so callers must call
        // getInstance again.
        if(instance != null) {
            // Shutting down the connection manager closes pooled connections; the executor is then
            // told to stop taking new work.
            instance.httpClient.getConnectionManager().shutdown();
            instance.networkExecutor.shutdown();
            instance = null;
        }
    }

    /*
     * Executes http get request
     * @param url Url to load
     * @throws IOException in case of error
     * @throws NullPointerException in case of null parameters
     * @throws RuntimeException in case of unexpected errors
     */
    public HttpResponseData executeHttpGet(String url) throws IOException {
        // Runs on the caller's thread; the overloads below differ only in which of params and
        // config they pass as null.
        return executeHttpGetImpl(url, null, null);
    }

    public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params) throws IOException{
        return executeHttpGetImpl(url, params, null);
    }

    public HttpResponseData executeHttpGet(String url, List<HttpRequestParam> params, HttpRequestConfig config) throws IOException{
        return executeHttpGetImpl(url, params, config);
    }

    public void executeHttpGetInNewThread(final String url,
                                         final HttpListener httpListener){
        // Returns right away; the Runnable runs later on one of the four pool threads and reports
        // through the listener instead of returning a value.
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                executeHttpGetInNewThreadImpl(url, httpListener, null, null);
            }
        });
    }

    public void executeHttpGetInNewThread(final String url,
                                          final HttpListener httpListener,
                                          final List<HttpRequestParam> params){
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                executeHttpGetInNewThreadImpl(url, httpListener, params, null);
            }
        });
    }

    public void executeHttpGetInNewThread(final String url,
                                          final HttpListener httpListener,
                                          final List<HttpRequestParam> params,
                                          final HttpRequestConfig config){
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                executeHttpGetInNewThreadImpl(url, httpListener, params, config);
            }
        });
    }


    /*
     * Executes http load request
     * @param url Url to load
     * @throws IOException in case of error
     * @throws NullPointerException in case of null parameters
     * @throws RuntimeException in case of unexpected errors
     */
    public HttpResponseData executeHttpLoad(String url) throws IOException {
        return executeHttpLoadImpl(url, null, null);
    }

    public HttpResponseData executeHttpLoad(String url, List<HttpRequestParam> params) throws IOException{
        return executeHttpLoadImpl(url, params, null);
    }

    public void executeHttpLoadInNewThread(final String url,
                                           final HttpListener httpListener){
        // Queued on the same pool as GET and POST, so loads compete for the four workers.
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                executeHttpLoadInNewThreadImpl(url, httpListener, null);
            }
        });
    }

    public void executeHttpLoadInNewThread(final String url,
                                           final HttpListener httpListener,
                                           final List<HttpRequestParam> params){
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                executeHttpLoadInNewThreadImpl(url, httpListener, params);
            }
        });
    }

    /*
     * Executes http post request
     * @param url Post url
     * @throws IOException in case of io error
     * @throws NullPointerException in case of null parameters
     * @throws RuntimeException in case of unexpected errors
     */
    public HttpResponseData executeHttpPost(String url) throws IOException {
        // Sends an empty POST with no headers from config.
        return executeHttpPostImpl(url, null, null);
    }

    public HttpResponseData executeHttpPost(String url, byte[] body) throws IOException {
        // Checked only when assertions are enabled with -ea; otherwise a null body passes through
        // and the request is sent without an entity.
        assert body != null;
        return executeHttpPostImpl(url, body, null);
    }

    public HttpResponseData executeHttpPost(String url, byte[] body, HttpRequestConfig config) throws IOException {
        // Also an assertion only; a null config at runtime just means no extra headers.
        assert config != null;
        return executeHttpPostImpl(url, body, config);
    }

    public void executeHttpPostInNewThread(final String url,
                                           final HttpListener httpListener,
                                           final byte[] body,
                                           final HttpRequestConfig config){
        // Body and config are captured by the Runnable, so changing the byte array before the task
        // runs changes what gets sent.
        networkExecutor.execute(new Runnable() {
            @Override
            public void run() {
                executeHttpPostInNewThreadImpl(url, httpListener, body, config);
            }
        });
    }

    /*
     * Returns a CookieStore that is used in requests
     * @return a CookieStore that is used
     */
    public CookieStore getCookieStore(){
        // Returns null until setCookieStore has been called.
        return  cookieStore;
    }

    /*
     * Sets a CookieStore that will be used in requests
     * @param cookieStore a CookieStore that will be used
     */
    public void setCookieStore(CookieStore cookieStore){
        // Rejects null, so once a store is set the field cannot return to null through this
        // setter.
        if(cookieStore == null) {
            throw new NullPointerException("cookieStore must not be null");
        }
        this.cookieStore = cookieStore;
    }
}
