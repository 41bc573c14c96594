/*
 * Builds a CallbackRequest; the caller may add headers to it and then hands it to
 * NetworkQueue.addToRequestQueue.
 */
package com.pelnenix.bearing.net.httpclient;

public class CallbackRequestFactory {

    /**
     * @param body the JSON text to send, or null
     */
    public static NetworkQueue.CallbackRequest createRequest(int method, String url, HttpClientResultCallback callback, String body) {
        return new NetworkQueue.CallbackRequest(method, url, callback, body);
    }
}
