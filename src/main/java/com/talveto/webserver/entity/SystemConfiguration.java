/*
 * Holds system settings read from a file through the inherited readFromFile and exposes them
 * through fixed property keys. The table is a static Properties, so every instance reads into and
 * saves the same shared table. Each getter returns null when its key is absent. save writes the
 * table back to the file given to this instance's constructor.
 */
package com.talveto.webserver.entity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * Represents the system configuration
 */
public class SystemConfiguration extends Configuration {

	/**
	 * Keys looked up in the loaded file; each getter reads exactly one of these.
	 */
	private static final String DOCSERV_PROPERTY_NAME = "com.talveto.bssl.docserverUrl";
	private static final String CERTUTIL_PATH = "com.talveto.bssl.certUtilPath";
	private static final String BINDIR = "com.talveto.bssl.bindir";
	private static final String SERVICE_URL = "com.talveto.bssl.serviceurl";
	private static final String STARTUP = "com.talveto.bssl.startup";

	private File systemConf;
	/**
	 * Static: a second instance loads into this same table, and getters on any instance see the
	 * combined content.
	 */
	private static Properties propertiesSystem = new Properties();

	public SystemConfiguration(File systemConf) throws IOException {
		this.systemConf = systemConf;
		super.readFromFile(systemConf, propertiesSystem);
	}

	public String getUrl() {
		return SystemConfiguration.propertiesSystem.getProperty(SystemConfiguration.DOCSERV_PROPERTY_NAME);
	}

	public String getCertUtilPath() {
		return SystemConfiguration.propertiesSystem.getProperty(SystemConfiguration.CERTUTIL_PATH);
	}

	/**
	 * ApplicationContext appends a template path to this value, so it must be set before a first
	 * Windows start.
	 */
	public String getBinDirectory() {
		return SystemConfiguration.propertiesSystem.getProperty(SystemConfiguration.BINDIR);
	}

	public String getVersionServiceUrl() {
		return SystemConfiguration.propertiesSystem.getProperty(SystemConfiguration.SERVICE_URL);
	}

	public String getStartUpPath() {
		return SystemConfiguration.propertiesSystem.getProperty(SystemConfiguration.STARTUP);
	}

	/**
	 * saves configuration to property file
	 *
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	@Override
	public void save() throws FileNotFoundException, IOException {
		// Written as UTF-8; the writer is closed, success or error.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(this.systemConf), "UTF-8")) {
			// Properties.store writes this text as a comment header, followed by a timestamp
			// comment and the escaped entries.
			SystemConfiguration.propertiesSystem.store(writer, "Talveto System Support Library System Configuration File");
		}
	}

}
