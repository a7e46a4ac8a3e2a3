package com.talveto.webserver.control;

import com.talveto.webserver.entity.ApplicationContext;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Hands out the resource bundle of the texts in the language of the user configuration.
 */
public class BundleManager {

    private static final String BUNDLE_NAME = "resources/bssl";
    /**
     * Created lazily; getInstance is synchronized so only one instance is made.
     */
    private static BundleManager instance = null;

    private BundleManager() {
    }

    /**
     * Returns the singleton instance, creating it on first use.
     *
     * @return the bundle manager
     */
    public static synchronized BundleManager getInstance() {
        if (instance == null) {
            instance = new BundleManager();
        }
        return instance;
    }

    /**
     * Returns the bundle for the configured language: "DEU" German, "ENG" English, any other the
     * default locale.
     *
     * @return the resource bundle
     */
    public ResourceBundle getBundle() {
        // Read from the user configuration on every call, so a changed language applies to the
        // next bundle fetched.
        String german = Locale.GERMANY.getISO3Language().toUpperCase();
        String english = Locale.US.getISO3Language().toUpperCase();
        String configLang = ApplicationContext.getInstance().getUserConfiguration().getLanguage();
        if (german.equals(configLang)) {
            return ResourceBundle.getBundle(BUNDLE_NAME, Locale.GERMANY);
        } else if (english.equals(configLang)) {
            return ResourceBundle.getBundle(BUNDLE_NAME, Locale.US);
        }
        // An unknown or null language falls back to the default locale, and ResourceBundle in turn
        // falls back to the base bundle.
        return ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
    }
}
