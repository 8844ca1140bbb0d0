package com.sollario.infinity;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sollario.backend.Backend;
import com.sollario.infinity.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that a device does and Robolectric doesn't: it starts the activities that the app asks for,
 * delivers their results when they finish, completes the downloads that the app hands to DownloadManager, and
 * runs the main looper while the app's background work (real HTTP to the backend stand-in) comes back.
 */
public class Host {
    /**
     * Set once per JVM, before the factory exists, so it keeps the JVM's own http handler.
     * Resolving a URL against it reuses that handler instead of calling back into the factory.
     */
    static URL jvmHttp;
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Long> completed = new HashSet<>();
    private final Set<Object> answered = new HashSet<>();

    public <T extends Activity> T launch(Class<T> cls) {
        deviceNetwork();
        return cls.cast(start(new Intent(RuntimeEnvironment.getApplication(), cls)));
    }

    /**
     * The device's network as the Adobe library expects it: Android's sticky connectivity broadcast, and
     * Android's HTTP stack, which (unlike the JVM's) lets a POST body be written without setDoOutput(true).
     */
    private static void deviceNetwork() {
        // Sent on every launch, before the one-time check, so each test's application gets the
        // broadcast.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        if (jvmHttp != null) return;
        try {
            jvmHttp = new URL("http://localhost/");
            // Returning null for every protocol but http leaves https, file and jar to the JVM's
            // default handlers.
            URL.setURLStreamHandlerFactory(p -> !"http".equals(p) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    // The new URL has the same protocol as jvmHttp, so it takes jvmHttp's handler
                    // and this handler does not recurse.
                    URLConnection c = new URL(jvmHttp, u.toString()).openConnection();
                    // Only paths under /b/ss/ get doOutput. Every other request keeps the JVM's
                    // default of no output.
                    c.setDoOutput(u.getPath().startsWith("/b/ss/"));
                    return c;
                }
            });
        } catch (Error | MalformedURLException alreadySetInThisJvm) { }
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
            if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
            stack.add(c);
            c.setup();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Launches the app and passes the splash's app-2832 login gate with an account the backend stand-in knows. */
    public void launchAndLogIn() {
        Backend.registerAccount("sam", "gas123");
        launch(MainActivity.class);
        settle();
        logIn("sam", "gas123");
    }

    /** Fills and sends the app-2832 login form: full screen over the splash on a phone, a dialog on a tablet. */
    public void logIn(String user, String pass) {
        Dialog d = ShadowDialog.getLatestDialog();
        View w = d != null && d.isShowing() ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
        ((EditText) w.findViewById(R.id.username)).setText(user);
        ((EditText) w.findViewById(R.id.password)).setText(pass);
        w.findViewById(R.id.login).performClick();
        settle();
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    public void settle() {
        settle(1500, 30000);
    }

    /** Runs the app until nothing happens, nor is due, for quietMs, or at most maxMs. */
    public void settle(long quietMs, long maxMs) {
        // Both limits use wall-clock time, because the background HTTP threads run in real time,
        // not on the looper's clock.
        long end = System.currentTimeMillis() + maxMs, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < quietMs) {
            long due = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            // A looper task due within quietMs counts as activity. With quietMs 1500, a task due
            // in 1000 ms keeps settle running.
            if (step() | (due > 0 && due - SystemClock.uptimeMillis() < quietMs)) quietSince = System.currentTimeMillis();
            try { Thread.sleep(40); } catch (InterruptedException e) { return; }
        }
    }

    /** One turn of the host; true when something happened. */
    public boolean step() {
        // Read before idling, so tasks that this turn runs count as activity.
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        // Moves the main looper's clock 40 ms per turn, so delayed posts come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity.PermissionsRequest p = shadowOf(c.get()).getLastRequestedPermission();
            // getLastRequestedPermission keeps returning the same request. The answered set makes
            // sure each request is answered only once.
            if (p == null || !answered.add(p)) continue;
            busy = true;   // the person allows what the app asks for
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.requestedPermissions);
            // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so
            // every requested permission reads as granted.
            int[] granted = new int[p.requestedPermissions.length];
            c.get().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, granted);
        }
        // Walking from the top down means a removal never shifts an entry that has not been
        // visited yet.
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) continue;
            busy = true;
            stack.remove(i);
            c.pause().stop().destroy();
            // Only when the finished activity was on top does the one below get its result and
            // resume. A finished activity lower in the stack is just dropped.
            if (i > 0 && i == stack.size()) {
                Activity below = stack.get(i - 1).get();
                shadowOf(below).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
                stack.get(i - 1).resume();
            }
        }
        // At most one activity starts per turn. Later ones are started on the following turns.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Intents without a component, such as chooser or share intents, are taken off the queue
        // but never started.
        if (next != null && next.getComponent() != null) {
            busy = true;
            start(next);
        }
        // completeDownloads is the left operand, so it runs on every turn.
        return completeDownloads() | busy;
    }

    /** Fetches each enqueued download to its destination, marks it successful and announces it. */
    public boolean completeDownloads() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShadowDownloadManager dm = shadowOf((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE));
        boolean any = false;
        // The app removes finished downloads, so ids run past the count: scan until a long run of unused ids.
        for (long id = 0, gap = 0; gap < 64; id++) {
            DownloadManager.Request r = dm.getRequest(id);
            gap = r == null ? gap + 1 : 0;
            // Each id is fetched once, even though its request stays in the DownloadManager.
            if (r == null || !completed.add(id)) continue;
            any = true;
            ShadowDownloadManager.ShadowRequest sr = shadowOf(r);
            try {
                File f = sr.getDestination() != null ? new File(sr.getDestination().getPath())
                        : new File(ctx.getCacheDir(), "dm/" + id);
                fetch(sr.getUri().toString(), f);
                // The request then points at the fetched file, whichever destination it had.
                r.setDestinationUri(Uri.fromFile(f));
                sr.setBytesSoFar(f.length());
                sr.setTotalSize(f.length());
                sr.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                sr.setStatus(DownloadManager.STATUS_FAILED);
            }
            ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        return any;
    }

    private static void fetch(String url, File to) throws Exception {
        to.getParentFile().mkdirs();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            byte[] b = new byte[8192];
            // Stops at end of stream, where read returns -1.
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
    }

    /** The texts that a person sees: the top screen's visible views, an open dialog, the last toast. */
    public String describe() {
        StringBuilder sb = new StringBuilder("Screen " + top().getClass().getSimpleName() + ":\n");
        texts(top().getWindow().getDecorView(), sb);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("Dialog:\n");
            texts(d.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getTextOfLatestToast() != null) sb.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field shows its hint in brackets. Text that is only whitespace is left out.
            String s = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "[" + t.getHint() + "]" : "";
            if (!s.trim().isEmpty()) sb.append("  ").append(s.trim().replace('\n', ' ')).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Draws the top screen, and an open dialog over it, into a PNG. */
    public void snapshot(File png) throws Exception {
        View root = top().getWindow().getDecorView();
        // Before layout the size is 0, and createBitmap rejects 0, so each side is at least 1.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        root.draw(canvas);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            // The dialog is drawn centred over the screen.
            canvas.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(canvas);
        }
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
