package com.sollario.infinity.reader.objectified;

/**
 * One page of an edition: its single-page PDF, thumbnail, template overlay id, id and printed label.
 */
public class ReaderPage implements Cloneable {
    public String pageIdentifier;
    public String pdfUrl;
    public String viewId;
    public String preview;
    public String pageNum;

    @Override
    public ReaderPage clone() {
        try {
            // This is a shallow field copy, so the copy shares its strings, which cannot change.
            return (ReaderPage) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            // Reached only if the class stopped implementing Cloneable; callers then get null.
            return null;
        }
    }
}
