/*
 * The outcome of a synchronous request.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * The end of a request: its result, or the error when it failed.
 */
public class CompassHttpResult {

    public static class Result {
        private final Object object;

        Result(Object object) {
            this.object = object;
        }

        public Object getObject() {
            return object;
        }
    }

    private final Result result;
    private final HubError error;

    CompassHttpResult(Object object, HubError error) {
        // A Result is always present and holds null on failure, so callers check getError first.
        this.result = new Result(object);
        this.error = error;
    }

    public Result getResult() {
        return result;
    }

    public HubError getError() {
        return error;
    }
}
