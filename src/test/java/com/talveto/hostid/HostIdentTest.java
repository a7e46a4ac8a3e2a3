/*
 * Checks the host identification endpoints against both running servers. It covers JSONP wrapping
 * of the host name, and decrypts the host id to compare its hash with one computed from the
 * hardware UUID. It also checks that each guarded endpoint refuses missing, tampered or expired
 * tokens, and that the command-line calculator logs a host id.
 */
package com.talveto.hostid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talveto.TestSupport;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class HostIdentTest {

    private final ObjectMapper om = new ObjectMapper();

    @ClassRule
    public static final ExternalResource SERVERS = TestSupport.servers();

    /** Decrypts a host id with the stand-in key of the side that reads host ids. */
    private static String decrypt(String hostId) throws Exception {
        // The PEM header and footer lines are stripped; the MIME decoder skips the line breaks
        // left in the Base64 body.
        String pem = new String(Files.readAllBytes(Paths.get("stubs/hostidcrypt_key.pem")), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der)));
        // The hex string becomes one byte per two characters: for example, "0AFF" becomes {0x0A,
        // (byte) 0xFF}, which is {10, -1}.
        byte[] data = new byte[hostId.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hostId.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher.doFinal(data), StandardCharsets.US_ASCII);
    }

    @Test
    public void hostnameAnswersThroughCallback() throws Exception {
        String body = TestSupport.get(TestSupport.HTTP + "/hostident/hostname?callback=cb&" + TestSupport.token(""));
        assertTrue(body, body.startsWith("cb(") && body.endsWith(")"));
        // Strips the three characters "cb(" and the closing ")" so that the rest parses as JSON.
        JsonNode answer = this.om.readTree(body.substring(3, body.length() - 1));
        assertEquals(200, answer.get("code").asInt());
        assertEquals(InetAddress.getLocalHost().getHostName(), answer.get("result").asText());
    }

    @Test
    public void hostidDecryptsToHashOfTheHostSerial() throws Exception {
        String url = TestSupport.HTTPS + "/hostident/hostid?" + TestSupport.token("");
        JsonNode answer = this.om.readTree(TestSupport.get(url));
        assertEquals(200, answer.get("code").asInt());
        String hostId = answer.get("result").asText();
        // A second request must yield the identical encrypted id.
        assertEquals(hostId, this.om.readTree(TestSupport.get(url)).get("result").asText());

        // The plaintext must be "3:", then 40 uppercase hex digits, then fourteen digits with a
        // signed four-digit suffix, then 16 hex digits; group 1 is the hash that is checked below.
        Matcher m = Pattern.compile("3:([0-9A-F]{40}):\\d{14}[+-]\\d{4}:[0-9A-F]{16}").matcher(decrypt(hostId));
        assertTrue(m.matches());
        Process p = new ProcessBuilder("stubs/system_profiler", "SPHardwareDataType").start();
        String uuid;
        try (Scanner s = new Scanner(p.getInputStream(), "UTF-8")) {
            // A horizon of 0 searches the whole output for the UUID line.
            uuid = s.findWithinHorizon("Hardware UUID: (\\S+)", 0) != null ? s.match().group(1) : null;
        }
        // Each pair of neighbouring characters is swapped: for example, "1A2B" becomes "A12B";
        // with an odd length the last character stays in place.
        char[] serial = uuid.toCharArray();
        for (int i = 0; i < serial.length - 1; i += 2) {
            char c = serial[i];
            serial[i] = serial[i + 1];
            serial[i + 1] = c;
        }
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(new String(serial).getBytes(StandardCharsets.ISO_8859_1));
        // BigInteger with sign 1 keeps the digest positive, and %040X restores leading zeros so
        // that the result is always 40 uppercase digits.
        assertEquals(String.format("%040X", new java.math.BigInteger(1, sha)), m.group(1));
    }

    @Test
    public void everyGuardedEndpointRefusesABadToken() throws Exception {
        // 86400000 ms is 24 hours, so this gives the previous day as yyyyMMdd.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        // The three tokens are none at all, a valid token whose first three signature characters
        // are replaced, and a token issued for yesterday.
        String[] tokens = {"", TestSupport.token("").replaceAll("signedtoken=...", "signedtoken=AAA"),
            TestSupport.token(yesterday)};
        String[] paths = {"hostident/hostname", "hostident/hostid", "printing/printerlist", "printing/defaultprinter",
            "printing/printingsetup", "printing/printpdf", "printing/printHtml"};
        // Seven paths times three tokens gives 21 requests, and each must answer code 16010.
        for (String path : paths) {
            for (String token : tokens) {
                JsonNode answer = this.om.readTree(TestSupport.get(TestSupport.HTTP + "/" + path + "?" + token));
                assertEquals(path + "?" + token, 16010, answer.get("code").asInt());
            }
        }
    }

    @Test
    public void calculatorPrintsAHostId() throws Exception {
        List<String> messages = TestSupport.logOf(() -> HostIdV3.main(new String[0]));
        // 512 hex digits is 256 bytes of encrypted host id.
        assertTrue(messages.toString(), messages.stream().anyMatch(s -> s.matches("Hostid: [0-9A-F]{512}")));
    }
}
