/*
 * Copies etc/bssl.cfg to target/xp.cfg and points bssl.config at the copy while
 * FileManager.writeConfigXP runs. It then loads the copy as UTF-8 properties and checks the
 * certUtilPath and serviceurl entries.
 */
package com.talveto.webserver.control;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import org.junit.Test;

public class FileManagerTest {

    @Test
    public void writeConfigXPPointsCertUtilToTheBinFolder() throws Exception {
        File config = new File("target/xp.cfg");
        Files.copy(new File("etc/bssl.cfg").toPath(), config.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String systemConfig = System.setProperty("bssl.config", config.getPath());
        try {
            FileManager.writeConfigXP();
        } finally {
            // Restored in finally, so later tests see the previous config path even if
            // writeConfigXP throws.
            System.setProperty("bssl.config", systemConfig);
        }
        Properties properties = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(config), "UTF-8")) {
            properties.load(reader);
        }
        assertEquals("./bin/certutil.exe", properties.getProperty("com.talveto.bssl.certUtilPath"));
        assertEquals("file:stubs/version.json", properties.getProperty("com.talveto.bssl.serviceurl"));
    }
}
