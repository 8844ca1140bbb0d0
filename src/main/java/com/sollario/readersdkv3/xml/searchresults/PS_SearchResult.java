package com.sollario.readersdkv3.xml.searchresults;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * One search hit: edition guid, 1-based page, edition name and date, and a text snippet.
 * Server format: &lt;results&gt;&lt;result eid pnum name date&gt;snippet&lt;/result&gt;...&lt;/results&gt;
 */
public class PS_SearchResult {
    public String eid;
    public int pnum;
    public String name;
    public String date;
    public String text;

    /** Returns null when the text is not a result list. */
    public static ArrayList<PS_SearchResult> parse(String xml) {
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(xml));
            ArrayList<PS_SearchResult> results = null;
            for (int type = p.getEventType(); type != XmlPullParser.END_DOCUMENT; type = p.next()) {
                if (type != XmlPullParser.START_TAG) continue;
                // A second results element starts a new list and drops the hits gathered before
                // it.
                if (p.getName().equals("results")) {
                    results = new ArrayList<>();
                } else if (p.getName().equals("result") && results != null) {
                    PS_SearchResult r = new PS_SearchResult();
                    r.eid = p.getAttributeValue(null, "eid");
                    // A missing or non-numeric pnum throws, so the whole list comes back null.
                    r.pnum = Integer.parseInt(p.getAttributeValue(null, "pnum"));
                    r.name = p.getAttributeValue(null, "name");
                    r.date = p.getAttributeValue(null, "date");
                    // nextText reads the snippet and moves to the result's end tag. Markup inside
                    // the snippet throws and ends the parse.
                    r.text = p.nextText();
                    results.add(r);
                }
            }
            // Null when there is no results element. An empty results element gives an empty list.
            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
