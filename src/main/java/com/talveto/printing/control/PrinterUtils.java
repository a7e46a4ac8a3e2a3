/*
 * Lists the host's printers through the Java Print Service lookup and picks one by exact name,
 * with a fallback to the default printer. The list covers only printers that accept JPEG byte
 * arrays and can be narrowed by a regular expression matched against each printer's supported
 * media names. Before each listing, the cached lookup state is dropped so that printers added or
 * removed since the last call appear. The chosen printer name and paper format are kept in an XML
 * properties file in the user's home directory: getPrinterConfig loads that file into the shared
 * props field, and store writes the field back. Static helpers find a Media value by name, build a
 * timestamped job name and log a service's capabilities.
 */
package com.talveto.printing.control;

import com.talveto.webserver.entity.ApplicationContext;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.standard.Media;
import javax.swing.UIManager;

import sun.awt.AppContext;

public class PrinterUtils {

    /**
     * Keys under which getPrinterConfig and store read and write the paper format and the printer
     * name.
     */
    public static final String PROP_PAPERSIZE = "paperFormat";
    public static final String PROP_PRINTERNAME = "printerName";
    public static final Logger logger = ApplicationContext.
            getInstance().getLogger();

    /**
     * Gives a 14-digit stamp (day, month, four-digit year, hour, minute, second) with no
     * separators. DateTimeFormatter is immutable, so one shared instance can be used from any
     * thread.
     */
    private static final DateTimeFormatter dtf = DateTimeFormatter.ofPattern(
            "ddMMyyyyHHmmss");
    /**
     * Set in the constructor from the user.home system property. Every load and store of the
     * configuration uses this single file.
     */
    private String propfile;
    /**
     * Shared by getPrinterConfig and store. Values loaded earlier stay here, so a later store
     * writes them back along with the two keys it updates.
     */
    Properties props = new Properties();

    /**
     * All those printing things for the given host environment without
     * interaction with other packages.
     *
     */
    public PrinterUtils() {
        // Properties
        propfile = System.getProperty("user.home") + "/.printingApplet.properties";
    }

    public static void setSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // Any failure is only logged, and the current look and feel stays in place.
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Returns the default print service for the application.
     *
     * @return
     */
    public PrintService getDefaultPrintService() {
        // Returns null when the host has no default printer, and getPrintService(null) passes that
        // null on.
        return PrintServiceLookup.lookupDefaultPrintService();
    }

    /**
     * Returns the PrintService for the specified printer
     */
    public PrintService getPrintService(String printServiceName) {
        // A null name means "no choice made" and gives the default printer.
        if (printServiceName == null) {
            return getDefaultPrintService();
        }

        // The name must match exactly, including case. When nothing matches, the method returns
        // null rather than the default printer, so callers have to check for it.
        List<PrintService> ps = getPrintServices();
        for (PrintService printService : ps) {
            if (printService.getName().equals(printServiceName)) {
                return printService;
            }
        }

        return null;
    }

    /**
     * The javax.print lookup keeps discovered services in per-AppContext state keyed by its nested
     * Services class. Removing that entry makes the next lookupPrintServices call run discovery
     * again instead of reusing the cached result. The loop stops at the first hit because the
     * class name is unique.
     */
    private void refreshSystemPrinterList() {
        // Reset PrintServiceLookup internals to guarantee a new discovery
        Class[] classes = PrintServiceLookup.class.getDeclaredClasses();
        for (int i = 0; i < classes.length; i++) {
            if ("javax.print.PrintServiceLookup$Services".equals(classes[i].getName())) {
                AppContext.getAppContext().remove(classes[i]);
                break;
            }
        }

    }

    /**
     * Returns all PrintServices for the host environment.
     *
     * @return List of print services
     */
    public List<PrintService> getPrintServices() {
        // Only services able to take a JPEG byte array are returned. The null attribute set adds
        // no further filter.
        DocFlavor flavor = DocFlavor.BYTE_ARRAY.JPEG;
        PrintService[] printServices;
        // Runs before every lookup, so every call pays for a full printer discovery.
        refreshSystemPrinterList();

        printServices = PrintServiceLookup.
                lookupPrintServices(flavor, null);
        // Arrays.asList returns a fixed-size view: elements can be read or replaced but not added
        // or removed.
        return Arrays.asList(printServices);
    }

