/*
 * A Volley GET request whose parsed result is the cache entry built from the response headers and
 * body. The same entry goes back to Volley as the response's cache entry, so the queue caches it
 * as usual. Success and failure are both reported together with the request URL.
 */
package com.sollario.infinity.components.downloads.customrequest;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * A GET that hands the raw response to its listener as a cache entry.
 */
public class CacheEntryRequest extends Request<Cache.Entry> {

    public interface CacheEntrySuccessListener {
        void onSuccess(String url, Cache.Entry entry);
    }

    /**
     * Because it extends Response.ErrorListener it can be handed to the Request constructor, but
     * deliverError is overridden, so errors arrive through onErrorSFResponse rather than
     * onErrorResponse.
     */
    public interface CacheEntryFailureListener extends Response.ErrorListener {
        void onErrorSFResponse(String failingURL, CacheEntryRequest itself, VolleyError error);
    }

    private final CacheEntrySuccessListener mSuccessListener;
    private final CacheEntryFailureListener mFailureListener;

    public CacheEntryRequest(String url, CacheEntrySuccessListener success, CacheEntryFailureListener failure) {
        super(Method.GET, url, failure);
        mSuccessListener = success;
        mFailureListener = failure;
    }

    @Override
    protected Response<Cache.Entry> parseNetworkResponse(NetworkResponse response) {
        // parseCacheHeaders keeps the raw body bytes and the HTTP caching headers, and callers
        // read the text from entry.data.
        Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(entry, entry);
    }

    @Override
    protected void deliverResponse(Cache.Entry entry) {
        // getUrl() is passed along so one listener can serve many requests and tell them apart.
        mSuccessListener.onSuccess(getUrl(), entry);
    }

    @Override
    public void deliverError(VolleyError error) {
        mFailureListener.onErrorSFResponse(getUrl(), this, error);
    }
}
