/* STAND-IN for PDFTron's Page (commercial PDF SDK, not served by any registry): the page's MediaBox size. */
package com.pdftron.pdf;

public class Page {
    final double width, height;
    final String label;

    Page(double width, double height, String label) {
        this.width = width;
        this.height = height;
        this.label = label;
    }

    public double getPageWidth() {
        return width;
    }

    public double getPageHeight() {
        return height;
    }
}
