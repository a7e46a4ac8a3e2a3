/*
 * Builds one process-wide context that loads the system configuration named by the "bssl.config"
 * system property and a user configuration, then attaches a file handler to the shared logger. The
 * first call to getInstance picks a branch from os.name. On Windows it checks whether the per-user
 * config file under APPDATA exists. If it does not, it copies a template from the system
 * configuration's bin directory, loads the copy, stores a log path under APPDATA and saves it. On
 * other systems it uses relative ./etc and ./log paths and rewrites the log path on every start.
 * IOExceptions during setup are logged to the same logger rather than thrown.
 */
package com.talveto.webserver.entity;

import com.talveto.webserver.control.ConfigurationFactory;
import com.talveto.webserver.control.FileManager;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Process-wide singleton holding the system and user configuration and the shared
 * "com.talveto.bssl" logger; built once by getInstance().
 */
public class ApplicationContext {

    /**
     * Both init and initMac read this property and throw IllegalStateException when it is unset,
     * so getInstance fails before any configuration is loaded.
     */
    private static final String CFG_SYSTEM_PROPERTY = "bssl.config";
    /**
     * Built from the APPDATA environment variable with backslash separators, so it is used only by
     * the Windows branch.
     */
    private static final String appData = System.getenv("APPDATA") + "\\Brodos\\bssl";
    /**
     * The presence of this file decides whether the Windows branch treats the run as a first
     * start.
     */
    private static final String destination = appData + "\\bssluser.cfg";
    /**
     * Assigned only inside the synchronized getInstance.
     */
    private static ApplicationContext instance = null;
    private SystemConfiguration sconfig;
    private UserConfiguration uconfig;
    private ConfigurationFactory confac = new ConfigurationFactory();
    /**
     * Static and shared by every caller of getLogger; its file handler is added during
     * construction.
     */
    private static final Logger log = Logger.getLogger("com.talveto.bssl");
    private FileHandler fh;
    /**
     * Set by checkInitialStart before init reads it; true means the per-user file was absent when
     * construction began.
     */
    private boolean isInitialStart;

    /**
     * Stays false unless os.name equals "Windows XP" exactly, including case.
     */
    private boolean isWinXP;

    private static final File userConfigFile = new File(destination);

    /**
     * private constructor
     */
    private ApplicationContext() {

        String osName = System.getProperty("os.name");

        // An exact match, so other Windows names only take the general Windows branch below.
        if (osName.equals("Windows XP")) {

            this.isWinXP = true;
        }

        // Case-insensitive: "Windows 10" contains "win" and goes to the Windows branch, while
        // "Linux" goes to initMac.
        if (osName.toLowerCase().indexOf("win") == -1) {

            initMac();
        } else {

            // checkInitialStart must run before init, because init copies the template and would
            // otherwise see the file it just created.
            checkInitialStart();
            writeWinXPConfig();
            init();
        }
    }

    /**
     * Initial start routine
     *
     * @param isInitial
     */
    private void initialStartSequence(boolean isInitial) {
        // A copy failure is logged and construction continues, so init then loads whatever is at
        // destination.
        if (isInitial) {
            try {
                File dir = new File(appData);
                dir.mkdirs();

                // Needs sconfig to be set already, which is why init loads the system
                // configuration before calling this method.
                File source = new File(this.sconfig.getBinDirectory() + "\\etc\\bssluser.cfg");
                File dest = new File(destination);
                Files.copy(source, dest);

            } catch (Exception ex) {
                log.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }

    /**
     *
     * Set the default log-file location
     *
     * @param isInitial
     * @param path
     * @throws IOException
     */
    private void setLoggingPath(boolean isInitial, String path) throws IOException {

        // On later starts the stored log path is kept as it is; on a first start it is overwritten
        // and the whole user configuration is saved.
        if (isInitial) {
            this.uconfig.setLoggingPath(path);
            this.uconfig.save();
        }
    }

    /**
     * Returns the singleton instance, creating it on first use.
     *
     * @return the application context
     */
    public static synchronized ApplicationContext getInstance() {
        // If the constructor throws, instance stays null, so the next call tries again.
        if (instance == null) {
            instance = new ApplicationContext();
        }
        return instance;
    }

    private void initMac() {
        String systemConfig = System.getProperty(CFG_SYSTEM_PROPERTY);

        if (systemConfig == null) {
            throw new IllegalStateException("System Configuration not found");
        }

        try {
            this.sconfig = this.confac.createSystemConfiguration(systemConfig);

            // Relative paths, resolved against the process working directory.
            String logPath = "./log/bssl.log";

            this.uconfig = this.confac.createUserConfiguration("./etc/bssluser.cfg");

            System.out.println(logPath);

            // Passing true sets and saves the log path on every start on this branch, not only the
            // first.
            this.setLoggingPath(true, logPath);

            // Reads the path back from the user configuration, so it is the value just saved.
            this.fh = new FileHandler(this.uconfig.getLoggingPath());
            log.addHandler(this.fh);
            SimpleFormatter formatter = new SimpleFormatter();
            this.fh.setFormatter(formatter);

        } catch (IOException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    /**
     * init Configuration, Logging & Handling the first installation
     */
    private void init() {
        String systemConfig = System.getProperty(CFG_SYSTEM_PROPERTY);
        if (systemConfig == null) {
            throw new IllegalStateException("System Configuration not found");
        }

        try {

            this.sconfig = this.confac.createSystemConfiguration(systemConfig);

            // isInitial returns the same field, so the value from checkInitialStart is kept.
            this.isInitialStart = this.isInitial();

            this.initialStartSequence(this.isInitialStart);

            // Loaded after the copy, so on a first start it reads the freshly copied template.
            this.uconfig = this.confac.createUserConfiguration(destination);

            // On a first start the log goes to BSSL.log inside appData; later starts use the saved
            // value.
            this.setLoggingPath(this.isInitialStart, appData + "\\BSSL.log");

            this.fh = new FileHandler(this.uconfig.getLoggingPath());

            if (this.fh == null) {
                this.fh = new FileHandler("C:/BSSL.log");
            }

            log.addHandler(this.fh);
            SimpleFormatter formatter = new SimpleFormatter();
            this.fh.setFormatter(formatter);

        } catch (SecurityException | IOException ex) {
            log.log(Level.SEVERE, ex.getMessage(), ex);
        }

    }

    /**
     * Writes the Windows XP configuration when running on Windows XP.
     */
    private void writeWinXPConfig() {
        if (this.isWinXP) {
            try {
                FileManager.writeConfigXP();
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks if a config has already been made. isInitialStart = true: This is
     * the first startup. isInitialStart = false: Config has already been made.
     */
    private void checkInitialStart() {

        // Only existence is checked; an existing but unreadable file still counts as a prior
        // start.
        if (userConfigFile.exists()) {
            this.isInitialStart = false;

        } else {
            this.isInitialStart = true;
        }
    }

    /**
     * checks if isInitialStart is true / false.
     *
     * @return true/false
     */
    public boolean isInitial() {
        return this.isInitialStart;
    }

    /**
     * Returns the system configuration
     *
     * @return sconfig
     */
    public SystemConfiguration getSystemConfiguration() {
        return this.sconfig;
    }

    /**
     * Returns the user configuration
     *
     * @return uconfig
     */
    public UserConfiguration getUserConfiguration() {
        return this.uconfig;
    }

    /**
     * Returns the Logger log
     *
     * @return log
     */
    public Logger getLogger() {
        return log;
    }

}
