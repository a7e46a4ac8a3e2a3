/*
 * Stand-in for a macOS host: starts the tray program on another system as if on macOS, so the
 * host id is read through system_profiler (the stand-in in stubs/, which must come first on PATH).
 * os.name reads "Mac OS X" only while hostid.Platform loads; the rest of the JVM keeps its own
 * fonts and sockets. Run by java's single-file launch with the program's class path:
 *   java --add-exports java.desktop/sun.awt=ALL-UNNAMED -Dbssl.config=etc/bssl.cfg \
 *       -cp target/bssl.jar stubs/MacHost.java
 */
public class MacHost {

    public static void main(String[] args) throws Exception {
        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            Class.forName("com.talveto.hostid.Platform");
        } finally {
            System.setProperty("os.name", osName);
        }
        com.talveto.webserver.boundary.TalvetoSystemTray.main(args);
    }
}
