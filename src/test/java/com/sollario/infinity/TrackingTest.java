package com.sollario.infinity;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.sollario.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;

import static org.junit.Assert.assertTrue;

/**
 * Job 29: Google Analytics, Omniture (Adobe library) and CoreMetrics hits go where the settings point.
 * Its own sandbox (instrumentedPackages) gives it a fresh Adobe library: the library keeps static state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.adobe.mobile")
public class TrackingTest {
    static URL jvmHttp;
    Host host = new Host();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        Backend.reset();
        deviceNetwork();
    }

    /**
     * The device's part for the Adobe library: Android's sticky connectivity broadcast, and Android's HTTP
     * stack, which (unlike the JVM's) lets a POST body be written without setDoOutput(true).
     */
    private static void deviceNetwork() throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        if (jvmHttp != null) return;
        jvmHttp = new URL("http://localhost/");
        try {
            URL.setURLStreamHandlerFactory(p -> !"http".equals(p) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    URLConnection c = new URL(jvmHttp, u.toString()).openConnection();
                    c.setDoOutput(u.getPath().startsWith("/b/ss/"));
                    return c;
                }
            });
        } catch (Error alreadySetInThisJvm) { }
    }

    private List<String> await(String prefix, String part) throws InterruptedException {
        for (int i = 0; i < 60 && !String.valueOf(Backend.hits(prefix)).contains(part); i++) Thread.sleep(250);
        return Backend.hits(prefix);
    }

    @Test
    public void downloadAndReadSendTheConfiguredHits() throws Exception {
        Backend.registerPurchase(null, "pub1");
        host.launchAndLogIn();
        host.top().getWindow().getDecorView().findViewWithTag("downloadButton_1").performClick();
        host.settle();
        host.top().getWindow().getDecorView().findViewWithTag("readButton_0").performClick();
        host.settle();

        List<String> ga = await("/collect", "ea=loadDigitalEdition");
        assertTrue(ga.toString(), ga.toString().contains("tid=UA-1&cid=") && ga.toString().contains("ea=loadDigitalEdition&el=Issue%203"));
        List<String> adobe = await("/b/ss/sollarioinfinity/", "editionDownload");
        assertTrue(adobe.toString(), adobe.toString().contains("action=editionDownload") && adobe.toString().contains("editionName=Issue%202"));
        // CoreMetrics is off in the settings (and Omniture takes the reader's page views).
        assertTrue(Backend.hits("/cm").isEmpty());
    }
}
