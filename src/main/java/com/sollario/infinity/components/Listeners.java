/*
 * Callback interfaces that let screens, downloaders and view builders report back without knowing
 * each other's classes. Most are used as anonymous classes passed into an asynchronous call and
 * invoked once that work ends.
 */
package com.sollario.infinity.components;

import android.view.View;

import com.android.volley.Cache;
import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callback interfaces shared by the app's screens, downloaders and view builders.
 */
public class Listeners {
    public interface ViewChangeListener {
        public void viewIsEmpty();
        public void onViewChanged();
        public void onViewLoaded(View rootView);
    }

    public interface AccountListener {
        public void accountIdFound();
    }

    /**
     * InfinityDownloadManager.notifyListeners calls downloadStarted, progressUpdate (percent 0 to
     * 100), downloadFinished, cancelDownload when a download fails, and deleteEdition when an
     * edition is removed.
     */
    public interface EditionChangeListener {
        public void downloadStarted(String editionGuid);
        public void downloadFinished(String editionGuid);
        public void deleteEdition(String editionGuid);
        public void progressUpdate(String editionGuid, int progress);
        public void deletePage(String editionGuid);
        public void cancelDownload(String editionGuid);
        public void pauseDownload(String editionGuid);
        public void resumeDownload(String editionGuid);
    }

    public interface MenuHiderCallback {
        public void callBack(int visibility);
    }

    public interface SplashListener {
        public void dismiss();
    }

    public interface EditionsListener {
        public void complete(ArrayList<PS_Edition> editions);
        public void failed();
    }

    /**
     * MainActivity.armSplash polls until the splash screen has registered one of these, then
     * passes application.splashTime to updateInterval.
     */
    public interface UpdateSplashListener {
        public void updateInterval(int seconds);
        public void updateDismissFlag(boolean isDismissed);
        public void updateSplashUrl(String url);
    }

    public interface CacheListener {
        public void cacheEntry(Cache.Entry entry, String url);
    }

    /**
     * Callers report exactly one of the two methods per request; PurchasesDownloader and
     * Infinity_LoginManager.mppLogout map network failure, cancellation and bad JSON all to
     * failure().
     */
    public interface PassFailListener {
        public void success();
        public void failure();
    }

    /**
     * In TemplateDownloader.fetch the return value matters: only Boolean.TRUE makes the downloaded
     * text go into the permanent cache, and any other value, including null, leaves it out.
     */
    public interface CallbackListener {
        public Object doCallback(Object... params);
    }

    public interface DownloadProgressListener {
        public void progressUpdate(long downloadId, int percentCompleted, String url);
        public void failed(long downloadId, String url);
    }

    /**
     * data is the array the caller passed to SollarioDownloadManager.download;
     * localUri is the DownloadManager COLUMN_LOCAL_URI of the finished file.
     */
    public interface ManagedDownloadListener {
        public void progressUpdate(int percent, Object[] data);
        public void downloadFailed(Object[] data, DownloaderException e);
        public void downloadComplete(long downloadId, String localUri, Object[] data);
    }

    public interface ReadyListener {
        public void viewsGenerated(View generatedView);
    }

    /**
     * TemplateDownloader calls errored only when at least one fetch failed and no template at all
     * was loaded; otherwise it calls templatesLoaded with whatever did load, which may be a
     * partial map.
     */
    public interface TemplatesListener {
        public void templatesLoaded(HashMap<String, Template> templates);
        public void errored();
    }

    public interface ValueChangeListener {
        public void valueChanged(String key, String value);
    }
}
