/*
 * Handles printing requests. It returns printer names as a JSON array (all printers, or only those
 * matching a media size mapped to a regular expression), reports the default printer, and prints
 * PDF or HTML fetched from a URL or passed as text. The printer is resolved through PrinterUtils,
 * and a name that cannot be resolved to a printer leads to a PrinterException. PDF bytes are read
 * fully into memory. They are then rendered by the PDFFile renderer on an edge-to-edge page when
 * ConfigHelper.printerCompatibility is true, and by PDFBox otherwise. HTML is printed through
 * DocumentRenderer, either straight from a URL or from a document built here with images loaded
 * synchronously.
 */
package com.talveto.printing.control;

import com.talveto.hostid.Platform;
import com.talveto.printing.boundary.ErrorMessage;
import com.talveto.printing.boundary.PrinterDialog;
import com.talveto.printing.entity.MediaSizeEnum;
import com.talveto.webserver.ConfigHelper;
import com.talveto.webserver.control.ConnectionManager;
import com.talveto.webserver.entity.ApplicationContext;
import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaTray;
import javax.swing.JFrame;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.json.simple.JSONArray;

public class PrintingController {

    ErrorMessage errorMessage = new ErrorMessage();

    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    public PrintingController() {

    }

    public void setupPrinting() {
        PrinterDialog dialog = new PrinterDialog(new JFrame(), true);
        dialog.setVisible(true);
    }

    public void printPrinterProperties(String printer) {
        PrinterUtils pu = new PrinterUtils();
        // A null printer name logs the default printer's details.
        PrintService ps = pu.getPrintService(printer);
        PrinterUtils.printPrintServiceAttributesAndDocFlavors(ps);

 
    }

    public String getJSONPrinterList() {
        List<PrintService> printServices = getPrinterList();

        // Gives a JSON array string of service names, such as ["Office","Labels"].
        return formatJSON(printServices);
    }
    
    
    public List<PrintService> getPrinterList() {
        PrinterUtils printerUtils = new PrinterUtils();
        // A new PrinterUtils per call means printers are rediscovered on every call.
        return printerUtils.getPrintServices();

    }

    public String getJSONPrinterList(String mediaSize) {
        // mediaSize must be an exact MediaSizeEnum constant name, so "A5" becomes "iso-a5". Any
        // other string makes valueOf throw IllegalArgumentException, and null throws
        // NullPointerException.
        MediaSizeEnum ms = MediaSizeEnum.valueOf(mediaSize);
        String rex = regexFromMediaSize(ms);
        PrinterUtils printerUtils = new PrinterUtils();
        List<PrintService> printServices = printerUtils.getPrintServices(rex);

        return formatJSON(printServices);
    }

    /**
     * Label patterns accept either "NN x" or "NNmm" anywhere in a media name. For example,
     * LABEL_80 matches names containing "80 x" or "80mm". Constants not listed here fall through
     * to the final return.
     */
    private String regexFromMediaSize(MediaSizeEnum ms) {
        switch (ms) {
            case A4:
                return "iso-a4";
            case A5:
                return "iso-a5";
            case LABEL_51:
                return "51 x|51mm";
            case LABEL_72:
                return "72 x|72mm";
            case LABEL_80:
                return "80 x|80mm";
        }
        return "*";
    }

    public JSONArray asJSONArray(List<PrintService> printServices) {

        JSONArray list = new JSONArray();

        // Keeps only the names, in list order, with duplicates kept.
        Iterator<PrintService> iterator = printServices.iterator();
        while (iterator.hasNext()) {
            String name = iterator.next().getName();

            list.add(name);
        }

        return list;
    }

    private String formatJSON(List<PrintService> printServices) {
        return asJSONArray(printServices).toJSONString();
    }

    Media getMedia(PrintService ps, String mediaName) throws UnsupportedMediaException {
        // A null name means no media was requested and returns null, so callers choose their own
        // fallback. A name the service does not support throws UnsupportedMediaException.
        if (mediaName == null) {
            return null;
        }
        return PrinterUtils.getMedia(ps, mediaName);
    }

    public String getDefaultPrinter() {
        PrinterUtils pu = new PrinterUtils();
        PrintService ps = pu.getDefaultPrintService();
        if (ps != null) {
            return pu.getDefaultPrintService().getName();
        }
        // Returns an empty string instead of null when the host has no default printer.
        return "";
    }

    public void printPDF(String urlString, String printerName, int copies,
            String cookie, String printerJobName) throws IOException,
            PrinterException, MalformedURLException, UnsupportedMediaException, NoSuchAlgorithmException, KeyManagementException {

        // Passes no media name, so the compatibility path uses MediaTray.MAIN and the PDFBox path
        // sends no media attribute.
        printPDF(urlString, printerName, null, copies, cookie, printerJobName);

    }

