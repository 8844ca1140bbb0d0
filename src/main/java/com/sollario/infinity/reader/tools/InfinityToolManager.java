/*
 * Keeps tappable areas in page points and, on a single tap, converts each area to screen
 * coordinates to test the tap, so a match holds at any zoom or scroll. Loaders feed the list
 * through addHotSpot, and this class only appends to it. A matched URI goes to uriClickHandler or,
 * without one, to an ACTION_VIEW intent. Scale and scroll callbacks only notify changeListener and
 * return false, which leaves the view's own gesture handling in place.
 */
package com.sollario.infinity.reader.tools;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.PDFViewCtrl;
import com.sollario.infinity.reader.Listeners;
import com.sollario.infinity.reader.fragments.ReaderFragment;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;

import java.util.ArrayList;

/**
 * Gesture handler of a reader page: a tap on a link or article area hands its URI to uriClickHandler
 * (or opens it in the browser when there is none); any other tap is reported to changeListener, and so are the
 * page view's pinches and pans.
 */
public class InfinityToolManager implements PDFViewCtrl.ToolManager {

    public Listeners.PDFChangeListener changeListener;
    public Listeners.UriClickHandler uriClickHandler;
    public double calculatedZoom = 1;
    public ReaderFragment readerFragment;

    protected V3_PDFViewCtrl viewCtrl;
    /**
     * Spots of all pages share this list, and each spot records its own page number.
     */
    protected ArrayList<HotSpot> hotSpots = new ArrayList<>();

    /** Tappable area of a page: page points, origin top-left. */
    protected static class HotSpot {
        int page;
        double x, y, width, height;
        String uri;
    }

    public InfinityToolManager(V3_PDFViewCtrl viewCtrl) {
        this.viewCtrl = viewCtrl;
    }

    public InfinityToolManager(V3_PDFViewCtrl viewCtrl, ReaderFragment readerFragment) {
        this(viewCtrl);
        this.readerFragment = readerFragment;
    }

    /**
     * x and y give the top-left corner in page points, and width and height extend right and down.
     * Duplicates are not merged, and on overlap the spot added first wins the tap.
     */
    public void addHotSpot(int page, double x, double y, double width, double height, String uri) {
        HotSpot h = new HotSpot();
        h.page = page;
        h.x = x;
        h.y = y;
        h.width = width;
        h.height = height;
        h.uri = uri;
        hotSpots.add(h);
    }

    /**
     * PDF page space has its origin at the bottom-left, so y is flipped with the page height
     * before conversion. For example, on a 792-point page a spot at y 100 with height 50 spans PDF
     * y 692 down to 642. Returns null when no document is loaded or no spot contains the point.
     */
    protected String findUri(float sx, float sy) throws Exception {
        PDFDoc doc = viewCtrl.getDoc();
        if (doc != null) {
            for (HotSpot h : hotSpots) {
                // Spots whose page is beyond the current document's page count are skipped, so
                // getPage is never asked for a missing page.
                if (h.page <= doc.getPageCount()) {
                    double pageHeight = doc.getPage(h.page).getPageHeight();
                    double[] tl = viewCtrl.convPagePtToScreenPt(h.x, pageHeight - h.y, h.page);
                    double[] br = viewCtrl.convPagePtToScreenPt(h.x + h.width, pageHeight - h.y - h.height, h.page);
                    // The bounds are inclusive and assume the converted top-left lies above and
                    // left of the bottom-right on screen.
                    if (sx >= tl[0] && sx <= br[0] && sy >= tl[1] && sy <= br[1]) {
                        return h.uri;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        try {
            String uri = findUri(e.getX(), e.getY());
            // A tap outside every spot is reported as a plain tap.
            if (uri == null) {
                if (changeListener != null) {
                    changeListener.tapped();
                }
            } else if (uriClickHandler != null) {
                uriClickHandler.handleUri(uri);
            } else {
                // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the view's context
                // is not an activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewCtrl.getContext().startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The tap is always consumed, even when the lookup threw.
        return true;
    }

    @Override
    public boolean onScaleBegin(float x, float y) {
        if (changeListener != null) changeListener.scaleStart();
        // Returning false keeps the view's own zoom handling running.
        return false;
    }

    @Override
    public boolean onScale(float x, float y) {
        if (changeListener != null) changeListener.scaleChange();
        return false;
    }

    @Override
    public boolean onScaleEnd(float x, float y) {
        if (changeListener != null) changeListener.scaleFinished();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (changeListener != null) changeListener.moved();
        return false;
    }
}
