package com.sollario.infinity.reader.objectified;

/**
 * Item of the custom reader menu; action is one of loadView, jumpToSection, showPages, search,
 * share, downloadEdition, latestEdition.
 */
public class CustomMenuItem {
    public String title;
    /**
     * Holds one of the action names listed above; subclasses add the fields some actions need.
     */
    public String action;
}
