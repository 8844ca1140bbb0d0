package com.sollario.infinity.reader.objectified;

/**
 * "jumpToSection" menu item: pageNumber is the printed page label the reader jumps to.
 */
public class CustomSectionJumpMenuItem extends CustomMenuItem {
    /**
     * Kept as a String, like ReaderPage.pageNum, because printed labels need not be numeric.
     */
    public String pageNumber;
}
