package com.elravo.fzmobile.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Config that are used on http requests
 */

public class HttpRequestConfig {

    /**
     * Null until addHeader or setHeaders is called. Readers must handle null, as HttpManager does.
     */
    private List<HttpRequestHeader> headers;

    /*
     * Adds header to requests
     * @param httpRequestHeader Header to add
     */
    public void addHeader(HttpRequestHeader httpRequestHeader){
        if(httpRequestHeader == null) {
            throw new NullPointerException("header must not be null");
        }
        if(headers == null){
            headers = new ArrayList<HttpRequestHeader>();
        }
        headers.add(httpRequestHeader);
    }

    /*
     * Method that returns a list of headers that will be sent
     * @return List of headers
     */
    List<HttpRequestHeader> getHeaders(){
        return headers;
    }

    /*
     * Method that allows to set headers to requests
     * @param headers Headers to set
     */
    public void setHeaders(List<HttpRequestHeader> headers){
        if(headers == null) {
            throw new NullPointerException("headers must not be null");
        }
        // The list is kept, not copied. Later addHeader calls append to the caller's list, which
        // must therefore be modifiable.
        this.headers = headers;
    }
}
