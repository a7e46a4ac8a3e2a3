package com.talveto.hostid;

/**
 * The operating system the program runs on, read once from "os.name" when the class loads.
 */
public final class Platform {

    /**
     * macOS
     */
    public static final int MAC = 0;
    /**
     * Linux and every other system
     */
    public static final int OTHER = 1;
    /**
     * Windows
     */
    public static final int WINDOWS = 2;

    /**
     * Set once in the static block and constant for the life of the process.
     */
    private static final int osType;

    static {
        String osName = System.getProperty("os.name").toLowerCase();
        // Prefix match on the lowercased name, so "Mac OS X" and "Windows 11" both match.
        if (osName.startsWith("mac")) {
            osType = MAC;
        } else if (osName.startsWith("windows")) {
            osType = WINDOWS;
        } else {
            osType = OTHER;
        }
    }

    /**
     * No instances; everything is static.
     */
    private Platform() {
    }

    /**
     * Returns the type of the operating system.
     *
     * @return 0 for macOS, 2 for Windows, 1 otherwise
     */
    public static int getOSType() {
        return osType;
    }

    /**
     * Tells whether the program runs on macOS.
     *
     * @return true on macOS
     */
    public static boolean isMac() {
        return osType == MAC;
    }
}
