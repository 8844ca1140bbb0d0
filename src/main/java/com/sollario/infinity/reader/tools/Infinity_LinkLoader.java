package com.sollario.infinity.reader.tools;

import android.content.Context;

import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.xml.links.PS_Link;

import java.util.ArrayList;

/**
 * Puts the links a page template delivers onto the shown document as tappable areas.
 */
public class Infinity_LinkLoader {

    protected ArrayList<PS_Link> links;
    protected V3_PDFViewCtrl viewCtrl;

    public Infinity_LinkLoader(Context context, ArrayList<PS_Link> links, V3_PDFViewCtrl viewCtrl) {
        this.links = links;
        this.viewCtrl = viewCtrl;
    }

    /** Adds the links to page 1 (left) or page 2 (right) of the document in the view. */
    public void processPage(boolean isLeft) {
        try {
            // Other tool managers keep no hot spots, so the links are dropped.
            if (viewCtrl.getToolManager() instanceof InfinityToolManager) {
                InfinityToolManager toolManager = (InfinityToolManager) viewCtrl.getToolManager();
                for (PS_Link link : links) {
                    // Link coordinates are used as given, in page points, unlike the scaled Atex
                    // fractions. Left goes to page 1 of a spread and right to page 2.
                    toolManager.addHotSpot(isLeft ? 1 : 2, link.x, link.y, link.width, link.height, link.url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        // After this, processPage fails on the null fields and only prints the stack trace.
        links = null;
        viewCtrl = null;
    }
}
