package com.talveto.webserver.control;

import java.io.IOException;

public class FileManager {
    // SKELETON: replace with the real implementation
    public static void writeConfigXP() throws IOException { throw new UnsupportedOperationException(); }
}
