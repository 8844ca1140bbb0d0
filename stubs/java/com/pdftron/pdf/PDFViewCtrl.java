/* STAND-IN for PDFTron's PDFViewCtrl (commercial PDF renderer, not served by any registry): a plain view
   group that the reader's page view extends. No rendering: it fits the document's pages (up to two, side by
   side) into the view and draws each as a white sheet with its label ("Page n"); single taps go to the
   tool manager. */
package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class PDFViewCtrl extends FrameLayout {

    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    /** Receives the view's gestures. */
    public interface ToolManager {
        boolean onSingleTapConfirmed(MotionEvent e);
    }

    private PDFDoc mDoc;
    private DocumentLoadListener mLoadListener;
    private ToolManager mToolManager;
    private int mBackground = Color.DKGRAY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;

    public PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return mToolManager != null && mToolManager.onSingleTapConfirmed(e);
            }
        });
    }

    private int shownPages() {
        return mDoc == null ? 0 : Math.min(2, mDoc.pages.size());
    }

    private double docWidth() {
        double w = 0;
        for (int i = 1; i <= shownPages(); i++) w += mDoc.page(i).width;
        return w;
    }

    private double docHeight() {
        double h = 0;
        for (int i = 1; i <= shownPages(); i++) h = Math.max(h, mDoc.page(i).height);
        return h;
    }

    public double getZoom() {
        return shownPages() == 0 ? 1 : Math.min(getWidth() / docWidth(), getHeight() / docHeight());
    }

    public double getCanvasWidth() {
        return shownPages() == 0 ? getWidth() : docWidth() * getZoom();
    }

    public double getCanvasHeight() {
        return shownPages() == 0 ? getHeight() : docHeight() * getZoom();
    }

    /** Page point (origin bottom-left) to view coordinates. */
    public double[] convPagePtToScreenPt(double x, double y, int pageNum) {
        double z = getZoom(), left = (getWidth() - getCanvasWidth()) / 2, top = (getHeight() - getCanvasHeight()) / 2, h = getCanvasHeight() / z;
        for (int i = 1; i < pageNum && i <= shownPages(); i++) left += mDoc.page(i).width * z;
        if (pageNum >= 1 && pageNum <= shownPages()) h = mDoc.page(pageNum).height;
        return new double[]{left + x * z, top + (h - y) * z};
    }

    public void setDoc(PDFDoc doc) {
        mDoc = doc;
        invalidate();
        post(new Runnable() {
            public void run() {
                if (mLoadListener != null && mDoc != null) mLoadListener.onDocumentLoaded();
            }
        });
    }

    public PDFDoc getDoc() {
        return mDoc;
    }

    public void closeDoc() {
        mDoc = null;
        invalidate();
    }

    public void destroy() {
        mDoc = null;
        mLoadListener = null;
        mToolManager = null;
    }

    public void setDocumentLoadListener(DocumentLoadListener listener) {
        mLoadListener = listener;
    }

    public void setToolManager(ToolManager toolManager) {
        mToolManager = toolManager;
    }

    public ToolManager getToolManager() {
        return mToolManager;
    }

    public void setClientBackgroundColor(int r, int g, int b, boolean transparent) {
        mBackground = transparent ? Color.TRANSPARENT : Color.rgb(r, g, b);
        invalidate();
    }

    public void update() {
        invalidate();
    }

    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean usePersistentCache, int thumbMaxSideLength, long maxAbsoluteCacheSize, double maxPercentageCacheSize) {
    }

    public void setPageSpacing(int horizontalColumnSpace, int verticalColumnSpace, int horizontalPadding, int verticalPadding) {
    }

    public void setZoomLimits(int mode, double min, double max) {
    }

    public void setPageViewMode(int mode) {
    }

    public void setPagePresentationMode(int mode) {
    }

    public void closeTool() {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void purgeMemory() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(mBackground);
        double z = getZoom();
        float top = (float) ((getHeight() - getCanvasHeight()) / 2), left = (float) ((getWidth() - getCanvasWidth()) / 2);
        for (int i = 1; i <= shownPages(); i++) {
            Page p = mDoc.page(i);
            float w = (float) (p.width * z), h = (float) (p.height * z);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.WHITE);
            canvas.drawRect(left, top, left + w, top + h, mPaint);
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(Math.max(12, h / 16));
            canvas.drawText(p.label != null ? p.label : "Page " + i, left + w / 2, top + h / 2, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(left, top, left + w, top + h, mPaint);
            left += w;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestures.onTouchEvent(event);
    }
}