    /**
     * Returns all PrintServices for the host environment for the specified
     * media size.
     *
     * @param mediaSizeName String as media size
     * @return List of print services
     */
    public List<PrintService> getPrintServices(String mediaSizeName) {
        List<PrintService> ps = getPrintServices();
        List<PrintService> serviceList = null;
        // The name is compiled as a regular expression and matched with find(), so it can match
        // anywhere in a media name. For example, "72 x|72mm" matches any media name containing "72
        // x" or "72mm". An invalid pattern throws PatternSyntaxException before any service is
        // checked.
        Pattern pattern = Pattern.compile(mediaSizeName);
        logger.info("Filter: " + mediaSizeName);

        if (0 < ps.size()) {
            serviceList = new ArrayList<>();
            for (PrintService printService : ps) {
                Media[] med = (Media[]) printService
                        .getSupportedAttributeValues(Media.class, null, null);
                // A service that reports no media (null) is skipped. The break after the first
                // matching media means each service is added at most once.
                for (int j = 0; med != null && j < med.length; j++) {
                    Media media = med[j];
                    String mediaName = media.toString();
                    logger.info("Media name: " + mediaName);

                    Matcher matcher = pattern.matcher(mediaName);
                    if (matcher.find()) {
                        serviceList.add(printService);
                        break;
                    }
                }
            }
            logger.info("Found " + serviceList.size() + " matching print services (" + mediaSizeName + ")");
            return serviceList;
        }

        // When no services exist, a fresh empty list is returned, so the result is never null.
        return new ArrayList<>();
    }

    /**
     * Returns the Printer configuration
     *
     * @return PrinterConfig as printer setting
     */
    public PrinterConfig getPrinterConfig() {
        try {
            // Each call reloads the file into the shared props. Keys present in the file overwrite
            // the held values; keys missing from the file keep what earlier loads or stores left.
            props.loadFromXML(new FileInputStream(propfile));
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // A missing or unreadable file, or malformed XML, gives a config whose name and format
            // are the literal "<null>". No service has that name, so lookups by it find nothing.
            return new PrinterConfig("<null>", "<null>");
        }

        // A key missing from a readable file becomes an empty string, not null.
        String name = props.getProperty(PROP_PRINTERNAME, "");
        String paperFormat = props.getProperty(PROP_PAPERSIZE, "");

        return new PrinterConfig(name, paperFormat);
    }

