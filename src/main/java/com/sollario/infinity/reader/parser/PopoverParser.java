/*
 * Two independent parsers for popover data that share no state. Each prints the exception and
 * returns null on any failure, so callers must check for null.
 */
package com.sollario.infinity.reader.parser;

import com.sollario.infinity.reader.objectified.Popover;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses one popover ({"headline","author","parentPage","shareLink","body"}) and the edition's
 * popover asset list ({"assets":[url,...]}). Both return null on failure.
 */
public class PopoverParser {

    public static Popover parsePopover(String content) {
        try {
            JSONObject o = new JSONObject(content);
            Popover popover = new Popover();
            popover.headline = o.optString("headline");
            popover.author = o.optString("author");
            popover.parentPage = o.optInt("parentPage");
            popover.shareLink = o.optString("shareLink");
            // The body is the only required field, so without it the whole popover is rejected.
            // Missing text fields become empty strings and a missing parentPage becomes 0.
            popover.body = o.getString("body");
            return popover;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ArrayList<String> parseAssetsList(String content) {
        try {
            JSONArray list = new JSONObject(content).getJSONArray("assets");
            ArrayList<String> result = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                // Entries keep their array order. Any entry that getString rejects makes the whole
                // list null.
                result.add(list.getString(i));
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
