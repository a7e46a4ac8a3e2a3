/*
 * Runs the host-id lookup as a self-test and reports it as the "hostid" module; an empty id or any
 * exception marks the module as failed.
 */
package com.talveto.selftest;

import com.talveto.hostid.HostIdV3;
import com.talveto.webserver.entity.SelftestModule;

public class HostidSelftest implements Selftest {
    public SelftestModule test() {
        SelftestModule hostidModule = new SelftestModule("hostid");
        try {
            HostIdV3 hid = HostIdV3.getInstance();
            String result = hid.getHostId();
            // The result text and the success flag use the same test, which checks only for the
            // empty string, so a null id counts as success.
            hostidModule.setResult(!("".equals(result)) ? "hostid successfully determinded" : "failed to determine hostid");
            hostidModule.setSuccess(!("".equals(result)));
        } catch (Exception ex) {
            hostidModule.setResult("failed to determine hostid");
            hostidModule.setSuccess(false);
        }

        return hostidModule;
    }
}
