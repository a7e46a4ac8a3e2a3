/*
 * Starts and stops both servers the way the program prepares them, fetches signed query tokens
 * from an external issuer script, collects the program's log messages, and reads whole answer
 * bodies over HTTP or HTTPS. The test classes use servers() as a class rule and then call token()
 * and get() to build and send guarded requests. The HTTPS reads trust only the certificates in the
 * keystore at etc/bssl.jks, relative to the working directory.
 */
package com.talveto;

import com.talveto.webserver.control.ServerRunner;
import com.talveto.webserver.entity.ApplicationContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.rules.ExternalResource;

/**
 * Starts both servers as the program prepares them, signs tokens with the stand-in issuer and
 * reads answers over HTTP and HTTPS (trusting the bundled keystore's certificate).
 */
public final class TestSupport {

    /**
     * These match the program's HTTP and HTTPS URIs without the trailing slash, so callers append
     * paths that start with "/".
     */
    public static final String HTTP = "http://localhost:9999";
    public static final String HTTPS = "https://localhost:9443";

    private TestSupport() {
    }

    /** Class rule: both servers as the program prepares them, started before and stopped after the class. */
    public static ExternalResource servers() {
        // before() must run before after(), because getServer only returns what prepareServer
        // stored on the singleton; if a server was never prepared, after() fails on null.
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                ServerRunner.getInstance().prepareServer(false).start();
                ServerRunner.getInstance().prepareServer(true).start();
            }

            @Override
            protected void after() {
                ServerRunner.getInstance().getServer(false).shutdownNow();
                ServerRunner.getInstance().getServer(true).shutdownNow();
            }
        };
    }

    /** Query parameters of a token for the day (yyyyMMdd, empty for today) from stubs/token-issuer. */
    public static String token(String day) throws Exception {
        // The issuer prints the query string on its first line of standard output; nextLine throws
        // if the process prints nothing.
        Process p = new ProcessBuilder("stubs/token-issuer", "test token", day).start();
        try (Scanner s = new Scanner(p.getInputStream(), "UTF-8")) {
            return s.nextLine();
        }
    }

    /** Messages the program's logger receives while the action runs. */
    public static List<String> logOf(Runnable action) {
        List<String> messages = new ArrayList<>();
        // record.getMessage() is the raw message before any formatting, so callers match the text
        // exactly as it was logged.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is removed in finally, so a failing action does not leave it collecting
        // messages for later tests.
        ApplicationContext.getInstance().getLogger().addHandler(handler);
        try {
            action.run();
        } finally {
            ApplicationContext.getInstance().getLogger().removeHandler(handler);
        }
        return messages;
    }

    /**
     * Reads the whole body as UTF-8; for HTTPS it trusts the keystore's certificates instead of
     * the JVM defaults.
     */
    public static String get(String url) throws Exception {
        URLConnection conn = new URL(url).openConnection();
        if (conn instanceof HttpsURLConnection) {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream("etc/bssl.jks")) {
                ks.load(in, "bsslpass".toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ks);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
        }
        try (Scanner s = new Scanner(conn.getInputStream(), StandardCharsets.UTF_8.name())) {
            // The "\\A" delimiter makes the entire stream one token; an empty body gives "" rather
            // than an exception.
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }
}
