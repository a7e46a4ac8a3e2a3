/*
 * Checks that SecurityController.tokenCheck accepts a token issued for the current day and refuses
 * one with a part missing, an altered token or a token issued for an earlier day. Each test gets
 * its token, date and signature from parts, which splits TestSupport's query string and
 * URL-decodes each value.
 */
package com.talveto.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talveto.TestSupport;
import com.talveto.security.control.SecurityController;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class SecurityControllerTest {

    private final SecurityController secCon = new SecurityController();

    /** token, date and signature decoded from the issuer's query string */
    private static String[] parts(String day) throws Exception {
        // Only the first three parameters are read, taken in the order token, date, signature;
        // fewer than three throws ArrayIndexOutOfBoundsException.
        String[] params = TestSupport.token(day).split("&");
        String[] result = new String[3];
        for (int i = 0; i < 3; i++) {
            // A parameter without '=' has indexOf -1, so substring(0) decodes the whole parameter.
            result[i] = URLDecoder.decode(params[i].substring(params[i].indexOf('=') + 1), "UTF-8");
        }
        return result;
    }

    @Test
    public void acceptsTodaysSignedToken() throws Exception {
        String[] t = parts("");
        assertTrue(this.secCon.tokenCheck(t[0], t[1], t[2]));
    }

    @Test
    public void refusesMissingParts() throws Exception {
        String[] t = parts("");
        assertFalse(this.secCon.tokenCheck(null, t[1], t[2]));
        assertFalse(this.secCon.tokenCheck(t[0], null, t[2]));
        assertFalse(this.secCon.tokenCheck(t[0], t[1], null));
    }

    @Test
    public void refusesSignatureOfAnotherToken() throws Exception {
        String[] t = parts("");
        // Appending one character to the token must invalidate the signature issued for the
        // unchanged token.
        assertFalse(this.secCon.tokenCheck(t[0] + "x", t[1], t[2]));
        assertFalse(this.secCon.tokenCheck(t[0], t[1], "not base64!"));
    }

    @Test
    public void refusesTokenSignedForAnotherDay() throws Exception {
        // 86400000 ms is 24 × 60 × 60 × 1000, so this is the previous day, formatted as eight
        // digits: year, month, day.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
        String[] t = parts(yesterday);
        assertFalse(this.secCon.tokenCheck(t[0], t[1], t[2]));
    }
}
