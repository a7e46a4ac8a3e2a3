/*
 * Starts the application's plain and SSL Grizzly web servers and shows a system tray icon with a
 * menu until the program exits. main creates the tray object on the AWT event thread, and its
 * constructor does the start-up in order: it prepares both servers through ServerRunner, installs
 * a certificate, asks for the host id, takes a loopback test port as a single-instance lock,
 * starts the servers, builds the menu and HTTP logging probes, schedules version checks and
 * registers a shutdown hook. The static test-port socket is shared by checkIfRunning, removeTray
 * and the shutdown hook. The bundle field can be swapped after the settings window closes, and the
 * menu labels are then re-read from it.
 */
package com.talveto.webserver.boundary;

import com.talveto.certificateImporter.control.CertificateController;
import com.talveto.hostid.HostIdV3;
import com.talveto.logdisplay.boundary.LogDisplay;
import com.talveto.notification.control.NotificationController;
import com.talveto.webserver.control.BundleManager;
import com.talveto.webserver.control.FileManager;
import com.talveto.webserver.control.ImageLoader;
import com.talveto.webserver.control.ServerRunner;
import com.talveto.webserver.entity.ApplicationContext;

import java.awt.AWTException;
import java.awt.EventQueue;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChain;
import org.glassfish.grizzly.http.ContentEncoding;
import org.glassfish.grizzly.http.HttpCodecFilter;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpHeader;
import org.glassfish.grizzly.http.HttpPacket;
import org.glassfish.grizzly.http.HttpProbe;
import org.glassfish.grizzly.http.TransferEncoding;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.http.server.StaticHttpHandler;

public class TalvetoSystemTray {

    /**
     * This singleton prepares the servers, and the exit item gets them back from it by their SSL
     * flag rather than using the fields below.
     */
    private ServerRunner app = ServerRunner.getInstance();
    /**
     * Static so that main, createImage and checkIfRunning can log; it is taken from the
     * application context when the class loads.
     */
    private final static Logger logger = ApplicationContext.getInstance().getLogger();
    /**
     * A single thread, so two version checks never overlap.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private CertificateController cCon = new CertificateController();
    private BundleManager bm = BundleManager.getInstance();
    /**
     * Starts as the BundleManager bundle; setUILanguage may replace it, and menu actions read the
     * current value each time they run.
     */
    private ResourceBundle bundle = bm.getBundle();

    final SystemTray tray = SystemTray.getSystemTray();
    /**
     * Field initializers run before the constructor body, so the icon image exists before trayIcon
     * is built from it.
     */
    final ImageIcon image = createImage("/resources/images/server.gif", "tray icon");
    final TrayIcon trayIcon = new TrayIcon(image.getImage());
    /**
     * This port serves only as a single-instance lock and carries no traffic.
     */
    private final static int TEST_PORT = 9998;
    private boolean start_http = false;
    /**
     * Static, so the lock belongs to the JVM rather than to one tray object.
     */
    private static ServerSocket socket;
    private MenuItem aboutItem;
    private MenuItem exitItem;
    private MenuItem sendLogItem;
    private MenuItem settingsItem;
    private MenuItem test;
    /**
     * Replaced by a new frame each time Settings is chosen.
     */
    private SettingsFrame settingsFrame;

    /**
     * The plain server comes from prepareServer(false) and ssl_server from prepareServer(true).
     */
    private HttpServer server;
    private HttpServer ssl_server;

