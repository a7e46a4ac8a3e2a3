/*
 * Drives the printing endpoints through the HTTP server, using a local document server that serves
 * a two-page PDF for any ".pdf" path and a long HTML page otherwise. Printed jobs are waited for
 * as PDF files in ~/PDF, matched by a job name that embeds the current time. The setup test
 * answers the Swing dialog on the event thread while the request waits in another thread. The
 * token is fetched once per class and appended to every request.
 */
package com.talveto.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talveto.TestSupport;
import com.talveto.printing.boundary.PrinterDialog;
import com.talveto.printing.control.PrinterUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.FutureTask;

import javax.swing.JComboBox;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * The printing jobs through the HTTP server, printing on the CUPS queues; the PDF job runs once
 * more with PRINTER_COMPATIBILITY=true (see the pom).
 */
public class PrintingResourceTest {

    /**
     * The printed jobs are looked for here, and a file counts as a job's output when its name
     * starts with the job name.
     */
    private static final File OUT = new File(System.getProperty("user.home"), "PDF");
    private static com.sun.net.httpserver.HttpServer docs;
    private static String token;
    private static String docsUrl;
    /**
     * volatile because the document server's thread writes it and the test thread reads it.
     */
    private static volatile String cookie;

    @ClassRule
    public static final ExternalResource SERVERS = TestSupport.servers();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        token = TestSupport.token("");
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            // Two A4 pages, labelled "Page 1" and "Page 2", so page counts can be checked after
            // printing.
            for (int i = 0; i < 2; i++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(PDType1Font.HELVETICA, 40);
                    text.newLineAtOffset(80, 600);
                    text.showText("Page " + (i + 1));
                    text.endText();
                }
            }
            doc.save(pdf);
        }
        // The 80 extra paragraphs push the page past one printed page, and the pre block checks
        // that its line break survives.
        StringBuilder html = new StringBuilder("<html><body><pre>Quokka\nzebra text</pre>");
        for (int i = 0; i < 80; i++) {
            html.append("<p>line ").append(i).append("</p>");
        }
        byte[] page = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back for docsUrl.
        docs = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        docs.createContext("/", ex -> {
            // Records the Cookie header of the last request so a test can check what the printing
            // side forwarded.
            cookie = ex.getRequestHeaders().getFirst("Cookie");
            byte[] body = ex.getRequestURI().getPath().endsWith(".pdf") ? pdf.toByteArray() : page;
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        docs.start();
        docsUrl = "http://localhost:" + docs.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        docs.stop(0);
    }

    private static JsonNode get(String request) throws Exception {
        // The token is appended after "&", so every request string ends in "?" or a parameter: for
        // example, "printerlist?" becomes "printerlist?&" followed by the token.
        URL url = new URL("http://localhost:9999/printing/" + request + "&" + token);
        return new ObjectMapper().readTree(url);
    }

    /** Waits for the job's cups-pdf output and returns it once complete. */
    private static PDDocument output(String job) throws Exception {
        // Up to 300 checks 100 ms apart, about 30 seconds, before failing.
        for (int i = 0; i < 300; i++, Thread.sleep(100)) {
            File[] files = OUT.listFiles((dir, name) -> name.startsWith(job));
            if (files != null && files.length > 0) {
                byte[] data = Files.readAllBytes(files[0].toPath());
                // Only a file that ends in "%%EOF" is loaded, so a file still being written is
                // polled again.
                if (new String(data, StandardCharsets.ISO_8859_1).trim().endsWith("%%EOF")) {
                    return PDDocument.load(data);
                }
            }
        }
        throw new AssertionError("no output of " + job + " in " + OUT);
    }

    @Test
    public void printerList() throws Exception {
        JsonNode list = get("printerlist?").get("result");
        List<String> others = new ArrayList<>();
        list.forEach(name -> others.add(name.asText()));
        // The list must start with "PDF"; the remaining names must be in case-insensitive order.
        assertEquals("PDF", others.remove(0));
        assertTrue(others.size() >= 1);
        List<String> sorted = new ArrayList<>(others);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, others);
    }

    @Test
    public void defaultPrinter() throws Exception {
        assertEquals("PDF", get("defaultprinter?").get("result").asText());
    }

    @Test(timeout = 60000)
    public void printingSetup() throws Exception {
        String home = System.getProperty("user.home");
        // user.home is pointed at the temporary folder so the stored setup lands there; it is
        // restored in finally.
        System.setProperty("user.home", this.tmp.getRoot().getPath());
        try {
            // The request runs in its own thread because it answers only after the dialog is
            // closed.
            FutureTask<JsonNode> request = new FutureTask<>(() -> get("printingsetup?"));
            new Thread(request).start();
            List<Window> dialogs = new ArrayList<>();
            // Polls every 100 ms until a PrinterDialog is showing; the test timeout ends the wait
            // otherwise.
            while (dialogs.isEmpty()) {
                Thread.sleep(100);
                for (Window w : Window.getWindows()) {
                    if (w instanceof PrinterDialog && w.isShowing()) {
                        dialogs.add(w);
                    }
                }
            }
            PrinterDialog dialog = (PrinterDialog) dialogs.get(0);
            List<JComboBox<?>> boxes = new ArrayList<>();
            String[] chosen = new String[2];
            // The Swing components are changed on the event thread, and invokeAndWait returns only
            // after the default button has been clicked.
            EventQueue.invokeAndWait(() -> {
                comboBoxes(dialog.getContentPane(), boxes);
                // The first combo box found is taken as the printer list and set to its last
                // entry; the second is taken as the paper format.
                boxes.get(0).setSelectedIndex(boxes.get(0).getItemCount() - 1);
                boxes.get(1).setSelectedItem("A5");
                chosen[0] = (String) boxes.get(0).getSelectedItem();
                chosen[1] = (String) boxes.get(1).getSelectedItem();
                dialog.getRootPane().getDefaultButton().doClick();
            });
            assertEquals(200, request.get().get("code").asInt());
            Properties stored = new Properties();
            stored.loadFromXML(new FileInputStream(new File(this.tmp.getRoot(), ".printingApplet.properties")));
            assertEquals(chosen[0], stored.getProperty("printerName"));
            assertEquals("A5", chosen[1]);
            assertEquals("A5", stored.getProperty("paperFormat"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /**
     * Depth-first in the container's component order, which fixes which box comes first.
     */
    private static void comboBoxes(Container container, List<JComboBox<?>> found) {
        for (Component c : container.getComponents()) {
            if (c instanceof JComboBox) {
                found.add((JComboBox<?>) c);
            } else if (c instanceof Container) {
                comboBoxes((Container) c, found);
            }
        }
    }

    @Test
    public void printPdf() throws Exception {
        String job = "pdf" + System.currentTimeMillis();
        // "SID%3D" decodes to "SID=", so the document server must receive the cookie "SID="
        // followed by the job name.
        assertEquals(200, get("printpdf?copies=2&cookieString=SID%3D" + job + "&jobname=" + job
                + "&url=" + docsUrl + "/two.pdf").get("code").asInt());
        assertEquals("SID=" + job, cookie);
        try (PDDocument doc = output(job)) {
            assertEquals(2, doc.getNumberOfPages());
        }
        // An unknown printer name must give code 500.
        assertEquals(500, get("printpdf?printername=NoSuchQueue&url=" + docsUrl + "/two.pdf").get("code").asInt());
    }

    @Test
    public void printHtml() throws Exception {
        // Both plain modes must print more than one page and keep the pre text.
        for (String plain : new String[]{"true", "false"}) {
            String job = "html" + plain + System.currentTimeMillis();
            assertEquals(200, get("printHtml?plain=" + plain + "&jobname=" + job + "&url=" + docsUrl
                    + "/page.html").get("code").asInt());
            try (PDDocument doc = output(job)) {
                assertTrue(doc.getNumberOfPages() > 1);
                // Spaces and tabs are removed so only the text and its line break are compared,
                // whatever spacing the extraction adds.
                assertTrue(new PDFTextStripper().getText(doc).replaceAll("[ \\t]", "").contains("Quokka\nzebratext"));
            }
        }
    }

    @Test
    public void printerUtilsMainListsA5Printers() {
        List<String> messages = TestSupport.logOf(() -> PrinterUtils.main(new String[0]));
        // The log must name the PDF queue as a numbered service and list iso-a5 among its media
        // attributes.
        assertTrue(messages.stream().anyMatch(m -> m.matches("Service\\[\\d+\\]: PDF")));
        assertTrue(messages.stream().anyMatch(m -> m.contains("Media-Attr") && m.contains("iso-a5")));
    }
}
