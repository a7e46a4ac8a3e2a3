package com.talveto.certificateImporter.control;

import com.talveto.webserver.entity.ApplicationContext;
import com.talveto.webserver.entity.SystemConfiguration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports the certificate of the HTTPS server into the trusted root certificates of the user, so
 * that browsers accept https://localhost:9443.
 */
public class CertificateController {

    private static final String CERTIFICATE = "etc" + File.separator + "bssl.cer";
    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    /**
     * Runs the configured certutil as "-addstore -user -f Root" on the certificate under the
     * installation folder and logs its output. Without a configured certutil nothing is imported.
     */
    public void installCertificate() {
        SystemConfiguration sconfig = ApplicationContext.getInstance().getSystemConfiguration();
        String certUtil = sconfig.getCertUtilPath();
        if (certUtil == null || certUtil.isEmpty()) {
            logger.info("No certutil configured, the certificate is not imported");
            return;
        }
        String certificate = new File(sconfig.getBinDirectory(), CERTIFICATE).getPath();
        try {
            // The error stream is merged into the output, so the one read loop below drains both;
            // an unread error pipe could otherwise fill up and stall the tool.
            Process process = new ProcessBuilder(certUtil, "-addstore", "-user", "-f", "Root", certificate)
                    .redirectErrorStream(true).start();
            // The tool gets no input, so any read from its input sees end of input at once instead
            // of waiting.
            process.getOutputStream().close();
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = output.readLine()) != null) {
                    logger.info(line);
                }
            }
            // Waits only after the output has been read to the end, so the tool cannot block on a
            // full pipe.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                logger.severe("Importing the certificate " + certificate + " failed with exit code " + exitCode);
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        } catch (InterruptedException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // Restores the interrupt status so the calling thread still sees the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
