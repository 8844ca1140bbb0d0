package com.sollario.infinity;

import android.app.Activity;
import android.widget.EditText;

import com.sollario.backend.Backend;
import com.sollario.infinity.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1, 2: the launch, the splash and its app-2832 login gate, then the main template's edition list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Host host = new Host();

    @Before
    public void setUp() {
        Backend.start();
        Backend.reset();
    }

    @After
    public void tearDown() {
        Backend.reset();
    }

    @Test
    public void launchPassesTheLoginGateAndShowsTheEditions() {
        Backend.registerAccount("sam", "gas123");
        host.launch(MainActivity.class);
        host.settle();
        String seen = host.describe();
        assertTrue(seen, seen.contains("Subscriber log in"));
        assertFalse(seen, seen.contains("Issue"));

        // On a phone the login dialog stands full-screen over the splash.
        Activity splash = host.top();
        ((EditText) splash.findViewById(R.id.username)).setText("sam");
        ((EditText) splash.findViewById(R.id.password)).setText("gas123");
        splash.findViewById(R.id.login).performClick();
        host.settle();

        seen = host.describe();
        System.out.println(seen);
        assertTrue(seen, seen.contains("MainActivity"));
        assertTrue(seen, seen.contains("Issue 3"));
    }
}
