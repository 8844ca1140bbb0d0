/* STAND-IN for PDFTron's PDFNet (commercial PDF SDK, not served by any registry): nothing to initialise. */
package com.pdftron.pdf;

import android.content.Context;

public class PDFNet {
    public static void initialize(Context context, int resourceId, String licenseKey) {
    }
}
