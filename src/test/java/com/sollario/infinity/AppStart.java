package com.sollario.infinity;

import com.sollario.backend.Backend;
import com.sollario.infinity.activities.InfinitySplashscreenActivity;
import com.sollario.infinity.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the backend stand-in, launches the app from its launcher in Robolectric,
 * runs it until the screen settles, prints what the screen shows and saves a PNG of it under target/: the splash, then the settled screen.
 * Not a test: its name keeps it out of surefire unless it is named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Backend.start();
        Host host = new Host();
        host.launch(MainActivity.class);
        while (!(host.top() instanceof InfinitySplashscreenActivity)) host.step();
        host.settle(300, 3000);
        show(host, "target/splash.png");
        // The second settle has no limits, so start.png shows the screen after everything has
        // finished loading.
        host.settle();
        show(host, "target/start.png");
    }

    private static void show(Host host, String png) throws Exception {
        System.out.println(host.describe());
        host.snapshot(new File(png));
        System.out.println("Saved " + new File(png).getAbsolutePath());
    }
}
