package com.talveto.webserver.control;

import java.util.ResourceBundle;

public class BundleManager {
    // SKELETON: replace with the real implementation
    public static BundleManager getInstance() { return new BundleManager(); }
    public ResourceBundle getBundle() { throw new UnsupportedOperationException(); }
}
