package com.talveto.notification.control;

import java.io.IOException;

public class NotificationController {
    // SKELETON: replace with the real implementation
    public String getLatestVersion() throws IOException { throw new IOException("skeleton"); }
    public String getRequiredVersion() throws IOException { throw new IOException("skeleton"); }
    public boolean versionCompare(String version) { return false; }
    public String getGerURIString() { return null; }
    public String getEngURIString() { return null; }
    public void openURL(String url) { }
}
