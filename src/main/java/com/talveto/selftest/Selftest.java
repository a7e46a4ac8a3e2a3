/*
 * Contract for one self-test check, which builds and returns its own result module.
 */
package com.talveto.selftest;

import com.talveto.webserver.entity.SelftestModule;

public interface Selftest {
    SelftestModule test();
}
