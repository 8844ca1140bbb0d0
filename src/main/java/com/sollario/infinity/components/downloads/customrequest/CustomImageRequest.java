/*
 * Image request that, after the normal bitmap decode, overwrites the response's cache lifetime
 * with a span chosen from the URL and reports the entry to an optional listener.
 */
package com.sollario.infinity.components.downloads.customrequest;

import android.graphics.Bitmap;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.infinity.components.Listeners;

public class CustomImageRequest extends ImageRequest{

    /**
     * Set by the creator before the request runs; if left null, no report is made.
     */
    public Listeners.CacheListener cacheListener;

    public CustomImageRequest(String url,
                              Response.Listener<Bitmap> listener,
                              int maxWidth, int maxHeight,
                              Bitmap.Config decodeConfig,
                              Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse nr) {

        Response<Bitmap> response = super.parseNetworkResponse(nr);

        Cache.Entry entry = response.cacheEntry;
        String url = getUrl();

        // Starts at the current time because Volley's ttl and softTtl are absolute expiry times.
        // Example: other URLs add 604,800,000 ms, one week.
        long ttl = System.currentTimeMillis();
        if(url.contains("http://edition.publisher.example/get_image.aspx")) {
            if(url.contains("eid")) {
                //one day
                ttl+=1000L*60L*60L*24L;
            }
            else{ //one hour
                ttl+=1000L*60L*60L*1L;
            }
        }
        else{ //one week
            ttl+=1000L*60L*60L*24L*7L;
        }

        // entry can be null, for example when decoding fails.
        if(entry != null) {
            entry.softTtl = ttl;
            entry.ttl = ttl;
        }

        // Runs on Volley's parsing thread and may pass a null entry.
        if(cacheListener!=null){
            cacheListener.cacheEntry(entry, url);
        }

        return response;
    }
}
