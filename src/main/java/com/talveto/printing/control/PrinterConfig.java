package com.talveto.printing.control;

/**
 * The stored printer setting: printer name and paper format.
 */
public class PrinterConfig {

    private String printerName;
    private String paperFormat;

    /**
     * Values are kept as given; nothing is checked for null.
     */
    public PrinterConfig(String printerName, String paperFormat) {
        this.printerName = printerName;
        this.paperFormat = paperFormat;
    }

    /**
     * Name of the printer.
     *
     * @return the printer name
     */
    public String getPrinterName() {
        return this.printerName;
    }

    /**
     * Name of the printer.
     *
     * @param printerName the printer name
     */
    public void setPrinterName(String printerName) {
        this.printerName = printerName;
    }

    /**
     * Paper format, a name of MediaSizeEnum.
     *
     * @return the paper format
     */
    public String getPaperFormat() {
        // The paper format is set only by the constructor; there is no setter.
        return this.paperFormat;
    }
}
