/*
 * Callback of a CallbackRequest: didStartRequest comes on the thread that queues the request, then
 * one of the two finish methods on the main thread.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.service.HubError;

/**
 * Told when a request is queued and, on the main thread, how it ended.
 */
public interface HttpClientResultCallback {

    void didStartRequest();

    void didFinishRequest(int statusCode, HttpHeaders headers, Object result);

    void didFinishWithError(HubError error);
}
