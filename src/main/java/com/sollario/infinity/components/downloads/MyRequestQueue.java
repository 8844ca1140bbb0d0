package com.sollario.infinity.components.downloads;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.RequestQueue;

/**
 * The app's Volley queue; its cache is RequestQueueSingleton's temp cache.
 */
public class MyRequestQueue extends RequestQueue {
    /**
     * threadPoolSize is the number of Volley network dispatcher threads.
     */
    public MyRequestQueue(Cache cache, Network network, int threadPoolSize) {
        super(cache, network, threadPoolSize);
    }
}
