package com.talveto;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Test run listener that, like stubs/MacHost.java for the program, loads hostid.Platform with
 * os.name set to macOS before any test runs, so the host serial comes from the stand-in
 * system_profiler in stubs/ (first on the tests' PATH).
 */
public class MacHostListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        String osName = System.getProperty("os.name");
        // Class.forName initialises the class, so its static setup sees the macOS name.
        // Initialisation runs only once per class loader.
        System.setProperty("os.name", "Mac OS X");
        try {
            Class.forName("com.talveto.hostid.Platform");
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
