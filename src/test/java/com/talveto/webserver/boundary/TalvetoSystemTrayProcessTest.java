/*
 * Runs the tray program in a separate JVM and drives the desktop with xdotool. Once the tray
 * window is visible and port 9998 accepts connections, a second start must exit with code 0.
 * Choosing a menu entry must then end the first instance with code 0, close its window and close
 * port 9999. The finally block destroys the first process when an assertion fails.
 */
package com.talveto.webserver.boundary;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * The tray program started as the README starts it, in its own processes, driven by xdotool.
 */
public class TalvetoSystemTrayProcessTest {

    @Test
    public void secondStartExitsQuietlyAndExitStopsTheProgram() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless() && SystemTray.isSupported());
        Process first = start();
        try {
            // Polls up to 120 times at 500 ms, about 60 s; it does not fail by itself, so a window
            // that never appears makes the later steps fail.
            for (int i = 0; i < 120 && sh("xdotool search --onlyvisible --name JavaEmbeddedFrame").isEmpty(); i++) {
                Thread.sleep(500);
            }
            new Socket("127.0.0.1", 9998).close();
            Process second = start();
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, second.exitValue());
            // Right-clicks 8 pixels into the tray window to open its menu, waits a second, then
            // presses Up and Return.
            sh("xdotool mousemove --window $(xdotool search --onlyvisible --name JavaEmbeddedFrame) 8 8 click 3;"
                    + " sleep 1; xdotool key Up Return");
            assertTrue(first.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue());
            assertEquals("", sh("xdotool search --onlyvisible --name JavaEmbeddedFrame"));
            try {
                new Socket("localhost", 9999).close();
                fail("HTTP server still answers");
            } catch (IOException ex) {
                // stopped
            }
        } finally {
            first.destroy();
        }
    }

    private static Process start() throws IOException {
        // Uses the running JVM's java binary and class path; stdout and stderr are merged and
        // appended to target/tray.out.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.desktop/sun.awt=ALL-UNNAMED", "-Dbssl.config=etc/bssl.cfg",
                "-cp", System.getProperty("java.class.path"), "stubs/MacHost.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/tray.out")))
                .start();
    }

    private static String sh(String command) throws Exception {
        Process process = new ProcessBuilder("sh", "-c", command).start();
        // Since '.' does not match line terminators, only the first line of output comes back.
        String output = new Scanner(process.getInputStream()).useDelimiter("\\A").findWithinHorizon(".*", 0);
        process.waitFor();
        return output == null ? "" : output.trim();
    }
}
