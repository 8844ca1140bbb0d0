package com.sollario.readersdkv3.xml.links;

/**
 * A tappable area on a page: page is 1-based; the rectangle is in page points, origin top-left.
 */
public class PS_Link {
    /**
     * 1-based, so the first page is 1, not 0.
     */
    public int page;
    public boolean isRect;
    public double x, y, width, height;
    public String url;
}
