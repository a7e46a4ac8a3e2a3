package com.talveto.security.control;

import com.talveto.webserver.entity.ApplicationContext;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the security token that guards the endpoints.
 */
public class SecurityController {

    private static final String CERTIFICATE = "/com/talveto/security/securitytoken_cert.pem";
    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    /**
     * Checks the token: the date must be today's and the signature must be the token's and the
     * date's, signed with the key of the bundled certificate.
     *
     * @param unsignedTokenString securityrelevant tokenstring
     * @param datestring today's date as yyyyMMdd
     * @param signedTokenString Base64 SHA256withRSA signature of token and date
     * @return true when the token is valid
     */
    public boolean tokenCheck(String unsignedTokenString, String datestring, String signedTokenString) {
        // Any missing part makes the token invalid; nothing is thrown.
        if (unsignedTokenString == null || datestring == null || signedTokenString == null) {
            return false;
        }
        // The date is compared as text with today's date in the default time zone, so a token
        // holds only for the calendar day it names.
        if (!new SimpleDateFormat("yyyyMMdd").format(new Date()).equals(datestring)) {
            return false;
        }
        // The certificate is read again on every check.
        try (InputStream stream = SecurityController.class.getResourceAsStream(CERTIFICATE)) {
            Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(stream);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(cert.getPublicKey());
            // The signed data is the token followed directly by the date, with no separator, in
            // UTF-8.
            signature.update((unsignedTokenString + datestring).getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(signedTokenString));
        } catch (Exception ex) {
            logger.log(Level.WARNING, "security token check failed: " + ex.getMessage(), ex);
            return false;
        }
    }
}
