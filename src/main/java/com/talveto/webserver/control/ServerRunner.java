package com.talveto.webserver.control;

import com.talveto.webserver.entity.ApplicationContext;

import java.io.File;
import java.net.URI;
import java.util.logging.Logger;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Prepares the HTTP and the HTTPS server of the application on localhost.
 */
public class ServerRunner {

    /**
     * Both servers bind to localhost only; the tests use the same two ports.
     */
    private static final String HTTP_URI = "http://localhost:9999/";
    private static final String HTTPS_URI = "https://localhost:9443/";
    /**
     * This path is relative to the bin directory of the system configuration (see prepareServer).
     */
    private static final String KEYSTORE = "etc" + File.separator + "bssl.jks";
    private static final String KEYSTORE_PASSWORD = "bsslpass";
    private static final Logger logger = ApplicationContext.getInstance().getLogger();
    /**
     * Guarded by the synchronized getInstance.
     */
    private static ServerRunner instance = null;

    /**
     * Each field holds the last server prepared for its flag. Preparing again replaces the
     * reference but does not stop the earlier server.
     */
    private HttpServer server;
    private HttpServer sslServer;

    private ServerRunner() {
    }

    /**
     * Returns the singleton instance, creating it on first use.
     *
     * @return the server runner
     */
    public static synchronized ServerRunner getInstance() {
        if (instance == null) {
            instance = new ServerRunner();
        }
        return instance;
    }

    /**
     * Creates the server without starting it.
     *
     * @param ssl true for the HTTPS server, false for the HTTP server
     * @return the prepared server
     */
    public HttpServer prepareServer(boolean ssl) {
        // Scans the package and its subpackages for resources, and registers Jackson for JSON
        // bodies.
        ResourceConfig rc = new ResourceConfig().packages("com.talveto").register(JacksonFeature.class);
        if (ssl) {
            SSLContextConfigurator sslCon = new SSLContextConfigurator();
            // For example, bin directory /opt/x gives /opt/x/etc/bssl.jks.
            sslCon.setKeyStoreFile(new File(ApplicationContext.getInstance().getSystemConfiguration()
                    .getBinDirectory(), KEYSTORE).getPath());
            sslCon.setKeyStorePass(KEYSTORE_PASSWORD);
            // The server is in server mode and asks for no client certificate; the final false
            // leaves it unstarted, so the caller must call start().
            this.sslServer = GrizzlyHttpServerFactory.createHttpServer(URI.create(HTTPS_URI), rc, true,
                    new SSLEngineConfigurator(sslCon, false, false, false), false);
            logger.info("HTTPS server prepared at " + HTTPS_URI);
            return this.sslServer;
        }
        // Created but not started; the caller calls start().
        this.server = GrizzlyHttpServerFactory.createHttpServer(URI.create(HTTP_URI), rc, false);
        logger.info("HTTP server prepared at " + HTTP_URI);
        return this.server;
    }

    /**
     * Returns the server prepared for the flag.
     *
     * @param ssl true for the HTTPS server, false for the HTTP server
     * @return the prepared server, null if none has been prepared
     */
    public HttpServer getServer(boolean ssl) {
        return ssl ? this.sslServer : this.server;
    }
}
