/*
 * Runs URL downloads through one shared Volley queue and fans each result out to every listener
 * waiting on that URL. initalizeQueue has to run first, since download and the cache accessors use
 * the caches, queue and maps it creates. download registers a listener in mListeners under the URL
 * and sends a CacheEntryRequest. That request's callbacks feed success or failure to the whole
 * list and then drop it, while mErrorCount counts failures per URL to bound retries. fileWasGood
 * and fileWasBad let callers copy a checked entry into the permanent cache or drop it from the
 * temporary one.
 */
package com.sollario.infinity.components.downloads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.sollario.infinity.components.downloads.customrequest.CacheEntryRequest;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RequestQueueSingleton
{
    /**
     * Created lazily by getInstance; the queue and caches it holds are created separately by
     * initalizeQueue.
     */
    private static RequestQueueSingleton mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    /**
     * Read by download before any network request; here only fileWasGood writes to it. Each access
     * synchronizes on the cache object itself.
     */
    private Cache mPermCache;
    /**
     * Handed to the request queue as its cache; fileWasBad removes entries from it.
     */
    private Cache mTempCache;
    /**
     * Failures seen so far per URL. An absent key counts as zero, and the key is removed on
     * success, on the final failure and when offline.
     */
    private HashMap<String, Integer> mErrorCount;
    /**
     * Listeners waiting per URL; a key's presence marks a download in progress. feedSuccess and
     * feedFailure remove the key after notifying the list. Where both are locked, the map is
     * locked before the list.
     */
    private HashMap<String, ArrayList<DownloadListener>> mListeners;

    private RequestQueueSingleton()
    {
    }

    /**
     * Synchronized so two threads calling it for the first time at once still share one instance.
     */
    public static synchronized RequestQueueSingleton getInstance()
    {
        if (mInstance == null)
            mInstance = new RequestQueueSingleton();

        return mInstance;
    }

    /**
     * Does nothing once mRequestQueue exists, so a different cacheFilePath passed on a later call
     * is ignored.
     */
    public void initalizeQueue(String cacheFilePath)
    {
        if (mRequestQueue == null)
        {
            // The temp cache lives in a "temp" subfolder of the perm cache folder, so both sit
            // under cacheFilePath.
            File tempCacheLocation = new File(cacheFilePath + "/temp");
            File permCacheLocation = new File(cacheFilePath);

            // Each cache gets a limit of 1024 * 1024 * 1024 bytes, 1 GiB; initialize reads the
            // existing cache files on the calling thread.
            mTempCache = new DiskBasedCache(tempCacheLocation, 1024 * 1024 * 1024);
            mTempCache.initialize();

            mPermCache = new DiskBasedCache(permCacheLocation, 1024 * 1024 * 1024);
            mPermCache.initialize();

            BasicNetwork network = new BasicNetwork(new HurlStack());
            mRequestQueue = new MyRequestQueue(mTempCache, network, 4);

            // The loader's memory cache holds at most 20 bitmaps, because LruCache counts each
            // entry as size 1 unless sizeOf is overridden.
            mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache()
            {
                private final LruCache<String, Bitmap>
                        cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url)
                {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap)
                {
                    cache.put(url, bitmap);
                }
            });

            mListeners = new HashMap<>();
            mErrorCount = new HashMap<>();

            mRequestQueue.start();
        }
    }

    public RequestQueue getRequestQueue()
    {
        return mRequestQueue;
    }

    /**
     * Drops the request without notice if initalizeQueue has not run yet.
     */
    public <T> void addToRequestQueue(Request<T> req)
    {
        if (mRequestQueue != null)
            mRequestQueue.add(req);
    }

    public ImageLoader getImageLoader()
    {
        return mImageLoader;
    }

    public void download(Context appContext, String url, DownloadListener listener)
    {
        download(appContext, url, false, listener);
    }

    /**
     * With skipCache false, a fresh perm-cache entry ends the call early. Otherwise the listener
     * joins the URL's list; when connected, all listeners hear they were queued and a request goes
     * out, and when offline only this listener gets NO_CONNECTION. Any exception is printed and
     * swallowed, so the caller gets no signal from a throw.
     */
    public void download(Context appContext, String url, boolean skipCache, DownloadListener listener)
    {
        Cache.Entry entry = null;

        try
        {
            if (!skipCache)
            {
                synchronized (mPermCache)
                {
                    entry = mPermCache.get(url);
                }

                // Returns only when the entry is neither expired nor due for refresh; in that case
                // no listener method is called and nothing is queued.
                if (entry != null && !entry.isExpired() && !entry.refreshNeeded())
                {
                    //The result has been returned already
                    return;
                }
            }

            synchronized (mListeners)
            {
                ArrayList<DownloadListener> currentListeners = mListeners.get(url);

                // An existing list means an earlier call registered this URL; the new listener is
                // told it is queued and joins that list.
                if (currentListeners != null)
                {
                    if (listener != null)
                    {
                        synchronized (currentListeners)
                        {
                            listener.onAddedToDownloadQueue();
                            currentListeners.add(listener);
                        }
                    }
                }
                else
                {
                    // The list is stored even when listener is null, so a later call for the same
                    // URL takes the branch above.
                    currentListeners = new ArrayList<>();

                    if (listener != null)
                        currentListeners.add(listener);

                    mListeners.put(url, currentListeners);
                }
            }

            if (isConnected(appContext))
            {
                // Every listener on the URL, including ones added by earlier calls, gets
                // onAddedToDownloadQueue here.
                feedAddedToDownload(url);

                CacheEntryRequest.CacheEntrySuccessListener success = new CacheEntryRequest.CacheEntrySuccessListener()
                {
                    @Override
                    public void onSuccess(String url, Cache.Entry entry)
                    {
                        // fromCache is false because this result came from the network.
                        feedSuccess(url, false, entry);

                        synchronized (mErrorCount)
                        {
                            mErrorCount.remove(url);
                        }
                    }
                };

                CacheEntryRequest.CacheEntryFailureListener failure = new CacheEntryRequest.CacheEntryFailureListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) { }

                    @Override
                    public void onErrorSFResponse(String failingURL, CacheEntryRequest itself, VolleyError error)
                    {
                        // Worked example: the first failure reads 0, stores 1 and retries; the
                        // second reads 1, stores 2 and retries; the third reads 2 and reports
                        // failure. A URL therefore gets at most three attempts. The read and the
                        // write are separate locked sections.
                        int count;

                        synchronized (mErrorCount)
                        {
                            Integer val = mErrorCount.get(failingURL);

                            if (val == null)
                                val = 0;

                            count = val;
                        }

                        if (count >= 2)
                        {
                            feedFailure(failingURL, DownloadErrorHolder.volleyErrorToDownloadError(error));

                            synchronized (mErrorCount)
                            {
                                mErrorCount.remove(failingURL);
                            }
                        }
                        else
                        {
                            synchronized (mErrorCount)
                            {
                                mErrorCount.put(failingURL, ++count);
                            }

                            // shouldRetryDownload refuses only a NoConnectionError caused by
                            // UnknownHostException, so an unresolvable host fails after its first
                            // attempt.
                            if (shouldRetryDownload(error))
                            {
                                // The same request object is queued again, keeping its URL,
                                // callbacks and tag.
                                retryDownload(itself);
                            }
                            else
                            {
                                feedFailure(failingURL, DownloadErrorHolder.volleyErrorToDownloadError(error));

                                synchronized (mErrorCount)
                                {
                                    mErrorCount.remove(failingURL);
                                }
                            }
                        }
                    }
                };

                CacheEntryRequest request = new CacheEntryRequest(url, success, failure);

                // Tells Volley neither to serve this request from the queue's cache nor to write
                // its response there.
                request.setShouldCache(false);
                // The listener as tag is what cancelDownload's filter matches on.
                request.setTag(listener);

                getRequestQueue().add(request);
            }
            else
            {
                // Offline, the listener is taken off mListeners and called directly; a null
                // listener throws here and is caught below. A stale perm entry is still handed
                // over after the failure.
                stopListening(url, listener);
                listener.onFailure(url, DownloadErrorHolder.DownloadError.NO_CONNECTION);

                if (!skipCache && entry != null)
                    listener.onSuccess(url, true, entry);

                synchronized (mErrorCount)
                {
                    mErrorCount.remove(url);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Removes only this listener; the list stays mapped even when empty, so the URL still counts
     * as in progress.
     */
    public void stopListening(String URL, DownloadListener listener)
    {
        ArrayList<DownloadListener> listeners;

        synchronized (mListeners)
        {
            listeners = mListeners.get(URL);
        }

        if (listeners != null)
        {
            synchronized (listeners)
            {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Drops every listener for the URL but cancels only the URL's requests tagged with this
     * listener.
     */
    public void cancelDownload(final String URL, final DownloadListener listener)
    {
        if (listener != null)
        {
            try
            {
                synchronized (mListeners)
                {
                    mListeners.remove(URL);
                }

                // Tags are compared by identity, so only requests that download created with this
                // exact listener object are cancelled; requests tagged with other listeners for
                // the URL keep running.
                mRequestQueue.cancelAll(new RequestQueue.RequestFilter()
                {
                    @Override
                    public boolean apply(Request<?> request)
                    {
                        return request.getTag() == listener && URL.equals(request.getUrl());
                    }
                });
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    public void cancelAllDownloads()
    {
        try
        {
            // Iterate over a copy, cancelDownload removes entries from mListeners
            ArrayList<Map.Entry<String, ArrayList<DownloadListener>>> values;
            synchronized (mListeners)
            {
                values = new ArrayList<>(mListeners.entrySet());
            }

            for(Map.Entry<String,ArrayList<DownloadListener>> entry : values)
            {
                ArrayList<DownloadListener> listeners = entry.getValue();

                if (listeners != null && listeners.size() > 0)
                {
                    // Passing the first listener means only requests tagged with that listener are
                    // cancelled, following cancelDownload's rule.
                    cancelDownload(entry.getKey(), listeners.get(0));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Notifies each listener while holding both the map and list locks, then drops the URL's list
     * so the next download for it starts a new one.
     */
    private void feedSuccess(String url, boolean fromCache, Cache.Entry entry)
    {
        synchronized (mListeners)
        {
            ArrayList<DownloadListener> currentListeners = mListeners.get(url);

            if (currentListeners != null)
            {
                synchronized (currentListeners)
                {
                    for (DownloadListener dl : currentListeners)
                    {
                        dl.onSuccess(url, fromCache, entry);
                    }
                }
            }

            mListeners.remove(url);
        }
    }

    /**
     * Same pattern as feedSuccess with onFailure; reached only once the retry logic gives up or
     * retrying is refused.
     */
    private void feedFailure(String url, DownloadErrorHolder.DownloadError error)
    {
        synchronized (mListeners)
        {
            ArrayList<DownloadListener> currentListeners = mListeners.get(url);

            if (currentListeners != null)
            {
                synchronized (currentListeners)
                {
                    for (DownloadListener dl : currentListeners)
                    {
                        dl.onFailure(url, error);
                    }
                }
            }

            mListeners.remove(url);
        }
    }

    /**
     * Holds only the list's lock while calling listeners, unlike feedSuccess and feedFailure,
     * which also hold the map lock.
     */
    private void feedAddedToDownload(String url)
    {
        ArrayList<DownloadListener> currentListeners;

        synchronized (mListeners)
        {
            currentListeners = mListeners.get(url);
        }

        if (currentListeners != null)
        {
            synchronized (currentListeners)
            {
                for(DownloadListener dl : currentListeners)
                {
                    dl.onAddedToDownloadQueue();
                }
            }
        }
    }

    /**
     * Every other error, including timeouts and server errors, counts as retryable.
     */
    private boolean shouldRetryDownload(VolleyError error)
    {
        if (error instanceof NoConnectionError)
        {
            Throwable cause = error.getCause();

            if (cause != null)
            {
                if (cause instanceof UnknownHostException)
                {
                    return false;
                }
            }
        }

        return true;
    }

    private void retryDownload(CacheEntryRequest request)
    {
        getRequestQueue().add(request);
    }

    /**
     * Copies a caller-approved entry into the perm cache, where download's freshness check will
     * find it.
     */
    public void fileWasGood(String url, Cache.Entry entry)
    {
        synchronized (mPermCache)
        {
            mPermCache.put(url, entry);
        }
    }

    /**
     * Removes the temp-cache copy of a download the caller rejected.
     */
    public void fileWasBad(String url)
    {
        synchronized (mTempCache)
        {
            mTempCache.remove(url);
        }
    }

    public Cache.Entry getPermCacheEntry(String url)
    {
        synchronized (mPermCache)
        {
            return mPermCache.get(url);
        }
    }

    public Cache.Entry getTempCacheEntry(String url)
    {
        synchronized (mTempCache)
        {
            return mTempCache.get(url);
        }
    }

    /**
     * Returns null when no network is active; isConnected treats that as offline.
     */
    public static NetworkInfo getNetworkInfo(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context)
    {
        NetworkInfo info = getNetworkInfo(context);
        return (info != null && info.isConnected());
    }

    /**
     * onAddedToDownloadQueue can fire more than once per listener, since each connected download
     * call repeats it for the whole list. Offline, onFailure may be followed by onSuccess with
     * fromCache true.
     */
    public interface DownloadListener
    {
        void onAddedToDownloadQueue();
        void onSuccess(String url, boolean fromCache, Cache.Entry entry);
        void onFailure(String url, DownloadErrorHolder.DownloadError error);
    }
}
