package com.sollario.readersdkv3.xml.atex;

import android.util.Xml;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses one page's Atex feed into article areas:
 * &lt;atex&gt;&lt;article type file tracking target x y w h/&gt;...&lt;/atex&gt;, with x, y, w, h as
 * fractions (0..1) of the page width and height from its top-left corner.
 */
public class PS_AtexHandler {

    /**
     * Rectangle fractions of the page, so x 0.5 with w 0.25 spans from half to three quarters of
     * the page width.
     */
    public static class AtexObject {
        public double x, y, w, h;
        /** JSON handed to the reader's UriClickHandler when the area is tapped. */
        public String uri;
    }

    protected String editionGuid;
    protected String pid;

    public PS_AtexHandler(String editionGuid, String feedName, String pid, String appName) {
        this.editionGuid = editionGuid;
        this.pid = pid;
    }

    /** Returns a modifiable list, empty when the feed has no articles or cannot be read. */
    public List<AtexObject> parse(String feed) {
        List<AtexObject> objects = new ArrayList<>();
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(feed));
            // Only article start tags are read. Other elements and nesting are skipped, so an
            // article anywhere in the feed is picked up.
            for (int type = p.getEventType(); type != XmlPullParser.END_DOCUMENT; type = p.next()) {
                if (type != XmlPullParser.START_TAG || !p.getName().equals("article")) continue;
                AtexObject o = new AtexObject();
                // A missing or non-numeric coordinate throws, which ends the parse. The articles
                // read before it are still returned.
                o.x = Double.parseDouble(p.getAttributeValue(null, "x"));
                o.y = Double.parseDouble(p.getAttributeValue(null, "y"));
                o.w = Double.parseDouble(p.getAttributeValue(null, "w"));
                o.h = Double.parseDouble(p.getAttributeValue(null, "h"));
                JSONObject json = new JSONObject();
                for (String key : new String[]{"type", "file", "tracking", "target"}) {
                    // org.json drops a key whose value is null, so an absent attribute leaves its
                    // key out of the JSON.
                    json.put(key, p.getAttributeValue(null, key));
                }
                // Every area carries its edition and page, so the click handler needs no other
                // context.
                json.put("eid", editionGuid);
                json.put("pnum", pid);
                o.uri = json.toString();
                objects.add(o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objects;
    }
}
