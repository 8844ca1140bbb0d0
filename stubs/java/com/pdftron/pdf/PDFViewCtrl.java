/* STAND-IN for PDFTron's PDFViewCtrl (commercial PDF renderer, not served by any registry): a plain view
   group that the reader's page view extends. No rendering: it fits the document's pages (up to two, side by
   side) into the view and draws each as a white sheet with its label ("Page n"); single taps, pinches and pans go
   to the tool manager. A pinch zooms within the zoom limits (relative to that fit), a pan moves a zoomed page. */
package com.pdftron.pdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

public class PDFViewCtrl extends RelativeLayout {

    public interface DocumentLoadListener {
        void onDocumentLoaded();
    }

    /** Receives the view's gestures: each step of a pinch or pan once the view has zoomed or moved its pages. */
    public interface ToolManager {
        boolean onSingleTapConfirmed(MotionEvent e);

        boolean onScaleBegin(float x, float y);

        boolean onScale(float x, float y);

        boolean onScaleEnd(float x, float y);

        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }

    private PDFDoc mDoc;
    private DocumentLoadListener mLoadListener;
    private ToolManager mToolManager;
    private int mBackground = Color.DKGRAY;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestures;
    private final ScaleGestureDetector mScaler;
    private double mScale = 1, mMinScale = 1, mMaxScale = 1, mPanX, mPanY;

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

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mPanX = clamp(mPanX + distanceX, slack(getCanvasWidth(), getWidth()));
                mPanY = clamp(mPanY + distanceY, slack(getCanvasHeight(), getHeight()));
                invalidate();
                if (mToolManager != null) mToolManager.onScroll(e1, e2, distanceX, distanceY);
                return true;
            }
        });
        mScaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                if (mToolManager != null) mToolManager.onScaleBegin(d.getFocusX(), d.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                mScale = Math.max(mMinScale, Math.min(mMaxScale, mScale * d.getScaleFactor()));
                invalidate();
                if (mToolManager != null) mToolManager.onScale(d.getFocusX(), d.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector d) {
                if (mToolManager != null) mToolManager.onScaleEnd(d.getFocusX(), d.getFocusY());
            }
        });
    }

    /** How far a zoomed canvas reaches past the view on each side. */
    private static double slack(double canvas, int view) {
        return Math.max(0, canvas - view) / 2;
    }

    private static double clamp(double pan, double slack) {
        return Math.max(-slack, Math.min(slack, pan));
    }

    private double left() {
        return (getWidth() - getCanvasWidth()) / 2 - clamp(mPanX, slack(getCanvasWidth(), getWidth()));
    }

    private double top() {
        return (getHeight() - getCanvasHeight()) / 2 - clamp(mPanY, slack(getCanvasHeight(), getHeight()));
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
        return shownPages() == 0 ? 1 : mScale * Math.min(getWidth() / docWidth(), getHeight() / docHeight());
    }

    public double getCanvasWidth() {
        return shownPages() == 0 ? getWidth() : docWidth() * getZoom();
    }

    public double getCanvasHeight() {
        return shownPages() == 0 ? getHeight() : docHeight() * getZoom();
    }

    /** Page point (origin bottom-left) to view coordinates. */
    public double[] convPagePtToScreenPt(double x, double y, int pageNum) {
        double z = getZoom(), left = left(), top = top(), h = getCanvasHeight() / z;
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

    /**
     * This stub ignores every argument and generates no thumbnails, unlike PDFTron, which builds
     * and caches page thumbnails from these settings.
     */
    public void setupThumbnails(boolean useEmbedded, boolean generateAtRuntime, boolean usePersistentCache, int thumbMaxSideLength, long maxAbsoluteCacheSize, double maxPercentageCacheSize) {
    }

    /**
     * This stub ignores spacing and padding, so its pages always touch, unlike PDFTron, which
     * spaces and pads its page layout.
     */
    public void setPageSpacing(int horizontalColumnSpace, int verticalColumnSpace, int horizontalPadding, int verticalPadding) {
    }

    /**
     * This stub ignores mode and always treats min and max as multiples of the fitted size, unlike
     * PDFTron, where mode chooses how the limits are read.
     */
    public void setZoomLimits(int mode, double min, double max) {
        mMinScale = min;
        mMaxScale = max;
    }

    /**
     * This stub ignores the view mode and always fits the whole pages, unlike PDFTron, where the
     * mode chooses how pages fit the view.
     */
    public void setPageViewMode(int mode) {
    }

    /**
     * This stub ignores the presentation mode and always shows up to two pages side by side,
     * unlike PDFTron, which switches between single, facing and continuous layouts.
     */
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
        float top = (float) top(), left = (float) left();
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
        boolean scaled = mScaler.onTouchEvent(event);
        return mGestures.onTouchEvent(event) || scaled;
    }
}
