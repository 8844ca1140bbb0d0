/*
 * Turns the server's edition-list XML into one publication with its editions by walking the pull
 * parser's start tags in document order. A publication tag creates the result, and each later
 * edition tag is added to it. Each edition gets a copy of the publication's guid and name, so it
 * can be used on its own. Edition tags that come before any publication tag are dropped.
 */
package com.sollario.readersdkv3.xml.editions;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * A publication and its editions, newest first, as the server's edition list gives them:
 * &lt;publication guid name&gt;&lt;edition guid name date pages url lastmodified/&gt;...&lt;/publication&gt;
 */
public class PS_Publication {
    public String guid;
    public String name;
    /**
     * Filled in document order, so the editions keep the order the server sends them in.
     */
    public ArrayList<PS_Edition> editions = new ArrayList<>();

    /** Parses an edition list; returns null when the text is not one. */
    public static PS_Publication parse(String xml) {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            // Stays null until a publication tag is met, so a document without one returns null; a
            // second publication tag replaces the first along with its editions.
            PS_Publication publication = null;
            for (int type = p.getEventType(); type != XmlPullParser.END_DOCUMENT; type = p.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                if (p.getName().equals("publication")) {
                    publication = new PS_Publication();
                    publication.guid = p.getAttributeValue(null, "guid");
                    publication.name = p.getAttributeValue(null, "name");
                } else if (p.getName().equals("edition") && publication != null) {
                    PS_Edition e = new PS_Edition();
                    e.editionguid = p.getAttributeValue(null, "guid");
                    e.name = p.getAttributeValue(null, "name");
                    e.date = p.getAttributeValue(null, "date");
                    e.pages = p.getAttributeValue(null, "pages");
                    e.url = p.getAttributeValue(null, "url");
                    e.lastmodified = p.getAttributeValue(null, "lastmodified");
                    e.pubguid = publication.guid;
                    e.pubName = publication.name;
                    publication.editions.add(e);
                }
            }
            return publication;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
