package com.talveto.webserver.control;

import com.talveto.webserver.entity.ApplicationContext;
import com.talveto.webserver.entity.ResponseStringWrapper;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.core.Response;

/**
 * Turns an exception of an endpoint into its error answer.
 */
public class ExceptionHandler {

    /**
     * Taken from the application context when the class loads, so the context must be usable
     * before this class is first used.
     */
    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    private CallbackController cbCon = new CallbackController();

    /**
     * Logs the exception and answers code 500 with its message.
     *
     * @param ex the exception
     * @param callback JSONP callback name, may be null
     * @return the error response
     */
    public Response handleException(Exception ex, String callback) {
        // Logged before the answer is built, so the stack trace is kept even if writing the answer
        // fails.
        logger.log(Level.SEVERE, ex.getMessage(), ex);
        try {
            // The message may be null, for example for a NullPointerException, and the body then
            // carries a null message.
            return this.cbCon.callbackReturn(callback, new ResponseStringWrapper(500, "error", ex.getMessage()));
        } catch (Exception jex) {
            logger.log(Level.SEVERE, jex.getMessage(), jex);
            // Used when the error body cannot be written: a bare 500 with no body, so a JSONP
            // caller gets no callback.
            return Response.serverError().build();
        }
    }
}
