/*
 * Wraps the platform DownloadManager so each url is enqueued once, while any number of callers
 * attach listeners and payloads to it. mCurrentDownloads maps a url to a packet: the download id
 * sits at index 0, the listener list at 1 and the payload list at 3, and index 2 is never set. The
 * progress observer, the completion receiver and a periodic timer all read these packets. Progress
 * clears a url from mTimestamps, and a timer tick that finds a running url still in mTimestamps
 * cancels it as stalled. Completed, failed and cancelled urls are untracked, and a SQLite table
 * mirrors enqueued and finished downloads.
 */
package com.sollario.infinity.components.downloads.manager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.db.DownloadContract;
import com.sollario.infinity.components.downloads.db.DownloadDbHelper;
import com.sollario.infinity.components.objectified.DownloadStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/*
    Return Packet in map
    long = ID/Package id (packet[0])
    ArrayList<ManagedDownloadListener> = The list of listeners who want to be notified of events to the current url (packet[1])
    ArrayList<Object[]> = An associated packet (packet[3] - users can customise what they pass back)
* */

public class SollarioDownloadManager {

    /**
     * Daemon timer that runs timerTask every failureTimeOut ms. setFailureTimeOut replaces it
     * wholesale, because a cancelled Timer cannot schedule again.
     */
    protected Timer mTimer;
    protected TimerTask timerTask;
    protected DownloadDbHelper mDbHelper;
    protected DownloadManager mDownloadManager;
    protected String mApplicationName;
    protected DownloadManagerReceiver mDownloadReceiver;
    protected DownloadObserver mDownloadObserver;
    /**
     * Stall-check period in ms (90000 is 90 s). A running url is cancelled at the second tick with
     * no progress in between, so after one to two periods of silence. Assigning the field directly
     * does not reschedule; setFailureTimeOut does.
     */
    public int failureTimeOut = 90000;
    /**
     * Urls flagged as running by the last timer tick. It is also the lock that the observer
     * callbacks, the timer and download() take around the listener and payload lists.
     */
    public ArrayList<String> mTimestamps;
    /**
     * Keyed by the url given to download(); each value is the four-slot packet.
     */
    public ConcurrentHashMap<String, Object[]> mCurrentDownloads;

