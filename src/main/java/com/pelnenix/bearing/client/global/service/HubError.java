/*
 * Holds a failed request's status and exception; fromVolleyError sorts Volley errors into the two
 * statuses.
 */
package com.pelnenix.bearing.client.global.service;

import com.android.volley.VolleyError;

/**
 * A failed request: no answer from the server, or an answer that is an error.
 */
public class HubError {

    /**
     * COULD_NOT_CONNECT must stay first: callers branch on its ordinal.
     */
    public enum StatusCode {
        COULD_NOT_CONNECT, SERVER_ERROR
    }

    private final StatusCode statusCode;
    private final Exception exception;

    public HubError(StatusCode statusCode, Exception exception) {
        this.statusCode = statusCode;
        this.exception = exception;
    }

    /**
     * A Volley error without a response never reached the server.
     */
    public static HubError fromVolleyError(VolleyError error) {
        // Example: a timeout with no networkResponse gives COULD_NOT_CONNECT, while a 500 answer
        // has one and gives SERVER_ERROR; either way the Volley error is kept as the exception.
        return new HubError(error.networkResponse == null ? StatusCode.COULD_NOT_CONNECT : StatusCode.SERVER_ERROR, error);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public Exception getException() {
        return exception;
    }
}
