package com.sollario.infinity.reader.objectified;

import java.io.Serializable;

/**
 * Copy of a PS_Edition that can travel inside intent extras (tracking parameter maps).
 */
public class ParcelableEdition implements Serializable {
    /**
     * Every field is a String, so the class serializes with default Java serialization.
     */
    public String date;
    public String editionguid;
    public String lastmodified;
    public String name;
    public String pages;
    public String pubguid;
    public String pubName;
    public String url;
}
