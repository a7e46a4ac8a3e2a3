package com.talveto.printing.control;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.net.URL;
import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public class DocumentRenderer implements Printable {
    // SKELETON: replace with the real implementation
    public DocumentRenderer(PrintService service, String jobName) { }
    public void setDocument(URL url, String cookie) throws java.io.IOException { throw new UnsupportedOperationException(); }
    public void setDocument(HTMLDocument doc, HTMLEditorKit kit) { throw new UnsupportedOperationException(); }
    public void setCopies(int copies) { }
    public void setMedia(Media media) { }
    public void print(boolean showDialog) throws java.awt.print.PrinterException { throw new UnsupportedOperationException(); }
    public int print(Graphics g, PageFormat pf, int page) { return NO_SUCH_PAGE; }
}
