package com.talveto.webserver.control;

import com.talveto.webserver.entity.SystemConfiguration;
import com.talveto.webserver.entity.UserConfiguration;

import java.io.File;
import java.io.IOException;

/**
 * Creates the configurations from their files.
 */
public class ConfigurationFactory {

    /**
     * Reads the system configuration.
     *
     * @param path path of the system configuration file
     * @return the system configuration
     * @throws IOException if the file cannot be read
     */
    public SystemConfiguration createSystemConfiguration(String path) throws IOException {
        // A relative path resolves against the working directory of the process.
        return new SystemConfiguration(new File(path));
    }

    /**
     * Reads the user configuration.
     *
     * @param path path of the user configuration file
     * @return the user configuration
     * @throws IOException if the file cannot be read
     */
    public UserConfiguration createUserConfiguration(String path) throws IOException {
        // Each call builds a new configuration from the file; nothing is cached between calls.
        return new UserConfiguration(new File(path));
    }
}
