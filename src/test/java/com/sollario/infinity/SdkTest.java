/*
 * Exercises the app's networking, download and storage code inside Robolectric, using a local HTTP
 * server that each test starts fresh and the shared Backend for the page, popover and tagging
 * requests. Each test starts a client whose listener appends one string per outcome to heard. next
 * and await poll that list while draining the main looper, so callbacks queued there get to run.
 * serve answers by path and counts hits per path, so a body such as "hi 2" shows how many times a
 * URL was fetched. The server and its thread pool are created in setUp and stopped in tearDown, so
 * no requests carry over between tests.
 */
package com.sollario.infinity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.volley.Cache;
import com.sollario.backend.Backend;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_Download;
import com.sollario.httputils.PS_HttpRetriever;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_ProgressDownloader;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.DownloadErrorHolder;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.manager.SollarioDownloadManager;
import com.sollario.infinity.reader.downloads.InfinityProgressiveDownloader;
import com.sollario.infinity.reader.downloads.PopoverDownloader;
import com.sollario.infinity.reader.objectified.ReaderPage;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.download.PS_Pingler;
import com.sollario.readersdkv3.sql.PS_EditionDataSource;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;
import com.sollario.thirdparty.coremetrics.TaggingHttpClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's retrievers, resumable and managed downloads, the Volley queue, the edition table, billing, CoreMetrics. */
@RunWith(RobolectricTestRunner.class)
public class SdkTest {
    /**
     * Served by /big. The fixed Random seed gives the same 300000 bytes on every run, so a resumed
     * file can be compared with it byte for byte.
     */
    static final byte[] BIG = new byte[300000];
    /**
     * Sent as the Last-Modified of /big. A Range request gets a 206 when its If-Range is equal to
     * this value, empty or absent; any other If-Range gets the whole body with 200.
     */
    static final String LM = "Tue, 02 Jan 2024 10:00:00 GMT";
    static { new Random(7).nextBytes(BIG); }

