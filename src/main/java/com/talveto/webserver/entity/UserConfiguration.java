/*
 * Holds per-user settings for the log path and language in a static Properties, loaded from a file
 * by the inherited readFromFile. The setters change only the in-memory table. Nothing reaches disk
 * until save rewrites this instance's file. Because the table is static, all instances share the
 * same values.
 */
package com.talveto.webserver.entity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Properties;

/**
 * Represents the user configuration
 */
public class UserConfiguration extends Configuration {

	private static final String LOGGING_PATH = "com.talveto.bssl.loggingPath";
	private static final String LANGUAGE = "com.talveto.bssl.language";
	/**
	 * Shared by all instances, so a setter on one instance is seen by the getters of all of them.
	 */
	private static Properties propertiesUser = new Properties();
	private File userConf;

	public UserConfiguration(File userConf) throws IOException {
		this.userConf = userConf;
		super.readFromFile(userConf, UserConfiguration.propertiesUser);
	}

	public String getLoggingPath() {
		return UserConfiguration.propertiesUser.getProperty(UserConfiguration.LOGGING_PATH);
	}

	/**
	 * Not persisted by itself; ApplicationContext calls save right after setting this value.
	 */
	public void setLoggingPath(String path) {
		UserConfiguration.propertiesUser.setProperty(UserConfiguration.LOGGING_PATH, path);
	}

	public String getLanguage() {
		return UserConfiguration.propertiesUser.getProperty(UserConfiguration.LANGUAGE);
	}

	public void setLanguage(String lang) {
		UserConfiguration.propertiesUser.setProperty(UserConfiguration.LANGUAGE, lang);
	}

	/**
	 * saves configuration to property file
	 *
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	@Override
	public void save() throws FileNotFoundException, IOException {
		// Overwrites the whole file with the shared properties as UTF-8; the writer is closed,
		// success or error.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(this.userConf), "UTF-8")) {
			// Writes every entry in the shared table, including keys that were loaded but never
			// set here.
			UserConfiguration.propertiesUser.store(writer, "Talveto System Support Library User Configuration File");
		}
	}

}
