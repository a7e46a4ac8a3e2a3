/*
 * Lists the print services through PrinterUtils and reports their count as the "printing" module;
 * any exception marks the module as failed and uses the exception's message as its result.
 */
package com.talveto.selftest;

import com.talveto.printing.control.PrinterUtils;
import com.talveto.webserver.entity.SelftestModule;

import java.util.List;

import javax.print.PrintService;

public class PrinterSelftest implements Selftest {
    public SelftestModule test() {
        SelftestModule printerModule = new SelftestModule("printing");
        try {
            PrinterUtils printerUtils = new PrinterUtils();
            List<PrintService> printerServices = printerUtils.getPrintServices();
            printerModule.setSuccess(true);
            printerModule.setResult("Found " + printerServices.size()+ " printers");
        } catch (Exception e) {
            printerModule.setSuccess(false);
            // The result is null if the exception has no message.
            printerModule.setResult(e.getMessage());
            System.out.println("Error getting printers: " +e.getMessage());
        }

        return printerModule;
    }
}