    public void printPDF(String urlString, String printerName, String mediaName, int copies,
            String cookie, String printerJobName) throws IOException, PrinterException,
            MalformedURLException, UnsupportedMediaException, NoSuchAlgorithmException, KeyManagementException {
        // The URL is parsed before the printer is looked up, so a malformed URL fails first with
        // MalformedURLException.
        URL url = new URL(urlString);

        PrinterUtils pu = new PrinterUtils();
        PrintService service;
        // A null name means the default printer. An unknown name, or no default printer, raises
        // PrinterException.
        if ((service = pu.getPrintService(printerName)) == null) {
            throw new PrinterException("Printer not configured");
        }

        printPDF(url, service, mediaName, copies, cookie, printerJobName);
    }

    private void printPDF(URL url, PrintService service, String mediaName, int copies,
            String cookie, String printerJobName) throws IOException, PrinterException,
            UnsupportedMediaException, NoSuchAlgorithmException, KeyManagementException {
        // The flag picks the renderer. Both branches fetch the document the same way, but only
        // this branch widens the page and defaults to the main tray.
        if (ConfigHelper.printerCompatibility()) {
            ConnectionManager cm = new ConnectionManager();
            URLConnection conn = cm.getConnection(url);
            conn.setDoInput(true);
            // The cookie header is sent only when the cookie is non-empty.
            if (cookie != null && !cookie.equals("")) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.connect();
            InputStream is = conn.getInputStream();

            // The reported content length is only logged and may be -1 when the server gives none.
            logger.info("Stream size: " + conn.getContentLength());

            // Render document stream to byte buffer
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[8192];
            int read;
            try {
                // Drains the stream in 8 KB chunks so the renderer gets the whole document in
                // memory. read returns -1 at the end of the stream, which ends the loop.
                while ((read = bis.read(buffer, 0, buffer.length)) > 0) {
                    baos.write(buffer, 0, read);
                }
            } finally {
                is.close();
            }
            logger.info("Read: " + baos.size() + " bytes");

            // PDFFile reads from a ByteBuffer, so the collected bytes are wrapped without another
            // copy.
            ByteBuffer bb = ByteBuffer.wrap(baos.toByteArray());
            PDFFile pdfFile = new PDFFile(bb);
            PDFPrintPage pages = new PDFPrintPage(pdfFile);
            PrinterJob pjob = PrinterJob.getPrinterJob();
            pjob.setPrintService(service);

            // Starts from the printer's default page and widens its imageable area to the full
            // sheet.
            PageFormat pf = pjob.defaultPage();
            Paper paper = pf.getPaper();
            // without that args it is possible, that the printing job does not
            // contain the requested media :(
            paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
            pf.setPaper(paper);

            if (printerJobName != null) {
                pjob.setJobName(printerJobName);
            } else {
                pjob.setJobName(PrinterUtils.getDefaultPrintJobName());
            }

            Book book = new Book();
            // Every PDF page uses this same page format. The single PDFPrintPage draws whichever
            // page index the job asks for.
            book.append(pages, pf, pdfFile.getNumPages());
            pjob.setPageable(book);

            // A copies value of 1 or less leaves the job's default count.
            if (copies > 1) {
                pjob.setCopies(copies);
            }

            try {
                // With no media name, the main tray is used. Any failure in the media lookup or in
                // printing, including UnsupportedMediaException and PrinterException, is rethrown
                // as IOException.
                Media media = getMedia(service, mediaName);
                if (media == null) {
                    media = MediaTray.MAIN;
                }
                PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
                aset.add(media);
                pjob.print(aset);
            } catch (Exception ex) {
                throw new IOException(ex);
            }
        } else {
            // Print jobs from Server
            ConnectionManager cm = new ConnectionManager();
            URLConnection conn = cm.getConnection(url);
            conn.setDoInput(true);
            if (cookie != null && !cookie.equals("")) {
                conn.setRequestProperty("Cookie", cookie);
            }
            conn.connect();
            InputStream is = conn.getInputStream();

            logger.info("Stream size: " + conn.getContentLength());

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[8192];
            int read;
            try {
                while ((read = bis.read(buffer, 0, buffer.length)) > 0) {
                    baos.write(buffer, 0, read);
                }
            } finally {
                is.close();
            }
            logger.info("Read: " + baos.size() + " bytes");

            // try-with-resources closes the loaded PDDocument after printing, even when printing
            // fails.
            try (PDDocument pdfFile = PDDocument.load(baos.toByteArray())) {
                printPDF(pdfFile, service, mediaName, copies, printerJobName);
            }
        }
    }

