/*
 * Turns content-change notifications from the system download provider into per-download progress
 * and failure callbacks. Its owner must set mDownloadManager and mProgressListener, because a null
 * listener makes every notification a no-op. A change without a uri rescans every download the
 * DownloadManager returns, while a uri naming one download queries only that id. On both paths a
 * running download reports its rounded percentage and a failed one reports failure; other statuses
 * produce no callback. Any exception is caught and printed rather than thrown to the delivering
 * thread.
 */
package com.sollario.infinity.components.downloads.manager;

import android.app.DownloadManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.sollario.infinity.components.Listeners;

public class DownloadObserver extends ContentObserver {

    public DownloadManager mDownloadManager;
    public Listeners.DownloadProgressListener mProgressListener;

    /**
     * With a null handler, as SollarioDownloadManager passes, callbacks run on the thread that
     * delivers the notification instead of being posted to a looper.
     */
    public DownloadObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange){
        super.onChange(selfChange);
        // A notification that carries no uri lands here and is forwarded with null, which selects
        // the full rescan below.
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        try{
            if (mProgressListener != null) {

                DownloadManager.Query query = new DownloadManager.Query();
                int columnIndex;
                // An empty Query has no filter, so this cursor covers every download the
                // DownloadManager returns. It is iterated only when uri is null, and is closed and
                // replaced otherwise.
                Cursor c = mDownloadManager.query(query);
                if (c != null) {

                    if (uri == null) {
                        while (c.moveToNext()) {
                            //Get the ID so we an inform any listeners
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_ID);
                            long downloadId = c.getLong(columnIndex);

                            //Get the url
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                            String url = c.getString(columnIndex);

                            //Get the current status
                            columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = c.getInt(columnIndex);

                            // Pending, paused and successful downloads are skipped here;
                            // completion is reported elsewhere.
                            if (status == DownloadManager.STATUS_RUNNING) {

                                //Get progress
                                columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                int bytesDownloaded = c.getInt(columnIndex);

                                columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                int bytesToDownload = c.getInt(columnIndex);

                                // The percentage is rounded to the nearest whole number, e.g. 512
                                // of 2048 bytes gives 25. A size not yet known (-1 or 0) gives 0.
                                int progress = bytesToDownload > 0 ? (int) Math.round(bytesDownloaded / (double) bytesToDownload * 100) : 0;
                                mProgressListener.progressUpdate(downloadId, progress, url);
                            } else if (status == DownloadManager.STATUS_FAILED) {

                                mProgressListener.failed(downloadId, url);
                            }
                        }
                    } else {
                        // For a uri ending in my_downloads/42 the last segment is 42, giving id
                        // 42. The bare collection uri ends in my_downloads and produces no
                        // callback.
                        String id = uri.getLastPathSegment();
                        if (!id.equalsIgnoreCase("my_downloads")) {
                            // A non-numeric segment makes parseLong throw; the outer catch prints
                            // it and the notification is dropped.
                            long downloadId = Long.parseLong(id.replace("/", ""));

                            query.setFilterById(downloadId);
                            // The unfiltered cursor is closed before c is reassigned, since the
                            // close at the end only reaches the current cursor.
                            c.close();
                            c = mDownloadManager.query(query);
                            // moveToFirst is false when the DownloadManager no longer knows the
                            // id, for example after removal, and then nothing is reported.
                            if (c != null && c.moveToFirst()) {
                                //Get the url
                                columnIndex = c.getColumnIndex(DownloadManager.COLUMN_URI);
                                String url = c.getString(columnIndex);

                                //Get the current status
                                columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                int statusCode = c.getInt(columnIndex);
                                if (statusCode == DownloadManager.STATUS_RUNNING) {

                                    //Get progress
                                    columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                                    int bytesDownloaded = c.getInt(columnIndex);

                                    columnIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                                    int bytesToDownload = c.getInt(columnIndex);

                                    // Same rounding as the full scan, so 1500 of 2000 bytes gives
                                    // 75.
                                    int progress = bytesToDownload > 0 ? (int) Math.round(bytesDownloaded / (double) bytesToDownload * 100) : 0;
                                    mProgressListener.progressUpdate(downloadId, progress, url);
                                } else if (statusCode == DownloadManager.STATUS_FAILED) {

                                    mProgressListener.failed(downloadId, url);
                                }
                            }
                        }
                    }
                    // c is null here only if the filtered requery returned null; otherwise
                    // whichever cursor is current is closed.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
