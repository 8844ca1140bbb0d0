/*
 * Fetches one edition's cover image through the shared RequestQueueSingleton and reports back
 * once, on the main thread. cacheThumbnail builds the URL from two string resources and skips the
 * download when the permanent cache already holds that URL. Otherwise it passes a successful
 * download to fileWasGood.
 */
package com.sollario.infinity.reader.downloads;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Cache;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.DownloadErrorHolder;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;

/**
 * Keeps the cover of a downloaded edition for the library: the cover image (urls_editionThumbnail)
 * is fetched and stored in the permanent image cache.
 */
public class InfinityEditionDownloader {

    /** Caches the cover, then calls cb on the main thread with the edition guid, whatever the outcome. */
    public static void cacheThumbnail(final String editionGuid, final Listeners.CallbackListener cb) {
        // Bound to the main looper, so done runs on the main thread whatever thread the queue's
        // callbacks come from.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable done = new Runnable() {
            @Override
            public void run() {
                try {
                    cb.doCallback(editionGuid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            InfinityApplication app = InfinityApplication.getInstance();
            // The guid replaces {EGUID} in the path, and the result is appended to dns_root.
            String url = app.getString(R.string.dns_root) + app.getString(R.string.urls_editionThumbnail).replace("{EGUID}", editionGuid);
            final RequestQueueSingleton queue = RequestQueueSingleton.getInstance();
            // On a cache hit the callback is still posted rather than called directly, so it
            // always runs later on the main thread.
            if (queue.getPermCacheEntry(url) != null) {
                handler.post(done);
                return;
            }
            queue.download(app, url, new RequestQueueSingleton.DownloadListener() {
                @Override
                public void onAddedToDownloadQueue() { }

                @Override
                public void onSuccess(String url, boolean fromCache, Cache.Entry entry) {
                    // The entry from the download is handed to the queue together with its URL
                    // before the callback is posted.
                    queue.fileWasGood(url, entry);
                    handler.post(done);
                }

                @Override
                public void onFailure(String url, DownloadErrorHolder.DownloadError error) {
                    handler.post(done);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A failure before or while queuing the download still posts the callback.
            handler.post(done);
        }
    }
}
