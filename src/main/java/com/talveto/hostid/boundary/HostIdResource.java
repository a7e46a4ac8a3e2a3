package com.talveto.hostid.boundary;

import com.talveto.hostid.HostIdV3;
import com.talveto.security.control.SecurityController;
import com.talveto.webserver.control.CallbackController;
import com.talveto.webserver.control.ExceptionHandler;
import com.talveto.webserver.entity.ResponseStringWrapper;

import java.net.InetAddress;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * REST Web Service
 *
 */
@Path("hostident")
public class HostIdResource {

    /**
     * A fresh set of controllers is created with each resource instance.
     */
    SecurityController secCon = new SecurityController();

    CallbackController cbCon = new CallbackController();

    ExceptionHandler exHan = new ExceptionHandler();


    /**
     * Returns the name of the local host.
     * @param callback JSONP callback string
     * @param unsignedTokenString securityrelevant tokenstring
     * @param datestring  string containing current date
     * @param signedTokenString signed token string
     * @return an instance of javax.ws.rs.core.Response
     */
    @GET
    @Path("/hostname")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHostName(
            @QueryParam("callback") String callback,
            @QueryParam("unsignedtokenstring") String unsignedTokenString,
            @QueryParam("datestring") String datestring,
            @QueryParam("signedtoken") String signedTokenString
    ){

        try {

            // Every endpoint returns the code 16010 on a failed token check, wrapped through the
            // JSONP callback rather than as an HTTP error status.
            if(!secCon.tokenCheck(unsignedTokenString, datestring, signedTokenString)){
                ResponseStringWrapper wrapper = new ResponseStringWrapper(16010, "error", "security token is invalid");
                return cbCon.callbackReturn(callback, wrapper);
            }

            // Resolves the local host; lookup failures go to the shared exception handler.
            String result = InetAddress.getLocalHost().getHostName();
            ResponseStringWrapper wrapper = new ResponseStringWrapper(200, "success", "hostident successfully determined", result);
            return cbCon.callbackReturn(callback, wrapper);

        } catch (Exception ex) {
            return exHan.handleException(ex, callback);
        }

    }


    /**
     * Returns the encrypted host id.
     * @param callback JSONP callback string
     * @param unsignedTokenString securityrelevant tokenstring
     * @param datestring  string containing current date
     * @param signedTokenString signed token string
     * @return an instance of javax.ws.rs.core.Response
     */
    @GET
    @Path("/hostid")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getHostId(
            @QueryParam("callback") String callback,
            @QueryParam("unsignedtokenstring") String unsignedTokenString,
            @QueryParam("datestring") String datestring,
            @QueryParam("signedtoken") String signedTokenString
    ){

        try {

            if(!secCon.tokenCheck(unsignedTokenString, datestring, signedTokenString)){
                ResponseStringWrapper wrapper = new ResponseStringWrapper(16010, "error", "security token is invalid");
                return cbCon.callbackReturn(callback, wrapper);
            }

            HostIdV3 hid = HostIdV3.getInstance();
            // Can return "" when encryption or key loading failed, and that still goes out as a
            // 200 success. A missing serial throws instead and is handled below.
            String result = hid.getHostId();

            ResponseStringWrapper wrapper = new ResponseStringWrapper(200, "success", "hostident successfully determined", result);
            return cbCon.callbackReturn(callback, wrapper);

        } catch (Exception ex) {
            return exHan.handleException(ex, callback);
        }

    }

}
