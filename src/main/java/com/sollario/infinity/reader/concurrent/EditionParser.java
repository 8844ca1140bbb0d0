/*
 * Parses off the main thread. doInBackground builds ReaderPage objects column by column, groups
 * the columns and flattens the sections into one string. onPostExecute passes the three-element
 * result to listener.editionParsed on the main thread, or calls failed when parsing threw.
 * isDoublePaged and listener are read by the task, so they are set before execute.
 */
package com.sollario.infinity.reader.concurrent;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.objectified.ReaderPage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses an edition page list:
 * {"rightToLeft":false,"sections":[{"name":"A","lastPage":4}],
 *  "columns":[[{"pid":..,"pageNum":..,"pdf":..,"preview":..,"viewId":..}],...]}
 * A column is the vertical list of pages at one horizontal position. The result is
 * {groups (group -> column -> pages), Boolean rightToLeft, "name:lastPage|..." or null}; in double-page
 * mode the cover column stands alone and the rest are paired.
 */
public class EditionParser extends AsyncTask<String, Void, Object[]> {

    public boolean isDoublePaged;
    public Listeners.EditionParserListener listener;

    @Override
    protected Object[] doInBackground(String... params) {
        try {
            JSONObject root = new JSONObject(params[0]);
            JSONArray columns = root.getJSONArray("columns");
            // count also decides when the last group is closed.
            int count = columns.length();
            ArrayList<ArrayList<ArrayList<ReaderPage>>> groups = new ArrayList<>();
            ArrayList<ArrayList<ReaderPage>> group = new ArrayList<>();
            for (int c = 0; c < count; c++) {
                JSONArray pages = columns.getJSONArray(c);
                ArrayList<ReaderPage> column = new ArrayList<>();
                for (int p = 0; p < pages.length(); p++) {
                    JSONObject o = pages.getJSONObject(p);
                    ReaderPage page = new ReaderPage();
                    page.pageIdentifier = o.optString("pid");
                    page.pageNum = o.optString("pageNum");
                    page.pdfUrl = o.optString("pdf");
                    page.preview = o.optString("preview");
                    // A missing viewId becomes "0"; the other missing fields become empty strings
                    // through optString.
                    page.viewId = o.optString("viewId", "0");
                    column.add(page);
                }
                group.add(column);
                // When double-paged, even columns close a group. With 5 columns this gives {0},
                // {1,2}, {3,4}; with 4 it gives {0}, {1,2}, {3}, because the last column always
                // closes. When single-paged, each column is its own group.
                if (!isDoublePaged || c % 2 == 0 || c == count - 1) {
                    groups.add(group);
                    group = new ArrayList<>();
                }
            }

            String sections = null;
            JSONArray secs = root.optJSONArray("sections");
            if (secs != null && secs.length() > 0) {
                ArrayList<String> items = new ArrayList<>();
                for (int i = 0; i < secs.length(); i++) {
                    JSONObject s = secs.getJSONObject(i);
                    // Example: [{"name":"A","lastPage":4},{"name":"B","lastPage":9}] becomes
                    // "A:4|B:9". A missing name or lastPage throws and fails the whole parse.
                    items.add(s.getString("name") + ":" + s.getInt("lastPage"));
                }
                sections = TextUtils.join("|", items);
            }
            // rightToLeft is false when absent.
            return new Object[]{groups, root.optBoolean("rightToLeft"), sections};
        } catch (Exception e) {
            e.printStackTrace();
            // null tells onPostExecute to report failure.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object[] result) {
        try {
            if (result != null) {
                listener.editionParsed(result);
            } else {
                listener.failed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
