package com.sollario.infinity.reader.objectified;

/**
 * One article popover: its HTML body and the data shown or tracked with it.
 */
public class Popover {
    public String author;
    public String headline;
    /**
     * Page number the popover belongs to; 0 when the feed omits it.
     */
    public int parentPage;
    public String shareLink;
    public String body;
}
