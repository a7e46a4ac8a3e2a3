/*
 * Builds an encrypted host identifier from a host serial, a timestamp and random bytes. The static
 * block loads the public key from a bundled X.509 certificate when the class is loaded. getHostId
 * reads the serial through HostSerialV2, hashes it with SHA-1, formats a "3:" string and
 * RSA-encrypts it. The hex result is cached on the instance, and getInstance hands out one shared
 * instance.
 */
package com.talveto.hostid;

import com.talveto.webserver.entity.ApplicationContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

/**
 * Determines the host id: a hash of the host serial number, a timestamp and a
 * random part, encrypted with the bundled public key.
 */
public final class HostIdV3 {

    /**
     * Set on the first call to getInstance and never reset; getInstance is synchronized, so
     * threads arriving at once share one instance.
     */
    private static HostIdV3 INSTANCE;

    private static PublicKey pk = null;

    private static String version = "3.1.0";

    /**
     * Null until getHostId first reaches the encrypt step; after that every call returns this
     * value, so the timestamp and random part stay fixed for the instance's lifetime.
     */
    private String hostId = null;

    /**
     * Declared above the static block, and static initializers run in textual order, so the block
     * can log through it.
     */
    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    // initialize the pk
    static {
        try {
            loadKey();
            logger.info("successfully loaded public key");
        } catch (Exception ex) {
            Logger.getLogger(HostIdV3.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public static synchronized HostIdV3 getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HostIdV3();
        }

        return INSTANCE;
    }


    public String getHostId() {

        if (!Objects.isNull(hostId)) {
            logger.info("HostId returned from cache");
            return hostId;
        }

        logger.info("will determine hostid now");

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        try {
            logger.info("Will fetch hostid now - " + df.format(System.currentTimeMillis()));
            String hostSerial = HostSerialV2.getHostSerialV2();
            logger.info("after hostid class - " + df.format(System.currentTimeMillis()));

            if (hostSerial == null || hostSerial.isEmpty()) {
                throw new RuntimeException("Unable to read host serial number.");
            }

            String sessionName = System.getenv("SESSIONNAME");
            // In a Remote Desktop session the client name joins the hashed input, so each remote
            // client gets a different hash.
            if (sessionName != null && sessionName.startsWith("RDP-Tcp#")) {
                String clientName = System.getenv("CLIENTNAME");
                if (clientName != null) {
                    hostSerial += clientName;
                }
            }

            // Any value of this variable is appended as-is and changes the hash.
            String keyAdd = System.getenv("BSSLKEYADD");
            if (keyAdd != null) {
                hostSerial += keyAdd;
            }

            MessageDigest sha = MessageDigest.getInstance("SHA-1");

            sha.update(hostSerial.getBytes("ISO8859-1"));

            SecureRandom sr = new SecureRandom();
            byte[] random = new byte[8];
            sr.nextBytes(random);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssZ");
            // Example: 20 digest bytes give 40 hex chars, "yyyyMMddHHmmssZ" gives 19 chars such as
            // 14 digits plus "+0100", and 8 random bytes give 16 hex chars. The whole string is 79
            // characters.
            String hostid = String.format("3:%s:%s:%s",
                    toHexString(sha.digest()),
                    sdf.format(new Date()),
                    toHexString(random));
            String encrypted = encrypt(hostid.getBytes());
            hostId = encrypted;
            return encrypted;
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(HostIdV3.class.getName()).log(Level.SEVERE, null, ex);
        } catch (GeneralSecurityException ex) {
            Logger.getLogger(HostIdV3.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Reached only after a logged encoding or security failure; hostId stays null, so the next
        // call tries again.
        return "";
    }

    private String encrypt(byte[] text) {
        try {
            Cipher pkCipher = Cipher.getInstance("RSA");
            pkCipher.init(Cipher.ENCRYPT_MODE, pk);
            byte[] encrypted = pkCipher.doFinal(text);
            // Hex doubles the length: each ciphertext byte becomes two characters.
            return toHexString(encrypted);
        } catch (GeneralSecurityException ex) {
            Logger.getLogger(HostIdV3.class.getName()).log(Level.SEVERE, null, ex);
        }
        return "";
    }

    private static void loadKey() throws GeneralSecurityException, IOException {
        InputStream stream = HostIdV3.class.getResourceAsStream("/com/talveto/hostid/hostidcrypt_cert.pem");
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        Certificate cert = fact.generateCertificate(stream);
        pk = cert.getPublicKey();
    }

    static private String toHexString(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (int i = 0; i != data.length; i++) {
            // Masking turns the signed byte into 0..255, so -1 becomes 255 and prints as "FF". For
            // 0x3C (60), 60 >> 4 = 3 gives '3' and 60 & 0xf = 12 gives 'C'.
            int v = data[i] & 0xff;
            buf.append(digits.charAt(v >> 4));
            buf.append(digits.charAt(v & 0xf));
        }

        return buf.toString();
    }

    private static final String digits = "0123456789ABCDEF";

    public static void main(String[] args) {
        // Creates its own instance rather than calling getInstance, so it never reads or fills the
        // shared cache.
        HostIdV3 hi3 = new HostIdV3();
        logger.info("HostId calculator " + version );
        logger.info("Hostid: " +hi3.getHostId());
    }
}
