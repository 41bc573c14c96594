package com.pelnenix.bearing.net.httpclient;

import java.util.Map;
import java.util.TreeMap;

/**
 * The headers of an answer, looked up regardless of case.
 */
public class HttpHeaders extends TreeMap<String, String> {

    public HttpHeaders(Map<String, String> headers) {
        // Example: a header stored as Content-Type is found by get("content-type"); names that
        // differ only in case collapse to one entry.
        super(String.CASE_INSENSITIVE_ORDER);
        putAll(headers);
    }
}