    /**
     * Hit count per request path, updated from the server's pool threads, hence the concurrent
     * map. Paths such as /ok, /ok2 and /ok3 each count from 1 on their own.
     */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * One entry per /big request, holding the Range header (or null) and the status code; the
     * progress downloader test checks these in order.
     */
    final List<String> bigLog = new CopyOnWriteArrayList<>();
    /**
     * Outcomes reported by the listeners in the order they arrive. It is copy-on-write because
     * worker threads add to it while the test thread reads it.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Runs the server's handlers, so the sleep in /slow does not hold up other requests.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    HttpServer server;
    String root;
    InfinityApplication app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        app = (InfinityApplication) RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; root is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", this::serve);
        server.start();
        root = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // shutdownNow interrupts any handler still sleeping in /slow.
        pool.shutdownNow();
    }

    /** /ok* answer "hi <n>" (n-th hit), /slow the same after 300 ms, /flaky once then 500, /big with Range and If-Range; else 404. */
    private void serve(HttpExchange x) {
        try {
            String p = x.getRequestURI().getPath(), range = x.getRequestHeaders().getFirst("Range");
            // n includes this hit. So the first /flaky request is answered 200 with "hi 1", and
            // every later one is answered 500.
            int n = hits.merge(p, 1, Integer::sum), code = 200, from = 0;
            byte[] body = ("hi " + n).getBytes();
            if (p.equals("/slow")) Thread.sleep(300);
            if (p.equals("/big")) {
                body = BIG;
                String ifRange = x.getRequestHeaders().getFirst("If-Range");
                x.getResponseHeaders().set("Last-Modified", LM);
                // Only /big honours Range. A Range sent with a mismatched If-Range falls through
                // to the full 200 body, which is how the tests model a file that changed on the
                // server.
                if (range != null && (ifRange == null || ifRange.isEmpty() || ifRange.equals(LM))) {
                    // Keeps only the digits, so "bytes=98976-" gives 98976; the body then starts
                    // at that byte and Content-Range reads bytes 98976-299999/300000.
                    from = Integer.parseInt(range.replaceAll("\\D", ""));
                    code = 206;
                    x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (BIG.length - 1) + "/" + BIG.length);
                }
                bigLog.add(range + " " + code);
            } else if (!p.startsWith("/ok") && !p.equals("/slow") && !(p.equals("/flaky") && n == 1)) {
                code = p.equals("/flaky") ? 500 : 404;
            }
            // Both the declared length and the write skip the first from bytes. A 206 from 98976
            // therefore sends 300000 - 98976 = 201024 bytes, while a 200 sends the whole body.
            x.sendResponseHeaders(code, body.length - from);
            try (OutputStream o = x.getResponseBody()) {
                o.write(body, from, body.length - from);
            }
        } catch (Exception e) {
            // Errors, including the interrupt during /slow at shutdown, are only printed, so a
            // broken exchange does not throw back into the server thread.
            e.printStackTrace();
        }
    }

    private static void await(BooleanSupplier done) {
        // Gives up after 20 seconds by failing the assertion inside the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs whatever the clients have queued on the paused main looper, so listeners called
            // from there can report before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /**
     * Starts a feed retriever obtained from the application and records each outcome: the body,
     * the body plus " cached" when it came from the stored copy, "cancelled", or the error's enum
     * name. The retriever is returned so the test can report the parse result back to it.
     */
    private PS_HttpRetrieverV25 v25(String url) {
        final PS_HttpRetrieverV25[] r = new PS_HttpRetrieverV25[1];
        r[0] = app.getHttpRetriever(app, url, new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
            public void finished(String data, boolean fromCache) { heard.add(data + (fromCache ? " cached" : "")); }
            public void cancelled() { heard.add("cancelled"); }
            public void failed(DownloaderException dex) { heard.add(dex.error().name()); }
        });
        r[0].execute();
        return r[0];
    }

    /**
     * Waits for at least size outcomes and returns the size-th, counting from 1, so next(2) is the
     * second entry; any extra entries are not checked here.
     */
    private String next(int size) {
        await(() -> heard.size() >= size);
        return heard.get(size - 1);
    }

    @Test
    public void feedRetrieverCachesAParsedCopyAndFallsBackToIt() {
        // /flaky succeeds only on its first hit, which gives a fresh copy of the URL and then a
        // failure for the same URL.
        String url = root + "/flaky";
        PS_HttpRetrieverV25 r = v25(url);
        assertEquals("hi 1", next(1));
        // Marking the body as parsed stores a copy under the feeds folder, which is what
        // fileExists finds; deleting that folder below makes it false again.
        r.fileParsedCorrectly(app, url, "feeds", false);
        assertTrue(app.fileExists(url));
        r = v25(url);
        // The second hit answers 500, which is reported as REQUEST_OTHERHTTPCODE rather than
        // REQUEST_404.
        assertEquals("REQUEST_OTHERHTTPCODE", next(2));
        r.fileDidNotParse(app, url, "feeds", false, true, false);     // as ReaderFragment does on failure
        // After the parse failure is reported, the stored "hi 1" comes back through finished with
        // fromCache set.
        assertEquals("hi 1 cached", next(3));
        // /none was never stored, so its 404 has no copy to fall back on.
        v25(root + "/none");
        assertEquals("BADDOWNLOAD_NOCACHE", next(4));
        // EventHandler_App.clearCache deletes getFilesDir()/feeds.
        StaticUtils.deleteRecursive(new File(app.getFilesDir(), "feeds"));
        assertFalse(app.fileExists(url));
    }

    @Test
    public void plainRetrieversReportFailure() {
        // A 404 reaches failed as REQUEST_404.
        new PS_HttpRetrieverV2(app, root + "/none", new PS_HttpRetrieverV2.HttpRetrieverListenerV2() {
            public void finished(String result) { heard.add(result); }
            public void cancelled() { heard.add("cancelled"); }
            public void failed(DownloaderException ex) { heard.add(ex.error().name()); }
        }).execute();
        assertEquals("REQUEST_404", next(1));
        // One reachable URL, and loopback port 1, which is expected to refuse the connection. This
        // listener has no failed method, so the unreachable URL is expected to report through
        // cancelled.
        for (String url : new String[]{root + "/ok", "http://127.0.0.1:1/"}) {
            PS_Pingler ping = new PS_Pingler();
            ping.setCompletionListener(new PS_HttpRetriever.HttpRetrieverListener() {
                public void finished(String data) { heard.add(data); }
                public void cancelled() { heard.add("cancelled"); }
            });
            ping.execute(url);
        }
        // Three entries are expected: one from the retriever and one from each pinger. The list
        // equality also fixes their order.
        await(() -> heard.size() == 3);
        assertEquals(Arrays.asList("REQUEST_404", "hi 1", "cancelled"), heard);
    }

    /**
     * Runs one resumable download of url into f with the given stored Last-Modified (null for
     * none) and returns its first outcome. heard is cleared first, so each call counts from 1
     * again.
     */
    private String progressDownload(File f, String url, String lastModified) {
        heard.clear();
        PS_ProgressDownloader d = new PS_ProgressDownloader();
        d.set_target(url);
        d.set_filePath(f.getPath());
        PS_Download download = new PS_Download();
        download.set_lastModified(lastModified);
        d.set_download(download);
        d.setProgressListener(new PS_ProgressDownloader.ProgressListener() {
            public void updateProgress(Integer progress) { }
            public void failed(DownloaderException ex) { heard.add(ex.error().name()); }
            public void finished() { heard.add("finished"); }
            public void cancelled() { heard.add("cancelled"); }
        });
        d.execute();
        return next(1);
    }

    @Test
    public void progressDownloaderCompletesResumesAndRestartsAChangedFile() throws Exception {
        // The test creates no pdfs/pub1/ed1 folders, so the first download has to make them.
        File f = new File(app.getFilesDir(), "pdfs/pub1/ed1/big");
        assertEquals("finished", progressDownload(f, root + "/big", null));
        assertArrayEquals(BIG, Files.readAllBytes(f.toPath()));
        Files.write(f.toPath(), Arrays.copyOf(BIG, 100000));          // interrupted, unchanged on the server
        assertEquals("finished", progressDownload(f, root + "/big", LM));
        assertArrayEquals(BIG, Files.readAllBytes(f.toPath()));
        Files.write(f.toPath(), new byte[100000]);                       // changed on the server since
        assertEquals("finished", progressDownload(f, root + "/big", "Mon, 01 Jan 2001 00:00:00 GMT"));
        assertArrayEquals(BIG, Files.readAllBytes(f.toPath()));
        Files.write(f.toPath(), Arrays.copyOf(BIG, 100000));          // no stored Last-Modified: 206, then fetched whole
        assertEquals("finished", progressDownload(f, root + "/big", null));
        assertArrayEquals(BIG, Files.readAllBytes(f.toPath()));
        // Every resume asks from 98976, which is 1024 bytes short of the 100000-byte file. The
        // mismatched date gets a 200. The run with no stored date takes a 206 and then makes a
        // plain request for the whole file.
        assertEquals(Arrays.asList("null 200", "bytes=98976- 206", "bytes=98976- 200", "bytes=98976- 206", "null 200"), bigLog);
        // A missing file must fail with REQUEST_404.
        assertEquals("REQUEST_404", progressDownload(new File(f.getParent(), "none"), root + "/none", null));
        // Waits and drains the main looper once more, so a late second callback, such as finished
        // after failed, would show up in heard.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("REQUEST_404"), heard);
    }

    /**
     * Reports the name plus the body on success, or the name plus the error on failure, so the
     * test can tell which caller heard what.
     */
    private RequestQueueSingleton.DownloadListener queueListener(final String name) {
        return new RequestQueueSingleton.DownloadListener() {
            public void onAddedToDownloadQueue() { }
            public void onSuccess(String url, boolean fromCache, Cache.Entry entry) { heard.add(name + " " + new String(entry.data)); }
            public void onFailure(String url, DownloadErrorHolder.DownloadError error) { heard.add(name + " " + error); }
        };
    }

    @Test
    public void queueMergesListenersOfOneUrlAndTriesAFailingUrlThreeTimes() throws Exception {
        RequestQueueSingleton q = RequestQueueSingleton.getInstance();
        // Two listeners ask for the same slow URL while the first request is still inside its 300
        // ms wait.
        q.download(app, root + "/slow", queueListener("a"));
        q.download(app, root + "/slow", queueListener("b"));
        q.download(app, root + "/none", queueListener("c"));
        // One result is expected per listener: a, b and c.
        await(() -> heard.size() >= 3);
        // The extra wait and looper drain catch any duplicate or late callback before the entries
        // are counted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(heard.toString(), 3, heard.size());
        assertTrue(heard.toString(), heard.contains("c CONTENT_UNAVAILABLE"));
        // The queue hits /none three times before it reports the single failure.
        assertEquals(3, (int) hits.get("/none"));
        String a = null, b = null;
        for (String s : heard) {
            if (s.startsWith("a ")) a = s.substring(2);
            if (s.startsWith("b ")) b = s.substring(2);
        }
        assertNotNull(heard.toString(), a);
        // Both listeners got the same body; two separate fetches would have given "hi 1" and "hi
        // 2".
        assertEquals(a, b);
        heard.clear();                                                   // offline, then online again
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, d fails without reaching the server.
        shadowOf(cm).setActiveNetworkInfo(null);
        q.download(app, root + "/ok2", queueListener("d"));
        shadowOf(cm).setActiveNetworkInfo(online);
        q.download(app, root + "/ok2", queueListener("e"));
        // "hi 1" for e shows that /ok2 was hit only once, so d's request never reached it.
        assertEquals("e hi 1", next(2));
        // Drains again so that a late callback for d would be caught.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("d NO_CONNECTION", "e hi 1"), heard);
    }

    @Test
    public void managedDownloadReportsProgressThenCompletesOrFails() throws Exception {
        SollarioDownloadManager dm = app.mNewsdayDownloadManager;
        Listeners.ManagedDownloadListener l = new Listeners.ManagedDownloadListener() {
            public void progressUpdate(int percent, Object[] data) { heard.add(data[0] + " " + percent + "%"); }
            public void downloadFailed(Object[] data, DownloaderException e) { heard.add(data[0] + " failed"); }
            public void downloadComplete(long id, String localUri, Object[] data) {
                try {
                    heard.add(data[0] + " " + new String(Files.readAllBytes(new File(Uri.parse(localUri).getPath()).toPath())));
                } catch (Exception e) { heard.add(e.toString()); }
            }
        };
        // data[0] names the caller in every message the listener records.
        dm.download(root + "/ok", "Downloading Page", "p1", l, new Object[]{"a"});
        dm.download(root + "/none", "Downloading Page", "p2", l, new Object[]{"b"});
        // mCurrentDownloads maps each URL to an array whose first element is the system download
        // id, which is used here to find the shadow request.
        long id = (Long) dm.mCurrentDownloads.get(root + "/ok")[0];
        ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
        // Marks the request as running with 512 of 2048 bytes, then signals a change on its
        // download URI so that observers of that URI are notified and a progress entry is
        // recorded.
        r.setStatus(DownloadManager.STATUS_RUNNING);
        r.setBytesSoFar(512);
        r.setTotalSize(2048);
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads/" + id), null);
        // After completion, the /ok result is read back from the reported local URI and must hold
        // the server's body, and /none must end in downloadFailed.
        new Host().completeDownloads();
        await(() -> heard.size() >= 3);
        // (Robolectric's download cursor answers getInt only for the status, so the percentage here is 0.)
        assertTrue(heard.toString(), heard.get(0).matches("a \\d+%"));
        assertEquals(Arrays.asList("a hi 1", "b failed"), heard.subList(1, 3));
        // Neither the finished URL nor the failed URL is still tracked.
        assertFalse(dm.isDownloading(root + "/ok") || dm.isDownloading(root + "/none"));
        dm.download(root + "/ok3", "Downloading Page", "p3", l, new Object[]{"c"});
        dm.cancelAllDownloads();                                         // then asked for again
        // The fourth entry must be d's with "hi 1". So the cancelled c listener reports nothing,
        // and /ok3 was fetched only once.
        dm.download(root + "/ok3", "Downloading Page", "p3", l, new Object[]{"d"});
        new Host().completeDownloads();
        assertEquals("d hi 1", next(4));
    }

    /**
     * Records only finished editions, as "guid finished". onProgress, if given, runs on every
     * progress update, which lets a test act partway through a download.
     */
    private Listeners.EditionChangeListener editionListener(final Runnable onProgress) {
        return new Listeners.EditionChangeListener() {
            public void downloadStarted(String guid) { }
            public void downloadFinished(String guid) { heard.add(guid + " finished"); }
            public void deleteEdition(String guid) { }
            public void progressUpdate(String guid, int progress) { if (onProgress != null) onProgress.run(); }
            public void deletePage(String guid) { }
            public void cancelDownload(String guid) { }
            public void pauseDownload(String guid) { }
            public void resumeDownload(String guid) { }
        };
    }

    /** Downloads an edition's two pages (and their Atex files, then its popovers) into folder, as the reader does. */
    private void progressive(String eguid, String folder) {
        InfinityProgressiveDownloader d = new InfinityProgressiveDownloader();
        d.context = app;
        d.edition = new PS_Edition();
        d.edition.editionguid = eguid;
        d.edition.pubguid = "pub1";
        d.folderPath = folder;
        ArrayList<ReaderPage> column = new ArrayList<>();
        for (String n : new String[]{"1", "2"}) {
            ReaderPage page = new ReaderPage();
            page.pageNum = n;
            // Page PDFs come from Backend, not from the local test server.
            page.pdfUrl = Backend.ROOT + "/pdfs/" + eguid + "/" + n + ".pdf";
            column.add(page);
        }
        // pageGroups nests groups, then columns, then pages: here one group holding one column
        // with pages 1 and 2.
        d.pageGroups = new ArrayList<>(Collections.singletonList(new ArrayList<>(Collections.singletonList(column))));
        d.editionChangeListener = editionListener(null);
        d.downloadPages();
    }

    /**
     * Runs the popover downloader for an edition folder under files/pdfs/pub1. With noAssets, the
     * fetched asset list is replaced by an empty JSON assets array before it is parsed.
     */
    private void popovers(String eguid, final boolean noAssets, Runnable onProgress) {
        PopoverDownloader p = new PopoverDownloader() {
            @Override
            protected void parseAssetList(String data, boolean fromCache) {
                super.parseAssetList(noAssets ? "{\"assets\":[]}" : data, fromCache);
            }
        };
        p.context = app;
        p.editionGuid = eguid;
        p.publicationGuid = "pub1";
        p.folderPath = app.getFilesDir() + "/pdfs/pub1/" + eguid + "/";
        p.editionChangeListener = editionListener(onProgress);
        p.downloadPopovers();
    }

    @Test
    public void progressiveAndPopoverDownloadsAlwaysFinish() throws Exception {
        String dir = app.getFilesDir() + "/pdfs/pub1/";
        progressive("edA", dir + "edA/");
        progressive("edA", dir + "edA/");                              // a second run joins the pages being downloaded
        // A plain file named blocked means no folder can be created below it.
        Files.write(new File(app.getFilesDir(), "blocked").toPath(), new byte[1]);
        progressive("edB", app.getFilesDir() + "/blocked/edB/");        // the pages cannot be copied there
        final Host host = new Host();
        // Each poll completes the pending system downloads and drains the looper, until three
        // editions have finished.
        await(() -> { host.completeDownloads(); return heard.size() >= 3; });
        // Sorted because the order in which editions finish is not fixed.
        Collections.sort(heard);
        assertEquals(Arrays.asList("edA finished", "edA finished", "edB finished"), heard);
        // Page files are stored under the MD5 of their URL.
        assertTrue(new File(dir + "edA/" + StaticUtils.makeMd5(Backend.ROOT + "/pdfs/edA/1.pdf")).isFile());
        heard.clear();
        Backend.stop();                                                  // the asset list fails, nothing cached
        try {
            popovers("edC", false, null);
            assertEquals("edC finished", next(1));
        } finally {
            // Restarted in finally, so a failed assertion does not leave Backend down for the
            // later steps.
            Backend.start();
        }
        popovers("edD", false, Backend::stop);                           // the popover list fails after the assets
        try {
            assertEquals("edD finished", next(2));
        } finally {
            Backend.start();
        }
        popovers("edE", true, null);                                     // no assets: on to the popover list
        assertEquals("edE finished", next(3));
        // The popover list for edE was requested exactly once.
        assertEquals(1, Backend.hits("/popovers/list.json?eguid=edE").size());
        assertEquals(4, new File(dir + "edE").list().length);
    }

    @Test
    public void editionTableStoresUpdatesAndDeletesAnEdition() {
        PS_EditionDataSource ds = app.getDownloadManager().getEditionDataSource();
        // Arguments in order: guid, publication, page count, name, date, publication name.
        ds.createEdition("edX", "pub1", 4, "Issue X", "2024-01-02", "Pub One");
        ds.setDownloadProgress("edX", 50);
        PS_EditionModel m = ds.getEdition("edX");
        // A new edition starts in download state 1 and keeps the progress set after it.
        assertEquals("pub1 4 Issue X 2024-01-02 Pub One 1 50",
                m.pubguid + " " + m.pages + " " + m.name + " " + m.date + " " + m.pubName + " " + m.download_state + " " + m.download_progress);
        ds.notifyDownloadFinished("edX");
        // Finishing moves the edition to download state 4.
        assertEquals(4, ds.getEdition("edX").download_state);
        ds.createEdition("edX", "pub1", 4, "Issue X", "2024-01-02", "Pub One");   // downloading again
        assertEquals(1, ds.getEdition("edX").download_state);
        // Creating an existing guid again resets it to state 1 and progress 0, and the finished
        // values are not kept.
        assertEquals(0, ds.getEdition("edX").download_progress);
        ds.deleteEdition("edX");
        assertNull(ds.getEdition("edX"));
    }

    @Test
    public void billingManagersAnswerUnpaidByDefault() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // Runs once with the boolean flag true and once with it false, each time with a fresh
        // login manager.
        for (boolean google : new boolean[]{true, false}) {
            PS_SubscriptionManager sm = new PS_SubscriptionManager(act, new PS_LoginManager(act), google, "key");
            sm.requestSinglePurchase(act, "sdk.unpaid", "ed1", new PS_Misc.PurchaseListener() {
                public void onPurchaseSuccess() { heard.add("paid"); }
                public void onPurchaseFail() { heard.add("unpaid"); }
            });
            // heard still holds the first run's entry, so the second run waits for two.
            await(() -> heard.size() == (google ? 1 : 2));
            // A failed purchase adds no guid.
            assertTrue(sm.purchasedGuids.isEmpty());
        }
        assertEquals(Arrays.asList("unpaid", "unpaid"), heard);
    }

    @Test
    public void coreMetricsTagGoesWhereItsSettingPoints() {
        TaggingHttpClient.getInstance().createRequest(app).fireConversionEvent("PAGE", "CAT", "2", "0", "user 1");
        // The hits Backend recorded under /cm/; exactly one request must have been sent.
        List<String> h = Backend.hits("/cm/");
        assertEquals(1, h.size());
        // The event fields appear as cid, ccid, cat, cpt and cd, with the space in "user 1"
        // percent-encoded as %20.
        assertTrue(h.get(0), h.get(0).startsWith("/cm/eluminate?tid=14&cid=PAGE&ccid=CAT&cat=2&cpt=0&cd=user%201"));
    }
}