    /**
     * Stores the Printer configuration
     *
     * @param pc PrinterConfig values to store.
     * @return True when the configuration was written.
     */
    public synchronized boolean store(PrinterConfig pc) {
        // The values go into props before the write. If the write fails, the in-memory values are
        // still updated and false is returned. Properties rejects null values with a
        // NullPointerException, which this catch does not cover.
        try {
            props.put(PROP_PAPERSIZE, pc.getPaperFormat());
            props.put(PROP_PRINTERNAME, pc.getPrinterName());

            // The whole file is replaced with everything currently in props, and
            // try-with-resources closes the stream even when the write fails.
            try (FileOutputStream out = new FileOutputStream(propfile)) {
                props.storeToXML(out, "File created by Sample Printing Applet.");
            }
            return true;
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Looks for the according media size name for the given printer
     *
     * @param printerName String printer name
     * @param xmm int value for width
     * @param ymm int value for height
     * @return The printer specific media size constant name
     */
    String findMediaSizeBySize(String printerName, int xmm, int ymm) {
        PrintService service = getPrintService(printerName);
        return null;
    }

    static String getDefaultPrintJobName() {
        String dateString = dtf.format(LocalDateTime.now());
        // Two jobs started within the same second get the same name.
        return "sample-printout-" + dateString;
    }

    /**
     * Compares each media's toString ignoring case, so "ISO-A4" finds a media reported as
     * "iso-a4", and the first match in the service's order wins. The method never returns null:
     * when the service reports no media or none matches, it throws UnsupportedMediaException.
     */
    static Media getMedia(PrintService ps, String media) throws UnsupportedMediaException {
        Media[] med = (Media[]) ps.getSupportedAttributeValues(Media.class, null, null);

        if (med != null && 0 < med.length) {
            for (int i = 0; i < med.length; i++) {
                Media mediaSize = med[i];
                if (mediaSize.toString().equalsIgnoreCase(media)) {
                    return mediaSize;
                }
            }
        }

        throw new UnsupportedMediaException("Media with name '" + media + "'\n"
                + "not supported by print service" + ps.getName());
    }

    /**
     * Logs every supported Media with its integer value and category, then every current service
     * attribute, then the supported doc flavors.
     */
    static void printPrintServiceAttributesAndDocFlavors(PrintService prserv) {
         Attribute[] prattr = prserv.getAttributes().toArray();
         DocFlavor[] prdfl = prserv.getSupportedDocFlavors();
         Media[] med = (Media[]) prserv.getSupportedAttributeValues(Media.class, null, null);
         String lastMimeType, mimeType, mediaType;
         int i;

         lastMimeType = null;
         logger.info("printPrintServiceAttributesAndDocFlavors of " + prserv.getName());
         if (null != med && 0 < med.length) {
             for (i = 0; i < med.length; i++) {
                 Media mediaSize = med[i];
                 logger.info("      Media-Attr[" + i + "]: "
                         + mediaSize + " (" + mediaSize.getValue()
                         + ") cat=" + mediaSize.getCategory().getName());
             }
         }
         if (null != prattr && 0 < prattr.length) {
             for (i = 0; i < prattr.length; i++) {
                 logger.info("      PrintService-Attribute["
                         + i + "]: "
                         + prattr[i].getName()
                         + " = "
                         + prattr[i]);
             }
         }
         if (null != prdfl && 0 < prdfl.length) {
             for (i = 0; i < prdfl.length; i++) {
                 mimeType = prdfl[i].getMimeType();
                 // Only adjacent flavors with the same MIME type collapse into one line, because
                 // lastMimeType remembers just the previous entry. For example, three consecutive
                 // image/jpeg flavors log once.
                 if (null != mimeType && !mimeType.equals(lastMimeType)) {
                     mediaType = prdfl[i].getMediaType();
                     logger.info("      PrintService-DocFlavor-Mime["
                              + i + "]: "
                              + mimeType + " - "
                              + mediaType);
                 }
                 lastMimeType = mimeType;
             }
         }
     }

    /**
     * Returns the configured print service.
     *
     * @return
     */
    PrintService getConfiguredPrintService() {
        // Reads the saved config, then scans freshly discovered services for an exact name match.
        // It returns null when nothing matches, including when the file could not be read and the
        // name is "<null>".
        PrinterConfig pc = getPrinterConfig();
        List<PrintService> ps = getPrintServices();

        for (PrintService printService : ps) {
            if (printService.getName().equals(pc.getPrinterName())) {
                return printService;
            }
        }

        return null;
    }

    /**
     * Sets the new print service and store the data to the config
     *
     * @param printerName The printer name to set.
     * @return True when printerName found and its configuration stored.
     */
    boolean setConfiguredPrintService(String printerName) {
        // Nothing is saved unless the name exactly matches a discovered service. The config is
        // reloaded first so the stored paper format is kept, and the result is store's success
        // flag; an unknown name gives false.
        List<PrintService> ps = getPrintServices();

        for (int i = 0; i < ps.size(); i++) {
            PrintService printService = ps.get(i);
            if (printService.getName().equals(printerName)) {
                PrinterConfig pc = getPrinterConfig();
                pc.setPrinterName(printerName);
                return store(pc);
            }
        }

        return false;
    }

    public static void main(String[] args) {
        PrinterUtils pu = new PrinterUtils();
        List<PrintService> printServices = pu.getPrintServices();

        // Logs the index, name and full details of each service offering a media whose name
        // contains iso-a5.
        List<PrintService> printServices1 = pu.getPrintServices("iso-a5");
        int i = 0;
        for (PrintService printService : printServices1) {
            logger.info("Service[" + i + "]: " + printService.getName());
            printPrintServiceAttributesAndDocFlavors(printService);
            i++;
        }

    }

}
