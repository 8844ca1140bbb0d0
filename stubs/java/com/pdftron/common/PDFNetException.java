/* STAND-IN for PDFTron's PDFNetException (commercial PDF SDK, not served by any registry). */
package com.pdftron.common;

public class PDFNetException extends Exception {
    public PDFNetException(String message) {
        super(message);
    }
}
