/*
 * Launches the main activity through Host against Backend with one registered account, and checks
 * that the first screen is the subscriber login form with no editions listed. After Host logs in
 * with that account, the front screen must be MainActivity showing an edition such as Issue 3.
 * Backend is reset after the test so the account does not carry over.
 */
package com.sollario.infinity;


import com.sollario.backend.Backend;
import com.sollario.infinity.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launch, the splash and its app-2832 login gate, then the main template's edition list. */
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
        // The same name and password that logIn uses below.
        Backend.registerAccount("sam", "gas123");
        host.launch(MainActivity.class);
        host.settle();
        String seen = host.describe();
        assertTrue(seen, seen.contains("Subscriber log in"));
        assertFalse(seen, seen.contains("Issue"));

        host.logIn("sam", "gas123");

        seen = host.describe();
        System.out.println(seen);
        assertTrue(seen, seen.contains("MainActivity"));
        assertTrue(seen, seen.contains("Issue 3"));
    }
}
