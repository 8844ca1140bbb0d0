/*
 * A broadcast receiver that looks the finished download id up in Android's DownloadManager. A
 * successful download is passed to SollarioDownloadManager.downloadComplete with its local file
 * URI, and a failed one to cancelDownload with a generic DownloaderException. In both cases the
 * download is identified by its original remote URL. Both fields must be set before a broadcast
 * arrives.
 */
package com.sollario.infinity.components.downloads.manager;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.sollario.httputils.DownloaderException;

/**
 * Receives ACTION_DOWNLOAD_COMPLETE (registered by SollarioDownloadManager) and reports the
 * finished download, by its original url, to the manager that enqueued it.
 */
public class DownloadManagerReceiver extends BroadcastReceiver {

    public DownloadManager mDownloadManager;
    public SollarioDownloadManager mNewsdayDownloadManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Defaults to -1 when the extra is missing; no download has that id, so the query
            // returns no row and nothing is reported.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = mDownloadManager.query(query);
            if (c != null) {
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // COLUMN_URI is the remote URL the download was enqueued with, which is the
                    // key the manager uses to find its caller's data.
                    String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                    // Pending, running and paused statuses are ignored; only a final success or
                    // failure is reported.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        mNewsdayDownloadManager.downloadComplete(downloadId, localUri, url);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        mNewsdayDownloadManager.cancelDownload(url, new DownloaderException(DownloaderException.ERROR.EXCEPTION));
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
