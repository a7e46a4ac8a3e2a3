package com.talveto.webserver.entity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

/**
 * Base of the system and user configuration: a properties file read and written as UTF-8.
 */
public abstract class Configuration {

    /**
     * Loads the file into the given properties.
     *
     * @param file the configuration file
     * @param properties the properties to fill
     * @throws IOException if the file cannot be read
     */
    protected void readFromFile(File file, Properties properties) throws IOException {
        // A UTF-8 reader, because Properties.load(InputStream) would read ISO-8859-1. Loading adds
        // to the given properties and overwrites equal keys.
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            properties.load(reader);
        }
    }

    /**
     * saves configuration to property file
     *
     * @throws FileNotFoundException
     * @throws IOException
     */
    public abstract void save() throws FileNotFoundException, IOException;
}
