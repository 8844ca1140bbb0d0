/*
 * Streams the body of the first URL given to execute into a file under the app's files directory.
 * The file's path is fixed in the constructor from the publication guid, edition guid and file
 * name. The outcome reaches the ProgressListener on the main thread: finished for success, and
 * interupted for failure or cancellation.
 */
package com.sollario.infinity.reader.downloads;

import android.content.Context;
import android.os.AsyncTask;

import com.sollario.readersdkv3.components.V3_Listeners;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL into the edition folder, files/pdfs/<publication>/<edition>/<fileName>, then
 * reports finished or interupted on the main thread.
 */
public class PageDownloader extends AsyncTask<String, Void, Boolean> {

    protected String filePath;
    protected V3_Listeners.ProgressListener listener;

    public PageDownloader(String publicationGuid, String editionGuid, String fileName, Context context, V3_Listeners.ProgressListener listener) {
        // Example: guids P and E with "page1.pdf" give <filesDir>/pdfs/P/E/page1.pdf.
        this.filePath = context.getFilesDir() + "/pdfs/" + publicationGuid + "/" + editionGuid + "/" + fileName;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        File file = new File(filePath);
        try {
            // Creates any missing folders; FileOutputStream then overwrites an existing file of
            // the same name.
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // A non-200 response returns false before the output file is opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int len;
            // Copying stops at the end of the stream or once cancel has been requested.
            while ((len = in.read(buf)) > 0 && !isCancelled()) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any error removes the partly written file.
            file.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) {
            listener.finished();
        } else {
            listener.interupted();
        }
    }

    @Override
    protected void onCancelled() {
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so each run makes
        // one of the two reports.
        listener.interupted();
    }
}
