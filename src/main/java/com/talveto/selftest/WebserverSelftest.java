/*
 * Reports the "webserver" module as successful without checking anything; getting an answer from
 * this code is itself the evidence.
 */
package com.talveto.selftest;

import com.talveto.webserver.entity.SelftestModule;

public class WebserverSelftest implements Selftest {
    @Override
    public SelftestModule test() {
        SelftestModule module = new SelftestModule("webserver");
        module.setSuccess(true);
        module.setResult("it works!!");
        return module;
    }
}
