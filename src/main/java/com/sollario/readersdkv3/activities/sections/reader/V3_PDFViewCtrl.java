/*
 * Only forwards the XML-inflation constructor to PDFViewCtrl, so the view can come from layouts.
 * It adds no behaviour of its own.
 */
package com.sollario.readersdkv3.activities.sections.reader;

import android.content.Context;
import android.util.AttributeSet;

import com.pdftron.pdf.PDFViewCtrl;

/**
 * The reader's page view (view_pdfpage's pdfPage_pdfView).
 */
public class V3_PDFViewCtrl extends PDFViewCtrl {

    public V3_PDFViewCtrl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
