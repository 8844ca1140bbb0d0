/* STAND-IN for PDFTron's PDFDoc (commercial PDF SDK, not served by any registry). No rendering: it checks the
   %PDF header, counts the /Type/Page objects, takes each one's MediaBox (or the first in the file, or A4) and,
   when every page has one, the text of a "(...) Tj" as the page's label. Page numbers are 1-based. */
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFDoc {
    private static final Pattern BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");
    final ArrayList<Page> pages = new ArrayList<>();

    public PDFDoc(String filePath) throws PDFNetException {
        String s;
        try {
            RandomAccessFile f = new RandomAccessFile(filePath, "r");
            byte[] b = new byte[(int) f.length()];
            f.readFully(b);
            f.close();
            s = new String(b, "ISO-8859-1");
        } catch (Exception e) {
            throw new PDFNetException(e.toString());
        }
        if (!s.startsWith("%PDF")) throw new PDFNetException("Not a PDF: " + filePath);
        double[] first = box(s);
        ArrayList<String> texts = new ArrayList<>();
        Matcher t = Pattern.compile("\\(([^)]*)\\)\\s*Tj").matcher(s);
        while (t.find()) texts.add(t.group(1));
        Matcher m = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(s);
        ArrayList<double[]> boxes = new ArrayList<>();
        while (m.find()) {
            int end = s.indexOf("endobj", m.start());
            double[] bx = box(s.substring(Math.max(0, s.lastIndexOf(" obj", m.start())), end < 0 ? s.length() : end));
            boxes.add(bx != null ? bx : first != null ? first : new double[]{595, 842});
        }
        for (int i = 0; i < boxes.size(); i++) {
            pages.add(new Page(boxes.get(i)[0], boxes.get(i)[1], texts.size() == boxes.size() ? texts.get(i) : null));
        }
    }

    private static double[] box(String s) {
        Matcher m = BOX.matcher(s);
        if (!m.find()) return null;
        return new double[]{Double.parseDouble(m.group(3)) - Double.parseDouble(m.group(1)), Double.parseDouble(m.group(4)) - Double.parseDouble(m.group(2))};
    }

    public PDFDoc() {
    }

    public void pagePushBack(Page page) throws PDFNetException {
        pages.add(page);
    }

    /** Writes the pages (MediaBox and label) as a plain PDF that this stand-in reads back. */
    public void save(String path, long flags, Object progress) throws PDFNetException {
        // The flags and progress arguments are ignored; only each page's MediaBox size and label
        // are written, not the page content.
        StringBuilder b = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            Page p = pages.get(i);
            b.append(i + 2).append(" 0 obj << /Type /Page /MediaBox [0 0 ").append(p.width).append(' ').append(p.height)
                    .append("] >> stream BT (").append(p.label != null ? p.label : "Page " + (i + 1)).append(") Tj ET endstream endobj\n");
        }
        try {
            java.io.FileOutputStream out = new java.io.FileOutputStream(path);
            out.write(b.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes("ISO-8859-1"));
            out.close();
        } catch (Exception e) {
            throw new PDFNetException(e.toString());
        }
    }

    /**
     * Frees nothing; the real close releases the document.
     */
    public void close() {
    }

    public int getPageCount() throws PDFNetException {
        return pages.size();
    }

    public Page getPage(int pageNumber) throws PDFNetException {
        return page(pageNumber);
    }

    Page page(int pageNumber) {
        return pageNumber >= 1 && pageNumber <= pages.size() ? pages.get(pageNumber - 1) : null;
    }
}
