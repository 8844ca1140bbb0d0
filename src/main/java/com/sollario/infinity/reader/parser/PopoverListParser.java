/*
 * Reads the popover list into stubs in array order. A single malformed entry makes the whole call
 * return null.
 */
package com.sollario.infinity.reader.parser;

import com.sollario.infinity.reader.objectified.PopoverStub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses an edition's popover list: {"popovers":[{"url":..,"parentPage":n}]}. Null on failure.
 */
public class PopoverListParser {

    public static ArrayList<PopoverStub> parsePopoverList(String content) {
        try {
            JSONArray list = new JSONObject(content).getJSONArray("popovers");
            ArrayList<PopoverStub> result = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.getJSONObject(i);
                PopoverStub stub = new PopoverStub();
                // The url is required, so a missing one throws and the method returns null.
                stub.url = o.getString("url");
                // optInt gives 0 when parentPage is absent or not a number, so such a stub points
                // at page 0.
                stub.parentPageNumber = o.optInt("parentPage");
                result.add(stub);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
