/*
 * Holds one lazily built Volley stack, network and queue. addToRequestQueue sends asynchronous
 * requests through the queue's worker threads, while performRequest and openStream use the same
 * network or stack on the caller's thread. CallbackRequest carries a JSON body and records the
 * status and headers while parsing on a worker thread. It then hands them, with the text body, to
 * its callback on the main thread. All requests share one URL rewriter, so the server override
 * applies to each of them.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.AuthFailureError;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.global.service.HubError;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONObject;

/**
 * The app's one Volley request queue. Every request of the app goes out through its HTTP stack.
 *
 * The system property com.pelnenix.server (for example http://127.0.0.1:8123) points the app at
 * another events server: the scheme and host of every *.pelnenix.com URL are replaced with it.
 * Unset, URLs go out unchanged.
 */
public class NetworkQueue {

    private static NetworkQueue instance;

    /**
     * Shared by the queue, performRequest and openStream, so all three apply the same URL
     * rewriting.
     */
    private final BaseHttpStack stack;
    private final Network network;
    private final RequestQueue requestQueue;

    private NetworkQueue() {
        stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                // Read on each request, so setting or clearing the property takes effect from the
                // next URL on.
                String server = System.getProperty("com.pelnenix.server");
                if (server == null) {
                    return originalUrl;
                }
                // Example: for a URL with host api.pelnenix.com, port 443 and path /events, the
                // scheme, host and port are cut off and the property value is put in their place,
                // keeping /events; quoteReplacement keeps a $ or backslash in the property
                // literal.
                return originalUrl.replaceFirst("^https?://[^/?#]*\\.pelnenix\\.com(:\\d+)?", Matcher.quoteReplacement(server));
            }
        });
        network = new BasicNetwork(stack);
        // With NoCache, no answer is stored or served from a cache.
        requestQueue = new RequestQueue(new NoCache(), network);
        // Starts the dispatcher threads; nothing here stops them.
        requestQueue.start();
    }

    /**
     * Synchronized so that two threads asking first cannot build two queues.
     */
    public static synchronized NetworkQueue getInstance() {
        if (instance == null) {
            instance = new NetworkQueue();
        }
        return instance;
    }

    public void addToRequestQueue(Request<?> request) {
        if (request instanceof CallbackRequest) {
            ((CallbackRequest) request).callback.didStartRequest();
        }
        requestQueue.add(request);
    }

    /**
     * Sends the request on the calling thread, past the queue, and waits for the answer.
     */
    NetworkResponse performRequest(Request<?> request) throws VolleyError {
        // Nothing is dispatched or delivered, so the request's callbacks are not called; an error
        // status comes back as a thrown VolleyError.
        return network.performRequest(request);
    }

    /**
     * GETs the URL on the calling thread and opens its answer, to be read as it arrives.
     */
    public HttpResponse openStream(String url) throws IOException, AuthFailureError {
        // No extra headers are given, so only the request's own are sent; the caller owns the
        // returned response and must close its content stream.
        return stack.executeRequest(new CCStringRequest(Request.Method.GET, url, null, null), Collections.<String, String>emptyMap());
    }

    /**
     * A request that hands the answer's status, headers and body (a String) to its callback, on
     * the main thread.
     */
    public static class CallbackRequest extends Request<String> {
        private final HttpClientResultCallback callback;
        private final String body;
        /**
         * Sent as the request headers; filled by addHeader.
         */
        private final Map<String, String> headers = new HashMap<String, String>();
        /**
         * Set on a worker thread in parseNetworkResponse and read on the main thread in
         * deliverResponse, which Volley calls after parsing.
         */
        private int statusCode;
        private HttpHeaders responseHeaders;

        public CallbackRequest(int method, String url, HttpClientResultCallback callback, String body) {
            // No error listener is passed, because deliverError is overridden to use the callback.
            super(method, url, null);
            this.callback = callback;
            this.body = body;
        }

        /**
         * A header without a value is not sent.
         */
        public void addHeader(String name, String value) {
            if (value != null) {
                headers.put(name, value);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public byte[] getBody() {
            return body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public String getBodyContentType() {
            // Sent even when there is no body.
            return "application/json; charset=utf-8";
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            statusCode = response.statusCode;
            responseHeaders = new HttpHeaders(response.headers);
            try {
                // The cache entry is null, so nothing of the answer is kept.
                return Response.success(new String(response.data, HttpHeaderParser.parseCharset(response.headers)), null);
            } catch (UnsupportedEncodingException e) {
                // An unknown charset name becomes an error, which is delivered through
                // deliverError.
                return Response.error(new VolleyError(response));
            }
        }

        @Override
        protected void deliverResponse(String response) {
            callback.didFinishRequest(statusCode, responseHeaders, response);
        }

        @Override
        public void deliverError(VolleyError error) {
            // Converted to a HubError for the callback, on the main thread.
            callback.didFinishWithError(HubError.fromVolleyError(error));
        }
    }

    public static class CCJsonObjectRequest extends JsonObjectRequest {
        public CCJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }
    }

    public static class CCStringRequest extends StringRequest {
        public CCStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }
    }
}
