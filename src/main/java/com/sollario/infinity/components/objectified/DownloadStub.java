package com.sollario.infinity.components.objectified;

/**
 * One download known to Android's DownloadManager or to the local download table.
 */
public class DownloadStub {
    /**
     * Plain holder: nothing is checked or defaulted, so strings may be null and numbers 0.
     */
    public long id;
    public String uri;
    public String description;
    public String fileName;
    public String localUri;
    public String title;
    public int status;
}
