package com.talveto.webserver.control;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Opens the connections to the documents to print.
 */
public class ConnectionManager {

    /**
     * Returns the connection for the URL; an https one uses TLS with the default trust.
     *
     * @param url the URL of the document
     * @return the connection, not yet connected
     * @throws IOException if the connection cannot be opened
     * @throws NoSuchAlgorithmException if TLS is not available
     * @throws KeyManagementException if the TLS context cannot be initialised
     */
    public URLConnection getConnection(URL url) throws IOException, NoSuchAlgorithmException,
            KeyManagementException {
        // Nothing is sent yet; a URL that is not https comes back unchanged.
        URLConnection conn = url.openConnection();
        if (conn instanceof HttpsURLConnection) {
            // A fresh TLS context for each https connection. Passing null to init selects the
            // default key managers, the JVM's default trust store and the default randomness, so
            // the server's certificate must already be trusted by the JVM.
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            ((HttpsURLConnection) conn).setSSLSocketFactory(context.getSocketFactory());
        }
        return conn;
    }
}
