/*
 * Callback with one outcome per download; each call carries the url it concerns.
 */
package com.pelvalia.data.loader;

/**
 * Receives the result of a download: the data loaded from a url, or the error.
 */
public interface LoadCallback {

    void onData(String url, Object data);

    void onError(String url);
}
