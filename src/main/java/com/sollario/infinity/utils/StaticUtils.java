/*
 * Stateless helpers for strings, files, app info and screen metrics. Several catch their own
 * failures and return a fallback ("" or null). copy throws IOException, and the screen and
 * resource helpers let errors reach the caller.
 */
package com.sollario.infinity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Static helpers shared across the app.
 */
public class StaticUtils {

    public static boolean isNotEmptyOrNull(String s) {
        // TextUtils.isEmpty treats null and "" alike, so both give false.
        return !TextUtils.isEmpty(s);
    }

    /** Lowercase hex MD5 of the string; used as the local file name of a downloaded url. */
    public static String makeMd5(String s) {
        try {
            // The digest is taken over the UTF-8 bytes, and its 16 bytes give a 32-character hex
            // string. On failure the method returns "".
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking makes each byte 0–255, so a byte such as -1 prints as exactly "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * dst is created or overwritten. Both streams are closed in finally, even when a read or write
     * fails.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Returns the UTF-8 content of the file, or null when it cannot be read. */
    public static String loadFileAsString(Context context, String path) {
        try {
            File file = new File(path);
            // The buffer is sized once from the file's length at the start, and the cast limits it
            // to int range. A file that grows meanwhile is cut short; one that shrinks leaves
            // trailing zero bytes.
            byte[] data = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int off = 0, n;
                // The read loops because a single read may return fewer bytes than asked.
                while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                    off += n;
                }
            } finally {
                in.close();
            }
            return new String(data, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes depth-first, removing children before their directory, because a non-empty directory
     * cannot be deleted. The result of delete is ignored.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            // listFiles returns null on an I/O error, so that case is skipped.
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        fileOrDirectory.delete();
    }

    public static String urlEncode(String s) {
        try {
            // Form encoding turns spaces into "+", not "%20".
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getAppVersion(Context context) {
        try {
            // Reads the versionName of this app's own package; it is "" when the package info
            // cannot be read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /** [width, height] in pixels of the whole display in the current orientation. */
    public static int[] getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return new int[]{size.x, size.y};
    }

    public static float getScreenDensityScale(Context context) {
        // The density is 1.0 at mdpi and 2.0 at xhdpi, so multiply a dp value by it to get pixels.
        return context.getResources().getDisplayMetrics().density;
    }

    public static boolean hasNavBar(Resources resources) {
        // Looks up a framework boolean resource by name. Id 0 means the resource is not defined,
        // so the method returns false.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    public static int getNavigationBarHeight(Resources resources, boolean landscape) {
        int id = resources.getIdentifier(landscape ? "navigation_bar_height_landscape" : "navigation_bar_height", "dimen", "android");
        // Returns 0 when the framework has no such dimension.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
