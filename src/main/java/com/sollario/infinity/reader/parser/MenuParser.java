/*
 * Turns the menu feed's item array into menu objects in feed order, picking a subclass from each
 * item's action so callers can tell view loads and section jumps apart by type. One bad item ends
 * the whole parse: the exception is printed and the caller gets null, not a partial list.
 */
package com.sollario.infinity.reader.parser;

import com.sollario.infinity.reader.objectified.CustomLoadViewMenuItem;
import com.sollario.infinity.reader.objectified.CustomMenuItem;
import com.sollario.infinity.reader.objectified.CustomSectionJumpMenuItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Parses the custom reader menu feed: {"items":[{"title":..,"action":..,"viewId":..,
 * "presentationStyle":..,"pageNumber":..}]}. Returns null when the feed cannot be read.
 */
public class MenuParser {

    public static ArrayList<CustomMenuItem> parseCustomMenu(String json) {
        try {
            JSONArray items = new JSONObject(json).getJSONArray("items");
            ArrayList<CustomMenuItem> result = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // The action is required, and getString throws when it is absent, so the method
                // returns null. The other fields use optString and fall back to an empty string.
                String action = o.getString("action");
                CustomMenuItem item;
                // Matching ignores case, so "LoadView" and "loadview" both give a load-view item.
                // An unknown action still yields a plain CustomMenuItem that carries the action
                // text.
                if (action.equalsIgnoreCase("loadView")) {
                    CustomLoadViewMenuItem lv = new CustomLoadViewMenuItem();
                    lv.viewId = o.optString("viewId");
                    lv.presentationStyle = o.optString("presentationStyle");
                    item = lv;
                } else if (action.equalsIgnoreCase("jumpToSection")) {
                    CustomSectionJumpMenuItem sj = new CustomSectionJumpMenuItem();
                    // The page number is kept as text, and nothing here checks that it is a
                    // number.
                    sj.pageNumber = o.optString("pageNumber");
                    item = sj;
                } else {
                    item = new CustomMenuItem();
                }
                item.title = o.optString("title");
                item.action = action;
                result.add(item);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