    public TalvetoSystemTray() {

        // A config file is written only when os.name is exactly this value; if writing fails, the
        // exception is shown in a dialog and the program exits with status 0.
        if (System.getProperty("os.name").equals("Windows XP")) {
            try {
                FileManager.writeConfigXP();
            } catch (UnsupportedEncodingException ex) {
                JOptionPane.showMessageDialog(null, ex,
                        ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(null, ex,
                        ex.getMessage(), JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }

        }
        // Both servers are prepared here but not started until checkIfRunning has passed.
        server = app.prepareServer(false);
        ssl_server = app.prepareServer(true);
        cCon.installCertificate();
        try {
            logger.info("Server started");
            // The returned id is not kept here; only the call itself matters at start-up.
            HostIdV3 hid = HostIdV3.getInstance();
            hid.getHostId();
            // This must come before the servers start: a second instance fails to bind the test
            // port and exits before it touches the server ports.
            this.checkIfRunning();
            server.start();
            ssl_server.start();
        } catch (BindException ex) {
            this.logger.log(Level.WARNING, this.bundle.getString("alreadyInUse"), ex);
            System.exit(0);
        } catch (IOException ex) {
            // Any other I/O failure during start-up shows a localized dialog and exits with status
            // 0.
            JOptionPane.showMessageDialog(null,
                    this.bundle.getString("errorWhileStarting"),
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
        // This runs only once both servers have started, because the exit paths above end the JVM.
        this.initComponents();

        // Check for updates every two hours (value in seconds)
        int time = 120 * 60;
        // 120 * 60 = 7200 seconds between checks.
        this.startBalloonTrigger(time);

        Thread thread = new Thread(getShutdownRunnable());

        // On any JVM exit, including System.exit from the menu, the hook runs FinalAction, which
        // closes the test port and removes the icon.
        Runtime.getRuntime().addShutdownHook(thread);
    }

    /**
     * Sets an image and a header message to the system tray icon
     */
    private void updateTray() {
        // The required version is checked first: if versionCompare reports it, the error icon and
        // a warning are shown, even when a newer latest version also exists; otherwise a newer
        // latest version gives the question icon and an info message; if neither applies, the icon
        // is left as it is.
        try {
            NotificationController notCon = new NotificationController();
            String latestVersion = notCon.getLatestVersion();
            ImageLoader loader = new ImageLoader();

            String requiredVersion = notCon.getRequiredVersion();
            boolean isRequiredHigher = notCon.versionCompare(requiredVersion);
            boolean isLatestHigher = notCon.versionCompare(latestVersion);

            if (isRequiredHigher) {
                trayIcon.setImage(loader.loadAndGetImage("/resources/images/errorServer.gif"));
                this.trayIcon.setToolTip(this.bundle.getString("tooltipVersion"));
                this.trayIcon.displayMessage(this.bundle.getString("headerWarnVersion"),
                        this.bundle.getString("updateMessageVersion"),
                        TrayIcon.MessageType.WARNING);
            } else if (isLatestHigher) {

                trayIcon.setImage(loader.loadAndGetImage("/resources/images/questServer.gif"));
                this.trayIcon.setToolTip(this.bundle.getString("tooltipVersion"));
                this.trayIcon.displayMessage(this.bundle.getString("headerInfoVersion"),
                        this.bundle.getString("availableMessageVersion"),
                        TrayIcon.MessageType.INFO);
            }

        } catch (IOException ex) {
            Logger.getLogger(TalvetoSystemTray.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Balloontrigger for icon message
     *
     * @param timeInSeconds iteration time in seconds
     */
    public void startBalloonTrigger(int timeInSeconds) {
        // The job runs on the scheduler thread, not on the AWT event thread, and only delegates to
        // updateTray.
        Runnable job = new Runnable() {
            @Override
            public void run() {
                TalvetoSystemTray.this.updateTray();
            }
        };

        // First check after 300 seconds, then every timeInSeconds seconds. An exception escaping
        // updateTray other than IOException would cancel all later runs.
        scheduler.scheduleAtFixedRate(job, 300, timeInSeconds, TimeUnit.SECONDS);
    }

    /**
     * Serves the folder of the log file under /log and adds a probe to the HTTP codec filter of
     * the "grizzly" listener so that raw traffic is logged.
     */
    private void initTracking(HttpServer server) {
        // For example, a logging path of logs/app.log is made absolute against the working
        // directory, and its parent folder, logs, is served.
        server.getServerConfiguration()
                .addHttpHandler(new StaticHttpHandler(new java.io.File(ApplicationContext.getInstance()
                        .getUserConfiguration().getLoggingPath()).getAbsoluteFile().getParent()),
                        "/log");
        FilterChain filterChain = server.getListener("grizzly").getFilterChain();
        // indexOfType finds the codec filter's position in the chain so that its monitoring config
        // can take the probe.
        HttpCodecFilter codecFilter = (HttpCodecFilter) filterChain.get(filterChain.indexOfType(HttpCodecFilter.class));
        codecFilter.getMonitoringConfig().addProbes(new HttpProbe() {

            @Override
            public void onDataReceivedEvent(Connection cnctn, Buffer buffer) {
                // Received data is logged at INFO, so it shows at default levels, and again at
                // FINEST; sent data appears only at FINEST.
                logger.info(buffer.toStringContent());
                logger.log(Level.FINEST, buffer.toStringContent());
            }

            @Override
            public void onDataSentEvent(Connection cnctn, Buffer buffer) {
                logger.log(Level.FINEST, buffer.toStringContent());
            }

            // The callbacks from here on do nothing and exist because HttpProbe declares them.
            @Override
            public void onHeaderParseEvent(Connection cnctn,
                    HttpHeader hh, int i) {
            }

            @Override
            public void onHeaderSerializeEvent(Connection cnctn,
                    HttpHeader hh, Buffer buffer) {
            }

            @Override
            public void onContentChunkParseEvent(Connection cnctn,
                    HttpContent hc) {
            }

            @Override
            public void onContentChunkSerializeEvent(Connection cnctn,
                    HttpContent hc) {
            }

            @Override
            public void onContentEncodingParseEvent(Connection cnctn,
                    HttpHeader hh, Buffer buffer, ContentEncoding ce) {
            }

            @Override
            public void onContentEncodingParseResultEvent(Connection cnctn,
                    HttpHeader hh, Buffer buffer, ContentEncoding ce) {
            }

            @Override
            public void onContentEncodingSerializeEvent(Connection cnctn,
                    HttpHeader hh, Buffer buffer, ContentEncoding ce) {
            }

            @Override
            public void onContentEncodingSerializeResultEvent(Connection cnctn,
                    HttpHeader hh, Buffer buffer, ContentEncoding ce) {
            }

            @Override
            public void onTransferEncodingParseEvent(Connection cnctn,
                    HttpHeader hh, Buffer buffer, TransferEncoding te) {
            }

            @Override
            public void onTransferEncodingSerializeEvent(Connection cnctn,
                    HttpHeader hh, Buffer buffer, TransferEncoding te) {
            }

            @Override
            public void onErrorEvent(Connection cnctn, HttpPacket hp,
                    Throwable thrwbl) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
    }

    /**
     * Define the Menuoptions
     */
    private void initComponents() {
        this.cCon.installCertificate();
        // check the system tray is supported

        if (!SystemTray.isSupported()) {
            logger.log(Level.SEVERE, "system tray is not supported");
            return;
        }
        final PopupMenu popup = new PopupMenu();
        this.aboutItem = new MenuItem(this.bundle.getString("about"));
        this.exitItem = new MenuItem(this.bundle.getString("close"));
        this.sendLogItem = new MenuItem(this.bundle.getString("logFileMenue"));
        this.settingsItem = new MenuItem(this.bundle.getString("settings"));

        // The probes are added after both servers have started, so any traffic before this point
        // is not logged.
        this.initTracking(ssl_server);
        this.initTracking(server);

        // Add components to popup menu
        popup.add(this.aboutItem);
        popup.add(this.sendLogItem);
        popup.add(this.settingsItem);
        popup.addSeparator();
        popup.add(this.exitItem);

        trayIcon.setPopupMenu(popup);
        trayIcon.setToolTip("Talveto System Support Library");

        // If adding the icon fails, the method returns before any listener is attached, so the
        // icon and menu do nothing.
        try {
            tray.add(trayIcon);
        } catch (AWTException e) {
            logger.log(Level.SEVERE, this.bundle.getString("errorNotBeAdded"));
            return;
        }

        // The icon's action opens a notification page chosen by the configured language: the
        // German code gives the German page, and any other value or null gives the English one.
        trayIcon.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                NotificationController notCon = new NotificationController();
                // This is the upper-cased three-letter ISO language code of Locale.GERMANY, the
                // same form the configured language is compared in.
                String german = Locale.GERMANY.getISO3Language().toUpperCase();
                String configLang = ApplicationContext.getInstance().getUserConfiguration().getLanguage();
                String uriPath;
                if (configLang != null) {
                    if (configLang.equals(german)) {
                        uriPath = notCon.getGerURIString();
                    } else {
                        uriPath = notCon.getEngURIString();
                    }
                } else {
                    uriPath = notCon.getEngURIString();
                }

                notCon.openURL(uriPath);
            }
        });

        // Both servers are shut down at once; System.exit then also starts the shutdown hook,
        // which calls removeTray a second time.
        exitItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                TalvetoSystemTray.this.app.getServer(false).shutdownNow();
                TalvetoSystemTray.this.app.getServer(true).shutdownNow();
                try {
                    TalvetoSystemTray.this.removeTray();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, ex.getMessage(), ex);
                    System.exit(0);
                }
                System.exit(0);
            }
        });

        aboutItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                TalvetoSystemTray.this.showAboutFrame();
            }
        });

        sendLogItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Each click opens a new log window using the bundle that is current at that
                // moment.
                LogDisplay frame = new LogDisplay(bundle);
                frame.setLocationRelativeTo(null);
                frame.pack();
                frame.setVisible(true);
            }
        });

        settingsItem.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A new frame is made on each click; its deactivation listener reapplies the
                // language every time the window loses focus, so a new language setting appears in
                // the menu without a restart.
                settingsFrame = new SettingsFrame(bundle);
                TalvetoSystemTray.this.settingsFrame.setLocationRelativeTo(null);
                TalvetoSystemTray.this.settingsFrame.pack();
                TalvetoSystemTray.this.settingsFrame.setVisible(true);
                TalvetoSystemTray.this.settingsFrame.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowDeactivated(WindowEvent e) {
                        setUILanguage();
                    }
                });

            }
        });
    }

    /**
     * Clears the bundle cache so that getBundle reloads it, switches the bundle only when the
     * configured code exactly matches US or German English, and then relabels the menu; any other
     * non-null code keeps the current bundle, and a null code changes nothing.
     */
    private void setUILanguage() {
        ResourceBundle.clearCache();
        // Both codes are three-letter ISO codes in upper case, which is the form the stored
        // language value must match.
        String german = Locale.GERMANY.getISO3Language().toUpperCase();
        String english = Locale.US.getISO3Language().toUpperCase();
        String configLang = ApplicationContext.getInstance().getUserConfiguration().getLanguage();
        if (configLang != null) {
            if (configLang.equals(english)) {
                bundle = ResourceBundle.getBundle("resources/bssl", Locale.US);
            } else if (configLang.equals(german)) {
                bundle = ResourceBundle.getBundle("resources/bssl", Locale.GERMANY);
            }
            setMenuLabels();
        }
    }

    /**
     * Relies on initComponents having created the four menu items.
     */
    private void setMenuLabels() {
        this.aboutItem.setLabel(this.bundle.getString("about"));
        this.exitItem.setLabel(this.bundle.getString("close"));
        this.sendLogItem.setLabel(this.bundle.getString("logFileMenue"));
        this.settingsItem.setLabel(this.bundle.getString("settings"));

    }

    /**
     * Sets the cross-platform look and feel; any failure is logged and start-up goes on with the
     * default look and feel.
     */
    public static void main(String[] args) {
        try {
            UIManager
                    .setLookAndFeel(UIManager
                            .getCrossPlatformLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (IllegalAccessException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (InstantiationException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (ClassNotFoundException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // Turns off the bold fonts that the Metal look and feel uses by default.
        UIManager.put("swing.boldMetal", Boolean.FALSE);
        // The tray object is built on the AWT event thread, so the whole constructor start-up runs
        // there.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                new TalvetoSystemTray();
            }
        });
    }

    /**
     * Create a tray icon
     *
     * @param path the image path
     * @param description description for image
     * @return returns an ImageIcon
     */
    private static ImageIcon createImage(String path, String description) {
        // The leading slash resolves the path from the classpath root rather than from this
        // class's package.
        URL imageURL = TalvetoSystemTray.class.getResource(path);

        // A missing resource is logged at WARNING and gives null instead of an icon.
        if (imageURL == null) {
            logger.log(Level.WARNING, "Resource not found: " + path);
            return null;
        } else {
            return (new ImageIcon(imageURL, description));
        }
    }

    /**
     * Show AboutFrame
     */
    private void showAboutFrame() {
        // A new frame is made on each click, and checkAndUpdate is called only after it is
        // visible.
        AboutFrame frame = new AboutFrame(bundle);
        frame.setLocationRelativeTo(null);
        frame.pack();
        frame.setVisible(true);
        frame.checkAndUpdate();
    }

    /**
     * Remove the icon in the tray
     */
    private void removeTray() throws IOException {
        // Releases the test port that checkIfRunning holds while the program runs.
        TalvetoSystemTray.socket.close();
        // Runs after the socket is closed, so the icon is removed only if the close succeeds.
        this.tray.remove(this.trayIcon);
    }

    /**
     * Binds the test port on loopback only; a second instance gets a BindException. The socket
     * stays open, so the port is held until removeTray closes it at exit.
     */
    private static void checkIfRunning() throws UnknownHostException, IOException {
        // Try to open network socket
        // If success, then no other instance is running.
        // If unsuccessful, program is already running.
        TalvetoSystemTray.socket = new ServerSocket(TalvetoSystemTray.TEST_PORT,
                0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
    }

    /**
     * Returns the same FinalAction instance each time.
     */
    private Runnable getShutdownRunnable() {
        return finalAction;
    }

    /**
     * The shutdown-hook task, holding the tray whose resources it releases.
     */
    private class FinalAction implements Runnable {

        private TalvetoSystemTray tray;

        private FinalAction(TalvetoSystemTray tray) {
            this.tray = tray;
        }

        @Override
        public void run() {
            try {
                TalvetoSystemTray.logger.info("application terminated");
                // Errors are only logged, so a failing removeTray does not stop the JVM from
                // exiting.
                tray.removeTray();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
    }
    /**
     * Declared last, but field initializers run before the constructor body, so the field is set
     * by the time getShutdownRunnable is called.
     */
    private FinalAction finalAction = new FinalAction(TalvetoSystemTray.this);

}
