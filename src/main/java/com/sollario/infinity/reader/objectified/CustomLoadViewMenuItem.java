package com.sollario.infinity.reader.objectified;

/**
 * "loadView" menu item: opens the template viewId, as a light box when presentationStyle is "lightBox".
 */
public class CustomLoadViewMenuItem extends CustomMenuItem {
    public String viewId;
    /**
     * Compared with "lightBox"; any other value does not open a light box.
     */
    public String presentationStyle;
}
