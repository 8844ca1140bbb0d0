package com.sollario.readersdkv3.xml.editions;

/**
 * One edition of a publication; pages is the page count as text, url the cover image.
 */
public class PS_Edition {
    public String editionguid;
    public String pubguid;
    public String name;
    public String pubName;
    public String date;
    /**
     * Kept as text, so parse it before using it as a count.
     */
    public String pages;
    public String url;
    public String lastmodified;
}
