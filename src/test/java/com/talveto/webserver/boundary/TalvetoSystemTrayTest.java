/*
 * Drives the tray program inside this JVM by calling its icon and menu listeners on the event
 * dispatch thread. start creates the program once after deleting the imported certificate and the
 * browser log, and it points the update service at target/version.json. The tests share program
 * and icon and run in name order, so t10 runs second and t6 leaves the language German for t8.
 * stop shuts down both servers, removes the icon and saves ENG.
 */
package com.talveto.webserver.boundary;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.talveto.logdisplay.boundary.LogDisplay;
import com.talveto.webserver.control.BundleManager;
import com.talveto.webserver.control.ServerRunner;
import com.talveto.webserver.entity.ApplicationContext;
import com.talveto.webserver.entity.SystemConfiguration;
import com.talveto.webserver.entity.UserConfiguration;
import java.awt.*;
import java.io.*;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.*;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.concurrent.Callable;
import javax.swing.*;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * The tray program in this JVM, driven through its icon and menu listeners (needs a display
 * with a tray, a D-Bus session and the browser stand-in).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalvetoSystemTrayTest {

    /**
     * start deletes this file, and t3 and t6 wait until it ends with the help page path they
     * expect.
     */
    private static final File BROWSER_LOG = new File("/tmp/bssl-browser.log");
    private static File stored;
    private static TalvetoSystemTray program;
    private static TrayIcon icon;

    @BeforeClass
    public static void start() throws Exception {
        assumeTrue(!GraphicsEnvironment.isHeadless() && SystemTray.isSupported());
        byte[] der = CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("etc/bssl.cer")).getEncoded();
        // The file name is the SHA-1 of the certificate's DER bytes written as 40 zero-padded hex
        // digits (160 bits at four per digit); signum 1 keeps the BigInteger positive.
        stored = new File(System.getProperty("user.home"), ".certstore/user/Root/" + String.format("%040x",
                new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(der))) + ".cer");
        // Deleted before the program starts, so t1 finding the file shows that the program
        // imported the certificate.
        stored.delete();
        BROWSER_LOG.delete();
        ApplicationContext.getInstance();
        write("target/service.cfg", "com.talveto.bssl.serviceurl=file:target/version.json");
        new SystemConfiguration(new File("target/service.cfg"));
        // Latest and required are both 1.0.0, which t4 expects to read as no update available.
        versions("1.0.0", "1.0.0");
        // invokeAndWait blocks until the constructor has run on the event thread, so the next line
        // can read the icon.
        EventQueue.invokeAndWait(() -> program = new TalvetoSystemTray());
        icon = SystemTray.getSystemTray().getTrayIcons()[0];
    }

    @AfterClass
    public static void stop() throws Exception {
        new SystemConfiguration(new File("etc/bssl.cfg"));
        // program stays null when the assumption in start skipped the class.
        if (program != null) {
            ServerRunner.getInstance().getServer(false).shutdownNow();
            ServerRunner.getInstance().getServer(true).shutdownNow();
            EventQueue.invokeAndWait(() -> SystemTray.getSystemTray().remove(icon));
            UserConfiguration uconfig = ApplicationContext.getInstance().getUserConfiguration();
            // t6 saved DEU to etc/bssluser.cfg; this resets it.
            uconfig.setLanguage("ENG");
            uconfig.save();
        }
    }

    @Test
    public void t1StartImportsCertificateServesAndLogsRequests() throws Exception {
        assertTrue(stored.isFile());
        // Port 9999 must answer HTTP; port 9443 only has to accept a TCP connection.
        assertEquals(200, ((HttpURLConnection) new URL("http://localhost:9999/selftest").openConnection())
                .getResponseCode());
        new Socket("localhost", 9443).close();
        assertTrue(read("log/bssl.log").contains("GET /selftest"));
    }

    @Test
    public void t10LogFolderIsServed() throws Exception {
        try (InputStream in = new URL("http://localhost:9999/log/bssl.log").openStream()) {
            assertTrue(new java.util.Scanner(in).useDelimiter("\\A").next().contains("Server started"));
        }
    }

    @Test
    public void t3ClickOpensEnglishHelp() throws Exception {
        // Calls the icon's first action listener with a null event, as a click would.
        EventQueue.invokeAndWait(() -> icon.getActionListeners()[0].actionPerformed(null));
        waitFor(() -> read(BROWSER_LOG.getPath()).endsWith("/en/index.html\n"));
    }

    @Test
    public void t4AboutShowsUpdateState() throws Exception {
        pick(0);
        AboutFrame about = frame(AboutFrame.class);
        assertTrue(text(about).contains("1.0.0\nNo update available"));
        // Against the running 1.0.0, latest 1.1.0 reports an available update, and required 1.0.1
        // reports a required one.
        assertTrue(check(about, "1.1.0", "1.0.0").contains("Update available: version 1.1.0"));
        assertTrue(check(about, "1.2.0", "1.0.1").contains("Update required: version 1.0.1"));
        assertTrue(check(about, null, null).contains("The update check failed"));
        about.dispose();
    }

    @Test
    public void t5LogDisplayShowsTheLog() throws Exception {
        pick(1);
        LogDisplay display = frame(LogDisplay.class);
        assertTrue(text(display).contains("Server started"));
        display.dispose();
    }

    @Test
    public void t6GermanSettingRelabelsMenuAndHelp() throws Exception {
        // Item 2 opens the settings frame; choosing Deutsch and clicking the button must relabel
        // menu item 0 and store DEU.
        pick(2);
        SettingsFrame settings = frame(SettingsFrame.class);
        EventQueue.invokeAndWait(() -> {
            find(settings, JComboBox.class).setSelectedItem("Deutsch");
            find(settings, JButton.class).doClick();
        });
        waitFor(() -> "\u00dcber".equals(icon.getPopupMenu().getItem(0).getLabel()));
        assertTrue(read("etc/bssluser.cfg").contains("language=DEU"));
        EventQueue.invokeAndWait(() -> icon.getActionListeners()[0].actionPerformed(null));
        waitFor(() -> read(BROWSER_LOG.getPath()).endsWith("/de/index.html\n"));
    }

    @Test
    public void t8NewerRequiredVersionChangesIcon() throws Exception {
        versions("1.2.0", "1.0.1");
        // updateTray is private, so it is called by reflection after the version file requires
        // 1.0.1.
        Method updateTray = TalvetoSystemTray.class.getDeclaredMethod("updateTray");
        updateTray.setAccessible(true);
        updateTray.invoke(program);
        // assertSame holds because Toolkit.getImage resolves repeated requests for the same URL to
        // the same Image.
        assertSame(Toolkit.getDefaultToolkit().getImage(getClass().getResource("/resources/images/errorServer.gif")),
                icon.getImage());
        assertEquals(BundleManager.getInstance().getBundle().getString("tooltipVersion"), icon.getToolTip());
    }

    private static String check(AboutFrame about, String latest, String required) throws Exception {
        if (latest == null) {
            // With no version file, the service URL has nothing to read, so the check fails.
            new File("target/version.json").delete();
        } else {
            versions(latest, required);
        }
        EventQueue.invokeAndWait(about::checkAndUpdate);
        return text(about);
    }

    private static void versions(String latest, String required) throws IOException {
        write("target/version.json", "{\"latestVersion\": \"" + latest + "\", \"requiredVersion\": \"" + required + "\"}");
    }

    private static void write(String path, String content) throws IOException {
        Files.write(new File(path).toPath(), content.getBytes("UTF-8"));
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    private static void pick(int item) throws Exception {
        EventQueue.invokeAndWait(() -> icon.getPopupMenu().getItem(item).getActionListeners()[0].actionPerformed(null));
    }

    /**
     * Tries 100 times at 100 ms, about 10 s; an IOException such as a missing log file counts as
     * not met, while any other exception ends the wait.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (IOException ex) {
                // not there yet
            }
            Thread.sleep(100);
        }
        fail("condition not met in 10 s");
    }

    private static <T> T frame(Class<T> type) {
        for (Frame frame : Frame.getFrames()) {
            // Frame.getFrames also lists frames that are not shown, hence the visibility check.
            if (type.isInstance(frame) && frame.isVisible()) {
                return type.cast(frame);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /**
     * Returns the last match in child order, searching depth first; a child that matches is taken
     * instead of its descendants; null if none match.
     */
    private static <T> T find(Container container, Class<T> type) {
        T found = null;
        for (Component component : container.getComponents()) {
            T inner = component instanceof Container ? find((Container) component, type) : null;
            found = type.isInstance(component) ? type.cast(component) : inner != null ? inner : found;
        }
        return found;
    }

    /**
     * Labels end with a newline and text areas are appended as they are, so adjacent labels read
     * as lines, as t4 expects.
     */
    private static String text(Container container) {
        StringBuilder text = new StringBuilder();
        for (Component component : container.getComponents()) {
            text.append(component instanceof JLabel ? ((JLabel) component).getText() + "\n" : "")
                    .append(component instanceof JTextArea ? ((JTextArea) component).getText() : "")
                    .append(component instanceof Container ? text((Container) component) : "");
        }
        return text.toString();
    }
}
