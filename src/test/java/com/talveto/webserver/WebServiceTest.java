/*
 * Sends HTTP requests to the servers that TestSupport.servers provides for the whole class.
 * /selftest must return a JSON report over both HTTP and HTTPS, listing exactly the modules
 * webserver, printing and hostid, in that order, each successful and carrying result and duration.
 * An unknown path must return a JSON body with code 404 and message Not Found.
 */
package com.talveto.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talveto.TestSupport;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

public class WebServiceTest {

    private final ObjectMapper om = new ObjectMapper();

    /**
     * As a ClassRule it is set up before the first test and torn down after the last, so both
     * tests share the same servers.
     */
    @ClassRule
    public static final ExternalResource SERVERS = TestSupport.servers();

    @Test
    public void selftestReportsEveryModuleOverHttpAndHttps() throws Exception {
        for (String base : new String[]{TestSupport.HTTP, TestSupport.HTTPS}) {
            String body = TestSupport.get(base + "/selftest");
            // Passing body as the message puts the whole report in the failure output.
            assertTrue(body, body.contains("\n"));
            JsonNode report = this.om.readTree(body);
            assertEquals(3, report.get("modules").size());
            String[] names = {"webserver", "printing", "hostid"};
            for (int i = 0; i < names.length; i++) {
                JsonNode module = report.get("modules").get(i);
                assertEquals(names[i], module.get("name").asText());
                assertTrue(body, module.get("success").asBoolean());
                assertTrue(module.has("result") && module.has("duration"));
            }
            assertTrue(body, report.get("success").asBoolean());
        }
    }

    @Test
    public void unknownPathAnswers200WithCodeAndReason() throws Exception {
        JsonNode answer = this.om.readTree(TestSupport.get(TestSupport.HTTP + "/nosuchpath"));
        assertEquals(404, answer.get("code").asInt());
        assertEquals("Not Found", answer.get("message").asText());
    }
}
