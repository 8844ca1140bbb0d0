package com.sollario.infinity.reader.objectified;

/**
 * Entry of an edition's popover list: the popover feed URL (it holds the article id) and its page.
 */
public class PopoverStub {
    public String url;
    /**
     * Page the popover sits on; 0 when the list entry has no parentPage.
     */
    public int parentPageNumber;
}