    public SollarioDownloadManager(final Context context) {
        try{
            // Used as a title prefix by checkForMissingDownloads and queryExistingDownloads to
            // pick out this app's downloads.
            mApplicationName = context.getPackageName();

            //Establish timer for marking failed downloads
            mTimestamps = new ArrayList<>();
            mTimer = new Timer("DownloadChecker", true);
            // timerTask must exist before it is scheduled. The first tick comes one full
            // failureTimeOut after construction.
            createTimerTask();
            mTimer.scheduleAtFixedRate(timerTask, failureTimeOut, failureTimeOut);

            // The scheduled task checks this map for null, so a tick before this assignment does
            // nothing.
            mCurrentDownloads = new ConcurrentHashMap<>();

            mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            mDownloadReceiver = new DownloadManagerReceiver();
            // The receiver, registered for ACTION_DOWNLOAD_COMPLETE, is given both the system
            // manager and this instance.
            mDownloadReceiver.mDownloadManager = mDownloadManager;
            mDownloadReceiver.mNewsdayDownloadManager = this;
            context.registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // A null handler makes the observer run on the notifying thread, so its callbacks can
            // overlap the timer; hence the mTimestamps lock below.
            mDownloadObserver = new DownloadObserver(null);
            mDownloadObserver.mDownloadManager = mDownloadManager;
            mDownloadObserver.mProgressListener = new Listeners.DownloadProgressListener() {
                @Override
                public void progressUpdate(long key, int percentCompleted, String url) {

                    try {
                        // Progress for a url not tracked here finds no packet and is ignored.
                        Object[] packet = mCurrentDownloads.get(url);

                        if (packet != null && packet[1] != null && packet[1] instanceof ArrayList<?>) {

                            synchronized (mTimestamps) {
                                // Clearing the flag restarts the two-tick stall count for this
                                // url.
                                mTimestamps.remove(url); //Download has transmitted so remove from hit list

                                ArrayList<Listeners.ManagedDownloadListener> listeners = (ArrayList<Listeners.ManagedDownloadListener>) packet[1];
                                for (Listeners.ManagedDownloadListener listener : listeners) {

                                    if (listener != null) {
                                        ArrayList<Object[]> packets = (ArrayList<Object[]>) packet[3];
                                        for (Object[] value : packets) {
                                            // Each listener gets one call per payload, so two
                                            // listeners and three payloads give six calls.
                                            listener.progressUpdate(percentCompleted, value);
                                        }
                                    }
                                }
                            }
                        }
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }

                @Override
                public void failed(long key, String url) {
                    try{
                        Object[] packet = mCurrentDownloads.get(url);

                        if (packet != null && packet[1] != null && packet[1] instanceof ArrayList<?>) {

                            synchronized (mTimestamps){
                                mTimestamps.remove(url);//Download has ended so remove from hit list

                                ArrayList<Listeners.ManagedDownloadListener> listeners = (ArrayList<Listeners.ManagedDownloadListener>) packet[1];
                                for (Listeners.ManagedDownloadListener listener : listeners) {

                                    if (listener != null) {
                                        ArrayList<Object[]> packets = (ArrayList<Object[]>) packet[3];
                                        for (Object[] packetValue : packets) {
                                            // The exception always carries ERROR.EXCEPTION here;
                                            // the platform's failure reason is not passed on.
                                            listener.downloadFailed(packetValue, new DownloaderException(DownloaderException.ERROR.EXCEPTION));
                                        }
                                    }
                                }
                            }
                        }
                        // Runs even when no packet was found, untracking the url and removing the
                        // download from DownloadManager.
                        fileNoLongerNeeded(url);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            };

            Uri myDownloads = Uri.parse("content://downloads/my_downloads");
            // notifyForDescendants is true, so changes to my_downloads/<id> also reach the
            // observer, with that uri.
            context.getContentResolver().registerContentObserver(myDownloads, true, mDownloadObserver);

            // Any exception earlier in the constructor skips this and every later assignment,
            // leaving those fields null.
            mDbHelper = new DownloadDbHelper(context);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //region Helper Methods
    public void download(String url, String description, String title, Listeners.ManagedDownloadListener listener, Object[] newsdayData) {

        try{
            // An existing packet means the url is already enqueued, so only the listener and
            // payload are attached. Otherwise a new request is enqueued that is hidden from the
            // downloads UI and the notification shade.
            Object[] packet = mCurrentDownloads.get(url);

            ArrayList<Listeners.ManagedDownloadListener> listeners = null;
            ArrayList<Object[]> newsdayDataList = null;
            if (packet == null) {
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription(description);
                request.setTitle(title);
                request.setVisibleInDownloadsUi(false);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                long downloadId = mDownloadManager.enqueue(request);
                // Saved with an empty file name and status 1; downloadComplete later overwrites
                // the same id with the real name and STATUS_READY.
                mDbHelper.savedDownloadEntry(downloadId, url, "", 1);
                // Slot 2 is never filled.
                packet = new Object[4];
                packet[0] = downloadId;
                listeners = new ArrayList<>();
                newsdayDataList = new ArrayList<>();
            } else {
                listeners = (ArrayList<Listeners.ManagedDownloadListener>) packet[1];
                newsdayDataList = (ArrayList<Object[]>) packet[3];
            }

            // A null listener or null data is not added, so a download re-tracked by
            // checkForMissingDownloads has empty lists. The lists change under the lock that the
            // observer and the timer hold while they call the listeners.
            synchronized (mTimestamps) {
                if (listener != null) {
                    //Add listener to be updated on downloading progress
                    listeners.add(listener);
                    listeners.trimToSize();
                }
                packet[1] = listeners;

                if (newsdayData != null) {
                    //Add to custom package to pass back
                    newsdayDataList.add(newsdayData);
                    newsdayDataList.trimToSize();
                }
            }

            packet[3] = newsdayDataList;
            // For an existing url this puts back the same array. For a new url the packet is
            // published only after slots 1 and 3 are filled, so readers never see them empty of
            // lists.
            mCurrentDownloads.put(url, packet);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Persists STATUS_READY for a tracked url and tells every listener once per payload. It then
     * untracks the url; the file stays in DownloadManager.
     */
    public void downloadComplete(long downloadId, String fileName, String url) {
        try{
            Object[] packet = mCurrentDownloads.get(url);
            if (packet != null) {
                // The insert replaces the row saved by download(), because the id matches.
                mDbHelper.savedDownloadEntry(downloadId, url, fileName, DownloadContract.DownloadEntry.STATUS_READY);
                Object listenersObject = packet[1];
                if(listenersObject != null && listenersObject instanceof ArrayList<?>) {

                    ArrayList<Listeners.ManagedDownloadListener> listeners = (ArrayList<Listeners.ManagedDownloadListener>) listenersObject;

                    for (Listeners.ManagedDownloadListener listener : listeners) {

                        if (listener != null) {
                            ArrayList<Object[]> packets = (ArrayList<Object[]>) packet[3];
                            for (Object[] value : packets) {
                                listener.downloadComplete(downloadId, fileName, value);
                            }
                        }
                    }
                }
            }
            // Runs for untracked urls too; removing a missing key just returns null.
            mCurrentDownloads.remove(url);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Notifies every listener once per payload with the given exception, then untracks the url. It
     * also removes the download, which deletes any partial file. Nothing happens for an untracked
     * url.
     */
    public void cancelDownload(String downloadKey, DownloaderException exception) {
        try{
            Object[] packet = mCurrentDownloads.get(downloadKey);
            if (packet != null && packet[1] != null && packet[1] instanceof ArrayList<?>) {

                ArrayList<Listeners.ManagedDownloadListener> listeners = (ArrayList<Listeners.ManagedDownloadListener>) packet[1];
                for (Listeners.ManagedDownloadListener listener : listeners) {
                    if (listener != null) {
                        ArrayList<Object[]> packets = (ArrayList<Object[]>) packet[3];
                        for (Object[] value : packets) {
                            listener.downloadFailed(value, exception);
                        }
                    }
                }
                mCurrentDownloads.remove(downloadKey);
                mDownloadManager.remove((Long) packet[0]);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Removes every tracked download from DownloadManager and untracks its url, so a later request
     * for it is enqueued afresh. No listener is notified.
     */
    public void cancelAllDownloads() {
        try{
            Set<Map.Entry<String, Object[]>> entries = mCurrentDownloads.entrySet();
            for (Map.Entry<String, Object[]> entry : entries) {
                // Removing entries inside this loop does not throw ConcurrentModificationException
                // on a ConcurrentHashMap, so the loop continues after each removal.
                long downloadId = (long) entry.getValue()[0];
                mDownloadManager.remove(downloadId);
                mCurrentDownloads.remove(entry.getKey());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Untracks the url and removes its download and file from DownloadManager without notifying
     * listeners. The SQLite row is left as it is.
     */
    public void fileNoLongerNeeded(String downloadKey) {
        try{
            Object[] packet = mCurrentDownloads.get(downloadKey);
            mCurrentDownloads.remove(downloadKey);
            if (packet != null) {
                mDownloadManager.remove((long) packet[0]);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public boolean isDownloading(String downloadKey) {
        // True from download() until the url is completed, cancelled or released, whatever
        // DownloadManager's actual status is.
        return mCurrentDownloads.containsKey(downloadKey);
    }

    /**
     * Adds a payload, not a listener, to a tracked url, so each existing listener gets one more
     * callback per event. An untracked url is ignored.
     */
    public void addDownloadListener(String downloadKey, Object[] newsdayData) {
        try{
            Object[] packet = mCurrentDownloads.get(downloadKey);
            if (packet != null) {
                ArrayList<Object[]> newsdayDataList = (ArrayList<Object[]>) packet[3];
                newsdayDataList.add(newsdayData);
                newsdayDataList.trimToSize();
                packet[3] = newsdayDataList;
                mCurrentDownloads.put(downloadKey, packet);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    //endregion

    //region Overridable
    public ArrayList<String> findActiveDownloads(){
        // Returns the tracked urls whose DownloadManager status is STATUS_RUNNING, an empty list
        // when none are running, or null when nothing is tracked or an exception occurs.
        try{
            if (mCurrentDownloads != null) {
                synchronized (mCurrentDownloads) {
                    if (mCurrentDownloads.size() > 0) {

                        //Check for active downloads
                        Set<String> keys = mCurrentDownloads.keySet();
                        if (keys != null && keys.size() > 0) {

                            //Check current downloads
                            ArrayList<String> activeDownloads = new ArrayList<>();
                            int downloadStatusCode;
                            for (String key : keys) {
                                // One DownloadManager query per key; pending, paused, finished and
                                // failed downloads are left out, as is -1 for an unknown id.
                                downloadStatusCode = getDownloadStatus(key);
                                if (downloadStatusCode != -1) {
                                    switch (downloadStatusCode) {
                                        case DownloadManager.STATUS_RUNNING:
                                            activeDownloads.add(key);
                                            break;
                                    }
                                }
                            }
                            activeDownloads.trimToSize();
                            return activeDownloads;
                        } else {
                            // Reached only if the key set is empty although size() was positive,
                            // for example after a concurrent removal; the method then returns
                            // null.
                            checkForMissingDownloads();
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the url's id and returns DownloadManager's COLUMN_STATUS for it. It returns -1 for
     * an untracked url, an unknown id, a null cursor or an exception.
     */
    public int getDownloadStatus(String downloadKey) {
        try{
        Object[] packet = mCurrentDownloads.get(downloadKey);
        if (packet != null) {
            long downloadId = (long) packet[0];

            DownloadManager.Query query = new DownloadManager.Query();
            //Add query
            query.setFilterById(downloadId);
            Cursor c = mDownloadManager.query(query);
            if (c != null) {

                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    c.close();
                    return status;
                }
                c.close();
            }
        }
            }catch(Exception ex){
        ex.printStackTrace();
    }
        return -1;
    }

    /**
     * For each DownloadManager entry whose title starts with the package name and whose uri is
     * untracked, calls download() with no listener or payload. That enqueues a new request for the
     * uri and tracks it with empty lists.
     */
    protected void checkForMissingDownloads(){
        try{
            DownloadManager.Query query = new DownloadManager.Query();
            Cursor c = mDownloadManager.query(query);

            if (c != null) {
                //Check each download of this app to see if it is being tracked

                String title, uri, description;
                while (c.moveToNext()) {
                    title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    if (title.startsWith(mApplicationName)) {
                        uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                        if (!isDownloading(uri)) {
                            description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                            download(uri, description, title, null, null);
                        }
                    }
                }
                c.close();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Scans DownloadManager entries whose title starts with the package name. Successful ones are
     * returned as stubs keyed by id, and failed ones are removed from DownloadManager and the
     * table. Returns null if the query yields no cursor or throws.
     */
    public HashMap<Long, DownloadStub> queryExistingDownloads(){
        try {
            DownloadManager.Query query = new DownloadManager.Query();
            Cursor c = mDownloadManager.query(query);

            if (c != null) {
                //Collect this app's finished downloads and remove the failed ones
                String title, uri = null, description, fileName = null, localUri = null;
                int status;
                long id;
                HashMap<Long, DownloadStub> stubs = new HashMap<>();
                while (c.moveToNext()) {
                    title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (title.startsWith(mApplicationName)) {

                        id = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_ID));

                        // Only successful entries fill uri, description and localUri.
                        if(status == DownloadManager.STATUS_SUCCESSFUL){
                            uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                            description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                            localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            DownloadStub stub = new DownloadStub();
                            stub.id = id;
                            stub.uri = uri;
                            stub.description = description;
                            stub.fileName = fileName;
                            stub.localUri = localUri;
                            stub.status = status;
                            stub.title = title;
                            stubs.put(id, stub);
                        }else if(status == DownloadManager.STATUS_FAILED){
                            // Failed entries are removed without being returned; running or
                            // pending ones are neither returned nor touched.
                            removeDownload(id);
                        }
                    }
                }
                c.close();
                return stubs;
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns every table row as a stub with id, uri, file name and status. This covers both rows
     * saved at enqueue with status 1 and finished ones with STATUS_READY. Returns null on error.
     */
    public ArrayList<DownloadStub> queryForWaitingDownloads(){
        try{
            Cursor c = mDbHelper.getReadableDatabase().query(DownloadContract.DownloadEntry.TABLE_NAME, null, null, null, null, null, null);
            if(c != null){

                ArrayList<DownloadStub> stubs = new ArrayList<DownloadStub>();
                int id;
                String uri, fileName;
                int status;
                DownloadStub stub;
                while(c.moveToNext()){
                    id = c.getInt(c.getColumnIndex(DownloadContract.DownloadEntry._ID));
                    uri = c.getString(c.getColumnIndex(DownloadContract.DownloadEntry.COLUMN_URI));
                    fileName = c.getString(c.getColumnIndex(DownloadContract.DownloadEntry.COLUMN_FILENAME));
                    status = c.getInt(c.getColumnIndex(DownloadContract.DownloadEntry.COLUMN_STATUS));
                    stub =new DownloadStub();
                    stub.id=id;
                    stub.uri=uri;
                    stub.fileName = fileName;
                    stub.status = status;
                    stubs.add(stub);
                }
                c.close();
                stubs.trimToSize();
                return stubs;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return null;
    }
    //endregion

    //region Overloadable
    public void removeDownload(long downloadId){
        // Removes the download from DownloadManager and its row from the table; any
        // mCurrentDownloads entry for the url stays.
        try{
            if(mDownloadManager != null){
                mDownloadManager.remove(downloadId);
                mDbHelper.deleteDownloadEntry(downloadId);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Reschedules the stall check every miliseconds ms, first after one full period. The old Timer
     * is cancelled and replaced because a cancelled Timer refuses new tasks. A value of zero or
     * less makes scheduleAtFixedRate throw after the old timer is gone; the catch prints it and no
     * check runs.
     */
    public void setFailureTimeOut(int miliseconds){
        try{
            failureTimeOut = miliseconds;
            mTimer.cancel();
            mTimer = new Timer("DownloadChecker", true);
            //A scheduled task cannot be scheduled again, so always use a fresh one
            timerTask.cancel();
            createTimerTask();
            mTimer.scheduleAtFixedRate(timerTask, failureTimeOut, failureTimeOut);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    //endregion

    //region Inner-class Helpers

    protected void createTimerTask() {
        try {
            // Only builds the task; the caller schedules it.
            timerTask = new TimerTask() {

                @Override
                public void run() {
                    if (mCurrentDownloads != null && mCurrentDownloads.size() > 0) {
                        // Holding mTimestamps for the whole tick makes the progress and failure
                        // callbacks wait, so flags and listener lists cannot change mid-check.
                        synchronized (mTimestamps) {
                            //The following should find any currently active downloads
                            //and cancel them if they have not had any activity since the
                            //last time this event was called
                            ArrayList<String> activeDownloads = findActiveDownloads();
                            // findActiveDownloads returns null when nothing is tracked, which
                            // skips the loop.
                            if (activeDownloads != null && activeDownloads.size() > 0) {

                                DownloaderException exception = new DownloaderException(DownloaderException.ERROR.REQUEST_TIMEOUT_SLOW); //Download canceled due to timeout
                                // A url running at tick 1 is flagged. If no progress clears the
                                // flag by tick 2, 90 s later by default, it is cancelled with
                                // REQUEST_TIMEOUT_SLOW.
                                for (String download : activeDownloads) {
                                    if (mTimestamps.contains(download)) {
                                        //Has not transmitted anything since the last tick of the timer
                                        cancelDownload(download, exception);
                                        // cancelDownload has already untracked the url, and
                                        // dropping the flag keeps the list free of urls no longer
                                        // tracked.
                                        mTimestamps.remove(download);
                                    } else {
                                        //Add to the hit list
                                        mTimestamps.add(download);
                                    }
                                }
                            }
                        }

                    }
                }
            };
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    //endregion
}
