package com.talveto.webserver;

/**
 * Helper Utility to parse config values
 */
public class ConfigHelper {
    /**
     * checks if the local printer are compatible
     * @return true if the environment variable PRINTER_COMPATIBILITY is set to true
     */
    public static Boolean printerCompatibility() {
        // Unset variable yields null, which parses to false.
        String printer_compatibility = System.getenv("PRINTER_COMPATIBILITY");
        Boolean result;
        try {
            // parseBoolean never throws and is true only for "true" ignoring case, so the catch is
            // not reached in practice.
            result =  Boolean.parseBoolean(printer_compatibility);
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
