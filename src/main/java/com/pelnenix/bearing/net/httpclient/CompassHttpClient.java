/*
 * Blocking JSON GET over NetworkQueue's network, turning every outcome into a CompassHttpResult
 * that holds either a JSONObject or a HubError.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.pelnenix.bearing.client.global.service.HubError;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CompassHttpClient {

    private static final CompassHttpClient instance = new CompassHttpClient();

    public static CompassHttpClient getInstance() {
        return instance;
    }

    /**
     * GETs a JSON object on the calling thread, so never on the main thread.
     *
     * @return the parsed object, or the error: no connection, an error status, or an answer that
     * is no JSON object
     */
    public CompassHttpResult synchronousGet(String url) {
        try {
            // Bypasses the queue; an error status or a missing connection makes Volley throw a
            // VolleyError instead of returning.
            NetworkResponse response = NetworkQueue.getInstance().performRequest(
                    new NetworkQueue.CCStringRequest(Request.Method.GET, url, null, null));
            // The body is decoded with the charset from its Content-Type header; an answer such as
            // [1] or plain text fails with a JSONException and is reported as a server error.
            return new CompassHttpResult(new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers))), null);
        } catch (VolleyError e) {
            return new CompassHttpResult(null, HubError.fromVolleyError(e));
        } catch (JSONException | UnsupportedEncodingException e) {
            return new CompassHttpResult(null, new HubError(HubError.StatusCode.SERVER_ERROR, e));
        }
    }
}
