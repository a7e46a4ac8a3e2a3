package com.talveto.webserver.boundary;

import com.talveto.selftest.HostidSelftest;
import com.talveto.selftest.PrinterSelftest;
import com.talveto.selftest.Selftest;
import com.talveto.selftest.WebserverSelftest;
import com.talveto.webserver.entity.SelftestModule;
import com.talveto.webserver.entity.SelftestResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Class SelfTestResource
 * Provide service at /selftest to check all selftest modules
 */
@Path("/selftest")
public class SelfTestResource {

    /**
     * Order of this list is the order of modules in the report.
     */
    List<Selftest> selftests = new ArrayList<>();

    public SelfTestResource() {
        this.selftests.add(new WebserverSelftest());
        this.selftests.add(new PrinterSelftest());
        this.selftests.add(new HostidSelftest());
    }

    /**
     * Run all selftests and return a report of them
     *
     * @return running selftestsResponse
     * @throws Exception if the report cannot be serialized
     */
    @GET
    @Produces("application/json")
    public String getSelftest() throws Exception {
        // Modules run one after another on the request thread, so the response waits for the
        // slowest checks in sequence.
        List<SelftestModule> moduleResults = testModules();

        ObjectMapper om = new ObjectMapper();
        // Pretty-printed JSON; serialization failure propagates as the declared Exception.
        return om.defaultPrettyPrintingWriter().writeValueAsString(new SelftestResponse(moduleResults));
    }

    /**
     * run all selftestmodules and return the result
     * together with the duration of each module
     *
     * @return test results
     */
    private List<SelftestModule> testModules() {
        return this.selftests.stream().map(st -> {
            // Wall-clock milliseconds; a system clock change during a test can distort or negate
            // the duration.
            long start = System.currentTimeMillis();
            SelftestModule module = st.test();
            long duration = (System.currentTimeMillis() - start);
            // Duration is set here rather than in each module, so every module is timed the same
            // way.
            module.setDuration(duration);
            return module;
        }).collect(Collectors.toList());
    }

}
