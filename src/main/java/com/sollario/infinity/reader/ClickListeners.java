package com.sollario.infinity.reader;

import android.view.View;

import java.util.HashMap;

/**
 * Page listeners kept by "publicationGuid + editionGuid + pid", so a VerticalFragment restored from
 * saved state gets its listeners back.
 */
public class ClickListeners {
    /**
     * Static maps outlive any fragment. Entries stay until something removes them, and all five
     * maps use the same key string.
     */
    public static HashMap<String, View.OnClickListener> clickListeners = new HashMap<>();
    public static HashMap<String, View.OnClickListener> upClickListeners = new HashMap<>();
    public static HashMap<String, View.OnClickListener> downClickListeners = new HashMap<>();
    public static HashMap<String, View.OnClickListener> leftClickListeners = new HashMap<>();
    public static HashMap<String, View.OnClickListener> rightClickListeners = new HashMap<>();
}
