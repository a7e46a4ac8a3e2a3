package com.talveto.printing.control;

import com.talveto.webserver.control.ConnectionManager;
import com.talveto.webserver.entity.ApplicationContext;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.Media;
import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Prints an HTML document on a print service, scaled to the page width and split over as many
 * pages as it needs.
 */
public class DocumentRenderer implements Printable {

    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    private final PrintService service;
    private final String jobName;
    private final JEditorPane pane = new JEditorPane();
    private int copies = 1;
    private Media media;

    /**
     * Creates the renderer for the print service.
     *
     * @param service the print service to print on
     * @param jobName name of the print job, null for the default job name
     */
    public DocumentRenderer(PrintService service, String jobName) {
        this.service = service;
        this.jobName = jobName;
    }

    /**
     * Loads the HTML page of the URL into the document to print.
     *
     * @param url the URL of the HTML page
     * @param cookie complete cookie string sent with the request, may be null or empty
     * @throws IOException if the page cannot be loaded
     */
    public void setDocument(URL url, String cookie) throws IOException {
        URLConnection conn;
        try {
            conn = new ConnectionManager().getConnection(url);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
        // An empty cookie string sends no Cookie header.
        if (cookie != null && !cookie.equals("")) {
            conn.setRequestProperty("Cookie", cookie);
        }

        HTMLEditorKit kit = new HTMLEditorKit();
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        // The base lets relative links and images resolve against the page's URL.
        doc.setBase(url);
        // The stream is already decoded as UTF-8; without this, a charset declaration in the page
        // makes the kit abort the read to switch charsets.
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try (Reader in = new InputStreamReader(conn.getInputStream(), "UTF8")) {
            kit.read(in, doc, 0);
        } catch (BadLocationException ex) {
            throw new IOException(ex);
        }
        logger.info("Loaded HTML document from " + url);

        setDocument(doc, kit);
    }

    /**
     * Sets the document to print.
     *
     * @param doc the HTML document
     * @param kit the editor kit that renders the document
     */
    public void setDocument(HTMLDocument doc, HTMLEditorKit kit) {
        this.pane.setEditorKit(kit);
        this.pane.setDocument(doc);
    }

    /**
     * Number of copies to print.
     *
     * @param copies the number of copies
     */
    public void setCopies(int copies) {
        this.copies = copies;
    }

    /**
     * Media to print on.
     *
     * @param media the media
     */
    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * Prints the document on the print service.
     *
     * @param showDialog true to let the user confirm the job in a print dialog first
     * @throws PrinterException if the job fails
     */
    public void print(boolean showDialog) throws PrinterException {
        PrinterJob pjob = PrinterJob.getPrinterJob();
        pjob.setPrintService(this.service);
        if (this.jobName != null) {
            pjob.setJobName(this.jobName);
        } else {
            // Without a job name the default print job name is used.
            pjob.setJobName(PrinterUtils.getDefaultPrintJobName());
        }
        pjob.setPrintable(this);

        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        aset.add(new Copies(this.copies));
        if (this.media != null) {
            aset.add(this.media);
        }
        // The dialog may change the attributes, such as copies and media; cancelling returns
        // without printing and without an exception.
        if (showDialog && !pjob.printDialog(aset)) {
            logger.info("Print job " + pjob.getJobName() + " cancelled");
            return;
        }
        pjob.print(aset);
    }

    /**
     * Paints one page of the document.
     *
     * @param g the graphics of the page
     * @param pf the page format
     * @param page index of the page, from 0
     * @return PAGE_EXISTS, or NO_SUCH_PAGE past the last page
     */
    @Override
    public int print(Graphics g, PageFormat pf, int page) {
        // Laid out at the page width, or wider when the content needs it, and scaled down to fit.
        int width = (int) Math.max(pf.getImageableWidth(), this.pane.getMinimumSize().getWidth());
        // Example: imageable width 468 and minimum width 600 give width 600 and scale 0.78;
        // content that fits keeps scale 1.
        double scale = pf.getImageableWidth() / width;
        // A large height first, so the preferred height is the full document height laid out at
        // this width.
        this.pane.setSize(width, Integer.MAX_VALUE / 2);
        int height = this.pane.getPreferredSize().height;
        this.pane.setSize(width, height);

        // Page height in pane units, e.g. 648 / 0.78 gives about 831. Layout and page breaks are
        // recomputed on every call and come out the same each time for the same page format.
        List<Integer> tops = pageTops(pf.getImageableHeight() / scale, height);
        if (page >= tops.size()) {
            return NO_SUCH_PAGE;
        }
        int top = tops.get(page);
        // The last page ends at the document height.
        int bottom = page + 1 < tops.size() ? tops.get(page + 1) : height;

        Graphics2D g2 = (Graphics2D) g;
        // Order matters: move to the imageable origin, scale, then shift up by the page top so
        // that slice of the pane lands on the page.
        g2.translate(pf.getImageableX(), pf.getImageableY());
        g2.scale(scale, scale);
        g2.translate(0, -top);
        // The clip is in pane coordinates and hides content of the neighbouring pages.
        g2.clip(new Rectangle2D.Double(0, top, width, bottom - top));
        this.pane.print(g2);
        return PAGE_EXISTS;
    }

    /**
     * Returns the top of each page; a page ends above the text line its bottom would cut.
     */
    private List<Integer> pageTops(double pageHeight, int height) {
        List<Integer> tops = new ArrayList<>();
        int top = 0;
        while (top < height) {
            tops.add(top);
            // Example: page height 831 and top 0 give bottom 831; a line at 820 with height 16
            // reaches 836, so the page ends at 820 and the next starts there.
            int bottom = (int) (top + pageHeight);
            try {
                // Maps the point at the left edge of the page bottom to its character and back to
                // that line's rectangle.
                Rectangle line = this.pane.modelToView(this.pane.viewToModel(new Point(0, bottom)));
                // A line starting at the page top is not moved, so a line taller than a page is
                // split rather than pushed onward.
                if (line != null && line.y > top && line.y + line.height > bottom) {
                    bottom = line.y;
                }
            } catch (BadLocationException ex) {
                // On failure the page breaks at the plain page height.
                logger.log(Level.WARNING, ex.getMessage(), ex);
            }
            top = bottom;
        }
        return tops;
    }
}
