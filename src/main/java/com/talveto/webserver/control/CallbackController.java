package com.talveto.webserver.control;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the answers of the endpoints, as JSONP when a callback is given.
 */
public class CallbackController {

    /**
     * One mapper shared by all instances; a Jackson ObjectMapper is thread-safe once configured,
     * and this one is never reconfigured.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Returns the wrapper as JSON, wrapped in the callback when one is given.
     *
     * @param callback JSONP callback name, may be null
     * @param wrapper the body of the answer
     * @return a 200 response
     * @throws JsonProcessingException if the wrapper cannot be written as JSON
     */
    public Response callbackReturn(String callback, Object wrapper) throws JsonProcessingException {
        // A null and an empty callback both give plain JSON, written by the JAX-RS provider.
        if (callback == null || callback.isEmpty()) {
            return Response.ok(wrapper, MediaType.APPLICATION_JSON).build();
        }
        // With a callback the body is written here, e.g. callback "cb" gives cb({"code":200,...})
        // as application/javascript.
        String json = CallbackController.mapper.writeValueAsString(wrapper);
        return Response.ok(callback + "(" + json + ")", "application/javascript").build();
    }
}
