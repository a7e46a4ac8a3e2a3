package com.talveto.notification.control;

import com.talveto.webserver.entity.ApplicationContext;

import java.awt.Desktop;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Asks the version service for the latest and the required version, compares them with the
 * running version and opens the help pages.
 */
public class NotificationController {

    /**
     * Filled in by Maven with the version of the pom.
     */
    private static final String VERSION_RESOURCE = "/resources/version.properties";
    private static final String GERMAN_HELP_PAGE = "de/index.html";
    private static final String ENGLISH_HELP_PAGE = "en/index.html";
    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    /**
     * Returns the latest version the version service names.
     *
     * @return the latest version
     * @throws IOException if the version service cannot be read
     */
    public String getLatestVersion() throws IOException {
        // Each call fetches the version service anew, so asking for both versions makes two
        // requests.
        return this.readVersionService("latestVersion");
    }

    /**
     * Returns the version the version service names as the lowest one still supported.
     *
     * @return the required version
     * @throws IOException if the version service cannot be read
     */
    public String getRequiredVersion() throws IOException {
        return this.readVersionService("requiredVersion");
    }

    /**
     * Returns the version of the running program.
     *
     * @return the running version
     */
    public String getRunningVersion() {
        Properties properties = new Properties();
        try (InputStream stream = NotificationController.class.getResourceAsStream(VERSION_RESOURCE)) {
            properties.load(stream);
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // Null if the resource holds no "version" entry.
        return properties.getProperty("version");
    }

    /**
     * Compares a version of dot-separated numbers with the running version; missing parts count
     * as 0, so "1.0" equals "1.0.0".
     *
     * @param version the version to compare
     * @return true if the version is higher than the running version
     */
    public boolean versionCompare(String version) {
        // The dot is escaped because split takes a regular expression; a bare "." would match
        // every character and leave no parts.
        String[] parts = version.split("\\.");
        String[] runningParts = this.getRunningVersion().split("\\.");
        for (int i = 0; i < Math.max(parts.length, runningParts.length); i++) {
            // Parts compare as numbers, so "1.10" is higher than "1.9". A missing part is 0: "1.2"
            // against a running "1.2.1" compares 0 with 1 and gives false. A part that is not a
            // number throws NumberFormatException.
            int part = i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
            int runningPart = i < runningParts.length ? Integer.parseInt(runningParts[i].trim()) : 0;
            if (part != runningPart) {
                return part > runningPart;
            }
        }
        // All parts equal: an equal version is not higher.
        return false;
    }

    /**
     * Returns the address of the German help page.
     *
     * @return the German help page under the configured address
     */
    public String getGerURIString() {
        // Plain concatenation, so the configured address needs a trailing slash for the page to
        // lie below it.
        return ApplicationContext.getInstance().getSystemConfiguration().getUrl() + GERMAN_HELP_PAGE;
    }

    /**
     * Returns the address of the English help page.
     *
     * @return the English help page under the configured address
     */
    public String getEngURIString() {
        return ApplicationContext.getInstance().getSystemConfiguration().getUrl() + ENGLISH_HELP_PAGE;
    }

    /**
     * Opens the address in the default browser; failures are logged.
     *
     * @param url the address to open
     */
    public void openURL(String url) {
        try {
            // getDesktop throws UnsupportedOperationException where no desktop is available; it is
            // caught and logged like the others.
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException | UnsupportedOperationException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * Reads one version from the JSON object the version service answers.
     */
    private String readVersionService(String key) throws IOException {
        URL url = new URL(ApplicationContext.getInstance().getSystemConfiguration().getVersionServiceUrl());
        // The answer is decoded as UTF-8 regardless of what the server declares.
        try (Reader reader = new InputStreamReader(url.openStream(), "UTF-8")) {
            JSONObject answer = (JSONObject) new JSONParser().parse(reader);
            Object version = answer.get(key);
            if (version == null) {
                // A missing key is reported as an IOException, so callers handle a bad answer the
                // same way as a failed read.
                throw new IOException("The version service names no " + key);
            }
            // toString also accepts numeric values, e.g. 2 becomes "2".
            return version.toString();
        } catch (ParseException ex) {
            throw new IOException(ex);
        }
    }
}
