/*
 * Logs in, downloads and opens an edition, then taps past the reader's first screens, and checks
 * the hits the in-process Backend received. Each tracking service is checked by its path prefix:
 * Google Analytics under /collect, Adobe under /b/ss/sollarioinfinity/, and CoreMetrics under /cm,
 * which must stay empty.
 */
package com.sollario.infinity;

import com.sollario.backend.Backend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertTrue;

/** Google Analytics, Omniture (Adobe library) and CoreMetrics hits go where the settings point. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    Host host = new Host();

    @Before
    public void setUp() {
        // Started and reset before every test, because the assertions search the recorded hit log.
        Backend.start();
        Backend.reset();
    }

    private List<String> await(String prefix, String part) throws InterruptedException {
        // Polls up to 60 times, 250 ms apart, about 15 s in all, until the joined hit list
        // contains part. The hits are returned even when part never arrives, so the assertion
        // message shows what did arrive.
        for (int i = 0; i < 60 && !String.valueOf(Backend.hits(prefix)).contains(part); i++) Thread.sleep(250);
        return Backend.hits(prefix);
    }

    @Test
    public void downloadAndReadSendTheConfiguredHits() throws Exception {
        Backend.registerPurchase(null, "pub1");
        host.launchAndLogIn();
        // Views are found by tag on the decor view. host.settle() after each click lets the
        // resulting work run before the next step.
        host.top().getWindow().getDecorView().findViewWithTag("downloadButton_1").performClick();
        host.settle();
        host.top().getWindow().getDecorView().findViewWithTag("readButton_0").performClick();
        host.settle();
        host.top().findViewById(R.id.rootView).performClick();   // the two help screens, then the first page
        host.top().findViewById(R.id.rootView).performClick();
        host.settle();

        List<String> ga = await("/collect", "ea=loadDigitalEdition");
        assertTrue(ga.toString(), ga.toString().contains("tid=UA-1&cid=") && ga.toString().contains("ea=loadDigitalEdition&el=Issue%203"));
        // The download hit must name Issue 2 and the load hit Issue 3; both names are URL-encoded,
        // with the space sent as %20.
        List<String> adobe = await("/b/ss/sollarioinfinity/", "editionDownload");
        assertTrue(adobe.toString(), adobe.toString().contains("action=editionDownload") && adobe.toString().contains("editionName=Issue%202"));
        adobe = await("/b/ss/sollarioinfinity/", "action=editionPageView");
        assertTrue(adobe.toString(), adobe.toString().contains("action=editionPageView"));
        // CoreMetrics is off in the settings (and Omniture takes the reader's page views).
        assertTrue(Backend.hits("/cm").isEmpty());
    }
}
