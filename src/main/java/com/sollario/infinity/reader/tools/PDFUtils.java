package com.sollario.infinity.reader.tools;

import android.text.TextUtils;

import com.pdftron.pdf.PDFDoc;

/**
 * PDF helpers for the reader.
 */
public class PDFUtils {

    /**
     * Writes the pages of the left and right PDFs, in that order, to outPath as one spread. An empty
     * left path gives the right page alone.
     */
    public static void makeDoublePage(String leftPdfPath, String rightPdfPath, String outPath) {
        try {
            PDFDoc spread = new PDFDoc();
            // Left comes first so it becomes page 1, the page Infinity_LinkLoader uses for left
            // links.
            for (String path : new String[]{leftPdfPath, rightPdfPath}) {
                if (!TextUtils.isEmpty(path)) {
                    PDFDoc doc = new PDFDoc(path);
                    for (int i = 1; i <= doc.getPageCount(); i++) {
                        spread.pagePushBack(doc.getPage(i));
                    }
                    doc.close();
                }
            }
            // Any failure here or above is only printed; callers get no signal.
            spread.save(outPath, 0, null);
            spread.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
