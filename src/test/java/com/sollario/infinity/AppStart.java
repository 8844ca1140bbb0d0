package com.sollario.infinity;

import com.sollario.backend.Backend;
import com.sollario.infinity.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the backend stand-in, launches the app from its launcher in Robolectric,
 * runs it until the screen settles, prints what the screen shows and saves a PNG of it under target/.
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
        host.settle();
        System.out.println(host.describe());
        File png = new File("target/start.png");
        host.snapshot(png);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
