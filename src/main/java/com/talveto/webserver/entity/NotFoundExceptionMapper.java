package com.talveto.webserver.entity;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * This class is to handle exceptions
 */
@Provider
public class NotFoundExceptionMapper implements ExceptionMapper<WebApplicationException> {

	// Get Logger
	static final Logger logger = ApplicationContext.getInstance().getLogger();

	// Wraps the exception's status and reason phrase in an OK response
	@Override
	public Response toResponse(WebApplicationException exception) {
		// Get Response from Exception
		Response res = exception.getResponse();

		// Log text
		logger.log(Level.SEVERE, "Error catched: " + exception.getMessage(), exception);

		// Give the answer with the text and status from the Exception
		return Response.ok().entity(new ResponseStringWrapper(res.getStatus(), res.getStatusInfo().getReasonPhrase()))
				.build();
	}
}
