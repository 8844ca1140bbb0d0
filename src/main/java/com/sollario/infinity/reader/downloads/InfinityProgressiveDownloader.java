/*
 * Downloads every page file of an edition, plus optional per-page atex files and preview
 * thumbnails, then optionally hands over to PopoverDownloader. downloadPages flattens pageGroups
 * into two stacks and counts the work. downloadThumbnail drains the thumbnail stack through
 * Volley; when that stack is empty, control passes to downloadPage, which drains the file stack.
 * Each item is started from the callback of the one before, so items go one after another, and
 * every step first checks isCancelled, which cancel sets. Progress goes to editionChangeListener
 * as the share of totalDownloads already taken off the stacks.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.sollario.httputils.DownloaderException;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.manager.SollarioDownloadManager;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.components.V3_Listeners;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class InfinityProgressiveDownloader {

    public Context context;
    public PS_Edition edition;
    public String folderPath;
    /**
     * Portrait and landscape sizes are kept as strings and are only copied onto the
     * TemplateDownloader; "0" stays when the caller sets none.
     */
    public String width = "0";
    public String height = "0";
    public String landscapeWidth = "0";
    public String landscapeHeight = "0";
    public Listeners.EditionChangeListener editionChangeListener;
    /**
     * Pages are nested as groups, then columns, then pages; downloadPages walks all three levels
     * in that order, and that order decides the stack order.
     */
    public ArrayList<ArrayList<ArrayList<ReaderPage>>> pageGroups;

    /**
     * Set only by cancel; every step method checks it first, so callbacks that arrive after a
     * cancel end the chain instead of starting the next item.
     */
    protected boolean isCancelled = false;
    /**
     * Both flags are read again from build resources at the start of each downloadPages run.
     */
    protected boolean downloadPopoverAssets = false;
    protected boolean downloadAtex = false;
    /**
     * Size of both stacks together at the start of a run, and the fixed denominator of every
     * progress figure.
     */
    protected int totalDownloads;
    /**
     * Counts items begun but not yet given back; files skipped because they already exist also
     * raise it, which is what eventually triggers the 500 ms pause in downloadPage.
     */
    protected int activeCount;
    /**
     * Holds ReaderPage objects and atex URL strings mixed together; downloadPage tells them apart
     * with instanceof.
     */
    protected Stack<Object> downloads;
    protected Stack<String> thumbnails;
    protected PopoverDownloader popoverDownloader;
    protected V3_Listeners.ProgressListener progressListener;

    public InfinityProgressiveDownloader() {
        try {
            // finished reports progress, gives back one active slot and moves on to the next page,
            // the same bookkeeping the download callbacks in downloadPage do.
            progressListener = new V3_Listeners.ProgressListener() {

                @Override
                public void updateProgress(Integer progress) {
                }

                @Override
                public void interupted() {
                }

                @Override
                public void finished() {
                    if (progressListener != null) {
                        // With 20 items in total and 5 still on the stack, this gives (20 - 5) /
                        // 20 * 100 = 75.
                        int progress = (int) (((double) (totalDownloads - downloads.size()) / (double) totalDownloads) * 100.0);
                        if (editionChangeListener != null)
                            editionChangeListener.progressUpdate(edition.editionguid, progress);
                    }
                    // The guard keeps the counter from going below zero when callbacks outnumber
                    // the slots taken.
                    if (activeCount > 0)
                        activeCount--;
                    downloadPage();
                }

            };
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void downloadPages() {
        try {
            downloadPopoverAssets = context.getResources().getBoolean(R.bool.buildFlag_reader_downloadPopoverAssets);
            downloadAtex = context.getResources().getBoolean(R.bool.buildFlag_reader_loadAtex);

            if (!isCancelled) {
                if (editionChangeListener != null)
                    editionChangeListener.downloadStarted(edition.editionguid);

                ArrayList<Object> viewIds = new ArrayList<Object>();

                // Fresh stacks on every call, so a second call starts the count over instead of
                // adding to the first run.
                downloads = new Stack<Object>();
                thumbnails = new Stack<String>();

                // The atex template gets the edition GUID and one cache-buster shared by all pages
                // of this run; only {PNUM} is filled in per page below.
                String atexUrl = context.getString(R.string.urls_atex);
                atexUrl = atexUrl.replace("{EGUID}", edition.editionguid);
                String cacheBuster = Long.toString(System.currentTimeMillis());
                atexUrl = atexUrl.replace("{CACHE_BUSTER}", cacheBuster);
                InfinityApplication app = (InfinityApplication) context.getApplicationContext();

                for (ArrayList<ArrayList<ReaderPage>> group : pageGroups) {
                    for (ArrayList<ReaderPage> column : group) {
                        for (ReaderPage page : column) {
                            // Stacks are last-in, first-out: for pages 1 and 2 with atex on, the
                            // stack holds page 1, atex 1, page 2, atex 2, and downloadPage takes
                            // atex 2 first, then page 2, atex 1 and page 1.
                            downloads.push(page);
                            if (downloadAtex) {
                                downloads.push(atexUrl.replace("{PNUM}", page.pageNum));
                                app.saveCacheBuster(edition.editionguid, page.pageNum, cacheBuster);
                            }
                            // Pages with a null or empty preview add no thumbnail and are left out
                            // of the total.
                            if (StaticUtils.isNotEmptyOrNull(page.preview))
                                thumbnails.push(page.preview);
                        }
                    }
                }
                viewIds.trimToSize();

                // Thumbnails are counted before any is fetched, so progress reaches 100 only once
                // both stacks are empty.
                totalDownloads = downloads.size();
                totalDownloads += thumbnails.size();

                if (viewIds.size() > 0) {
                    TemplateDownloader templateDownloader = new TemplateDownloader();
                    templateDownloader.appId = context.getString(R.string.config_appId);
                    templateDownloader.platformId = app.getApplicationPlatform();
                    templateDownloader.context = context;
                    templateDownloader.accountId = app.getAccountId();
                    templateDownloader.packageName = app.getPackageName();
                    templateDownloader.width = width;
                    templateDownloader.height = height;
                    templateDownloader.screenWidth = width;
                    templateDownloader.screenHeight = height;
                    templateDownloader.landscapeWidth = landscapeWidth;
                    templateDownloader.landscapeHeight = landscapeHeight;
                    templateDownloader.widthLandscape = landscapeWidth;
                    templateDownloader.heightLandscape = landscapeHeight;
                    // Both template outcomes go on to the thumbnails, so a failed template fetch
                    // does not stop the page downloads.
                    templateDownloader.templatesListener = new Listeners.TemplatesListener() {
                        @Override
                        public void templatesLoaded(HashMap<String, Template> templates) {
                            downloadThumbnail();
                        }

                        @Override
                        public void errored() {
                            downloadThumbnail();
                        }
                    };
                    templateDownloader.downloadTemplates(viewIds);
                } else {
                    downloadThumbnail();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadThumbnail() {
        try {
            if (!isCancelled) {
                // Thumbnails come first; only once this stack is empty does the run move on to
                // page files.
                if (thumbnails.size() > 0) {
                    // The slot is taken before the check, and a request is queued only while fewer
                    // than 10 slots are taken.
                    activeCount++;
                    if (activeCount < 10) {
                        String remote = thumbnails.pop();

                        // Width and height of 0 ask Volley for the image without scaling; the
                        // decoded bitmap is ignored in onResponse.
                        ImageRequest imageRequest = new ImageRequest(remote, new Response.Listener() {
                            @Override
                            public void onResponse(Object response) {
                                try {
                                    // Thumbnails still waiting count as not done: with 30 in
                                    // total, 20 files and 4 thumbnails left, progress is (30 - 20
                                    // - 4) / 30 * 100 = 20.
                                    int progress = (int) (((double) (totalDownloads - downloads.size() - thumbnails.size()) / (double) totalDownloads) * 100.0);
                                    if (editionChangeListener != null)
                                        editionChangeListener.progressUpdate(edition.editionguid, progress);
                                    if (activeCount > 0)
                                        activeCount--;
                                    downloadThumbnail();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, 0, 0, null, new Response.ErrorListener() {
                            // An error is counted the same as a success, so one bad thumbnail does
                            // not stop the run.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    int progress = (int) (((double) (totalDownloads - downloads.size() - thumbnails.size()) / (double) totalDownloads) * 100.0);
                                    if (editionChangeListener != null)
                                        editionChangeListener.progressUpdate(edition.editionguid, progress);
                                    if (activeCount > 0)
                                        activeCount--;
                                    downloadThumbnail();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                        RequestQueueSingleton.getInstance().addToRequestQueue(imageRequest);
                    }
                } else {
                    downloadPage();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void downloadPage() {
        try {
            if (!isCancelled) {
                if (downloads.size() > 0) {
                    // Each pop takes an active slot that a download callback later gives back; a
                    // file that already exists keeps its slot, so every skipped file raises the
                    // count by one.
                    activeCount++;
                    Object item = downloads.pop();
                    String url = "";
                    if (item instanceof ReaderPage) {
                        ReaderPage page = (ReaderPage) item;
                        url = page.pdfUrl;
                    } else if (item instanceof String) {
                        url = (String) item;
                    }
                    // The local name is the MD5 of the URL, so the same URL always maps to the
                    // same file and a file already on disk is skipped; folderPath is joined with
                    // no separator, so it must end with one.
                    String local = StaticUtils.makeMd5(url);

                    File file = new File(folderPath + local);
                    if (file.exists()) {
                        // Existing files are skipped by direct recursion while fewer than 10 slots
                        // are taken; after enough skips the count reaches 10 and the next call is
                        // deferred instead, which also bounds how deep this recursion goes.
                        if (activeCount < 10) {
                            downloadPage();
                        } else {
                            // new Handler() needs a Looper on the current thread; if it throws,
                            // the catch resets the count and carries on at once without the pause.
                            try {
                                //Wait for some of the files to become available
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The pause resets the counter to zero, dropping every
                                            // slot held by skipped files or by downloads still in
                                            // flight.
                                            activeCount = 0;
                                            downloadPage();
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }, 500);
                            } catch (Exception e) {
                                e.printStackTrace();
                                //Reset count to allow next to be processed
                                activeCount = 0;
                                downloadPage();
                            }
                        }
                    } else {
                        //File doesn't exist so download
                        // extras[0] is the final destination path and extras[1] is the source URL.
                        // downloadComplete reads them back by these positions.
                        Object[] extras = new Object[]{folderPath + local, url};

                        SollarioDownloadManager downloadManager = InfinityApplication.getInstance().mNewsdayDownloadManager;

                        // If this URL is already being downloaded, the listener joins that
                        // download without extras and is called back with the extras already
                        // there, which name the same file for the same URL.
                        downloadManager.download(url, "Downloading Page", local, new Listeners.ManagedDownloadListener() {
                            @Override
                            public void progressUpdate(int progress, Object[] o) {
                            }

                            @Override
                            public void downloadFailed(Object[] objects, DownloaderException e) {
                                // A failed download still counts as done for progress and the run
                                // moves on; its file stays missing, so a later run will try it
                                // again.
                                try {
                                    if (progressListener != null) {
                                        int progress = (int) (((double) (totalDownloads - downloads.size()) / (double) totalDownloads) * 100.0);
                                        if (editionChangeListener != null)
                                            editionChangeListener.progressUpdate(edition.editionguid, progress);
                                    }
                                    activeCount--;
                                    downloadPage();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            @Override
                            public void downloadComplete(long l, String localPath, Object[] objects) {
                                try {
                                    //Copy the file and call the complete
                                    File file = new File(android.net.Uri.parse(localPath).getPath());
                                    if (file != null) {
                                        if (file.exists()) {
                                            File newFile = new File((String) objects[0]);
                                            // mkdirs also creates a folder at the target path
                                            // itself, not just its parents; the delete below
                                            // removes that empty folder, or an older file, so the
                                            // copy can write a plain file there.
                                            newFile.mkdirs();
                                            if (newFile.exists()) {
                                                newFile.delete();
                                            }
                                            StaticUtils.copy(file, newFile);
                                            InfinityApplication app = InfinityApplication.getInstance();
                                            if (app != null) {
                                                if (app.mNewsdayDownloadManager != null) {
                                                    // Once the file is copied into folderPath, the
                                                    // manager's copy is released by URL.
                                                    String url = (String) objects[1];
                                                    app.mNewsdayDownloadManager.fileNoLongerNeeded(url);
                                                }
                                            }
                                        }
                                    }

                                    if (progressListener != null) {
                                        // Only the file stack counts here, because the thumbnail
                                        // stack is drained before page downloads begin.
                                        int progress = (int) (((double) (totalDownloads - downloads.size()) / (double) totalDownloads) * 100.0);
                                        if (editionChangeListener != null)
                                            editionChangeListener.progressUpdate(edition.editionguid, progress);
                                    }
                                    activeCount--;
                                    downloadPage();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    // A failed copy moves on to the next page, as a failed
                                    // download does.
                                    activeCount--;
                                    downloadPage();
                                }
                            }
                        }, downloadManager.isDownloading(url) ? null : extras);
                    }
                } else if (!downloadPopoverAssets) {
                    if (editionChangeListener != null)
                        editionChangeListener.downloadFinished(edition.editionguid);
                } else {
                    popoverDownloader = new PopoverDownloader();
                    popoverDownloader.editionChangeListener = editionChangeListener;
                    popoverDownloader.editionGuid = edition.editionguid;
                    popoverDownloader.publicationGuid = edition.pubguid;
                    popoverDownloader.folderPath = folderPath;
                    popoverDownloader.context = context;
                    popoverDownloader.downloadPopovers();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /*--Can be used to cancel all downloading tasks--*/
    public void cancel() {
        // Setting the flag stops the chain at its next step: requests already queued still call
        // back but start nothing new. The popover downloader is cancelled as well and dropped.
        isCancelled = true;
        if (popoverDownloader != null) {
            popoverDownloader.cancel();
            popoverDownloader = null;
        }
    }
}
