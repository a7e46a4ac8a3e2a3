/*
 * Checks the version comparison against the running version: an equal version padded with ".0" is
 * not newer, an added ".1" is newer, and a leading "0." makes it older.
 */
package com.talveto.notification.control;

import static org.junit.Assert.*;

import org.junit.Test;

public class NotificationControllerTest {

    @Test
    public void versionCompareCountsMissingPartsAsZero() {
        NotificationController notCon = new NotificationController();
        String running = notCon.getRunningVersion();
        assertFalse(notCon.versionCompare(running + ".0"));
        assertTrue(notCon.versionCompare(running + ".1"));
        assertFalse(notCon.versionCompare("0." + running));
    }
}
