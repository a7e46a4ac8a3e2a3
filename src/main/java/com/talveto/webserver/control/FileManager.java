package com.talveto.webserver.control;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Writes configuration files before the application context is built.
 */
public class FileManager {

    private static final String CFG_SYSTEM_PROPERTY = "bssl.config";
    private static final String CERTUTIL_PATH = "com.talveto.bssl.certUtilPath";
    private static final String BINDIR = "com.talveto.bssl.bindir";

    /**
     * Writes the Windows XP setting into the system configuration file named by the system
     * property "bssl.config": Windows XP brings no certutil, so the certutil path is set to the
     * certutil.exe in the "bin" folder under the installation folder. The file is read and written
     * here as UTF-8, since the application context, which loads it, is not built yet.
     *
     * @throws IOException if the file cannot be read or written
     */
    public static void writeConfigXP() throws IOException {
        // If "bssl.config" is unset, getProperty returns null and the File constructor throws a
        // NullPointerException.
        File systemConf = new File(System.getProperty(CFG_SYSTEM_PROPERTY));
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(systemConf), "UTF-8")) {
            properties.load(reader);
        }
        // For example, bindir C:\app gives C:\app\bin\certutil.exe. Without a bindir key the
        // parent is null and the path becomes the relative bin\certutil.exe.
        File certUtil = new File(new File(properties.getProperty(BINDIR), "bin"), "certutil.exe");
        properties.setProperty(CERTUTIL_PATH, certUtil.getPath());
        // The file is rewritten in full: store writes a date line after the comment, keys come in
        // hash order, and earlier comments are lost.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(systemConf), "UTF-8")) {
            properties.store(writer, "Talveto System Support Library System Configuration File");
        }
    }
}
