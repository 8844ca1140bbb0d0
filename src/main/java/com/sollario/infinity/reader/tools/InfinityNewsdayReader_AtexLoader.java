/*
 * Scales Atex article areas, given as fractions of the page, into page points and registers them
 * as hot spots on the view's InfinityToolManager, then redraws the view. All public fields must be
 * set before load is called. The finish report is posted to handler, so it runs on that handler's
 * thread, and cancel() prevents it by setting the flag and clearing the handler's queue.
 */
package com.sollario.infinity.reader.tools;

import android.content.Context;
import android.os.Handler;

import com.pdftron.pdf.PDFDoc;
import com.pdftron.pdf.Page;
import com.sollario.infinity.reader.Listeners;
import com.sollario.readersdkv3.activities.sections.reader.V3_PDFViewCtrl;
import com.sollario.readersdkv3.xml.atex.PS_AtexHandler;

import java.util.List;

/**
 * Turns a page's Atex article areas into tappable areas of page pnum of doc, then reports
 * renderingFinished on the handler's thread.
 */
public class InfinityNewsdayReader_AtexLoader {

    public Context context;
    public Handler handler;
    public V3_PDFViewCtrl viewCtrl;
    public PDFDoc doc;
    public Listeners.RenderingFinishedListener renderingFinishedListener;
    public int pnum;

    protected boolean cancelled = false;

    public void load(List<PS_AtexHandler.AtexObject> objects) {
        try {
            // Without the custom tool manager there is nowhere to store hot spots, so nothing is
            // added and no finish is reported.
            if (cancelled || !(viewCtrl.getToolManager() instanceof InfinityToolManager)) {
                return;
            }
            InfinityToolManager toolManager = (InfinityToolManager) viewCtrl.getToolManager();
            Page page = doc.getPage(pnum);
            double width = page.getPageWidth();
            double height = page.getPageHeight();
            for (PS_AtexHandler.AtexObject o : objects) {
                // The fractions are scaled by the page size. For example, on a 612×792 page an
                // area at x 0.5 with w 0.25 becomes x 306 with width 153 points, and y and h scale
                // by 792 the same way.
                toolManager.addHotSpot(pnum, o.x * width, o.y * height, o.w * width, o.h * height, o.uri);
            }
            viewCtrl.update();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The flag is checked again when the runnable runs, because cancel may come
                    // between posting and running.
                    if (!cancelled && renderingFinishedListener != null) {
                        renderingFinishedListener.renderingFinished();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        cancelled = true;
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, not only
            // the ones this loader posted.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