    /**
     * Unlike the compatibility path, an unsupported media name propagates here as
     * UnsupportedMediaException. With no media name, no media attribute is sent, and PDFPageable
     * supplies the page formats.
     */
    private void printPDF(PDDocument document, PrintService service, String mediaName, int copies,
            String printerJobName) throws PrinterException, UnsupportedMediaException {
        PrinterJob pjob = PrinterJob.getPrinterJob();
        pjob.setPrintService(service);

        if (printerJobName != null) {
            pjob.setJobName(printerJobName);
        } else {
            pjob.setJobName(PrinterUtils.getDefaultPrintJobName());
        }

        PDFPageable pageable = new PDFPageable(document);
        pjob.setPageable(pageable);

        if (copies > 1) {
            pjob.setCopies(copies);
        }

        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();
        Media media = getMedia(service, mediaName);
        if (media != null) {
            aset.add(media);
        }
        pjob.print(aset);
    
    }

    public boolean printExtendedHTML(String urlString, String printerName, int copies,
            String cookie, boolean plain, String printerJobName) throws
            IOException, PrinterException, MalformedURLException, NoSuchAlgorithmException, KeyManagementException {
        URL url = new URL(urlString);
        // When plain is true, the page is read as UTF-8 text and printed as HTML through printHTML
        // with no media, and the printer is resolved there. Otherwise DocumentRenderer loads the
        // URL itself with the cookie. The method returns true or throws; it never returns false.
        if (plain) {
            ConnectionManager cm = new ConnectionManager();
            URLConnection connect = cm.getConnection(url);
            if (cookie != null && !cookie.equals("")) {
                connect.setRequestProperty("Cookie", cookie);
            }
            InputStream is = connect.getInputStream();
            InputStreamReader isr = new InputStreamReader(is, "UTF8");
            BufferedReader br = new BufferedReader(isr);
            String line;
            StringBuilder sb = new StringBuilder();

            try {
                while ((line = br.readLine()) != null) {
                    // Lines are joined with '\n', so any CRLF line endings become LF.
                    sb.append(line).append('\n');
                }
            } finally {
                br.close();
            }

            String html = sb.toString();
            printHTML(html, printerName, null, copies, printerJobName);
            return true;
        }
        PrinterUtils pu = new PrinterUtils();
        PrintService service = pu.getPrintService(printerName);

        if (service == null) {
            throw new PrinterException("Printer not configured");
        }

        try {
            // Any renderer failure is rethrown as IOException, wrapped by the catch below.
            DocumentRenderer dr = new DocumentRenderer(service, printerJobName);
            dr.setDocument(url, cookie);
            dr.setCopies(copies);
            dr.print(false);
            return true;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * When a String is empty, should print default printer.
     *
     * @param in The string to check.
     */
    public String stringValidator(String in) {
        // A null input throws NullPointerException. Any non-empty string, including one of only
        // spaces, is returned unchanged.
        if (in.equals("") || in.isEmpty()) {
            in = null;
        }
        return in;
    }

    public boolean printHTML(String htmlText, String printerName, String mediaName, int copies,
            String printerJobName) throws IOException {

        try {
            PrinterUtils pu = new PrinterUtils();
            PrintService service;
            if ((service = pu.getPrintService(printerName)) == null) {
                throw new PrinterException("Printer not configured");
            }
            // Media choice: a given name must be supported by the service. With no name, macOS
            // uses the service's default media; if that lookup fails, m stays null and no media is
            // set. Other platforms use the main tray.
            Media m = null;
            //Logic to handle differences in usage of media on different OS's
            if (mediaName != null) {
                m = getMedia(service, mediaName);
            } else if (Platform.isMac()) {
                try {
                    m = (Media) service.getDefaultAttributeValue(Media.class);
                } catch (Exception e) {
                }
            } else {
                m = MediaTray.MAIN;
            }

            return printHTML(service, htmlText, m, copies, printerJobName);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private boolean printHTML(PrintService service, String htmlText, Media media, int copies,
            String printerJobName) throws IOException {
        try {
            DocumentRenderer dr = new DocumentRenderer(service, printerJobName);
            if (media != null) {
                dr.setMedia(media);
            }
            // needed for proper image handling on the following substitute
            HTMLEditorKit kit = new HTMLEditorKit() {
                @Override
                public ViewFactory getViewFactory() {
                    return new HTMLFactory() {
                        @Override
                        public View create(Element elem) {
                            View view = super.create(elem);
                            if (view instanceof ImageView) {
                                ((ImageView) view).setLoadsSynchronously(true);
                            }
                            return view;
                        }
                    };
                }
            };
            HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
            // The base URL
            Element root = doc.getRootElements()[0];
            // A fixed base URL is set before the text is inserted, so relative image and link
            // paths in the HTML resolve against that host.
            URL base = new URL("http://www.vendor.example");
            doc.setBase(base);
            // The HTML text is parsed and inserted at the start of the document's root element.
            doc.insertAfterStart(root, htmlText);

            // The renderer gets both the document and the custom kit so its views come from the
            // synchronous-image factory.
            dr.setDocument(doc, kit);
            dr.setCopies(copies);
            dr.print(false);
            return true;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }
}
