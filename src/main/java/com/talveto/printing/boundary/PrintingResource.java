package com.talveto.printing.boundary;

import com.talveto.printing.control.PrintingController;
import com.talveto.security.control.SecurityController;
import com.talveto.webserver.control.CallbackController;
import com.talveto.webserver.control.ExceptionHandler;
import com.talveto.webserver.entity.ResponseListWrapper;
import com.talveto.webserver.entity.ResponseStringWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.print.PrintService;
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
@Path("printing")
public class PrintingResource {

    PrintingController printCon = new PrintingController();

    SecurityController secCon = new SecurityController();

    CallbackController cbCon = new CallbackController();

    ExceptionHandler exHan = new ExceptionHandler();


    /**
     * Returns the printer list, default printer first, the others sorted by name.
     * @param callback JSONP callback string
     * @param unsignedTokenString securityrelevant tokenstring
     * @param datestring  string containing current date
     * @param signedTokenString signed token string
     * @return an instance of javax.ws.rs.core.Response
     */
    @GET
    @Path("/printerlist")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJSONPrinterList(
            @QueryParam("callback") String callback,
            @QueryParam("unsignedtokenstring") String unsignedTokenString,
            @QueryParam("datestring") String datestring,
            @QueryParam("signedtoken") String signedTokenString
    ){

        try {

            if(!secCon.tokenCheck(unsignedTokenString, datestring, signedTokenString)){
                ResponseStringWrapper swrapper = new ResponseStringWrapper(16010, "error", "security token is invalid");
                return cbCon.callbackReturn(callback, swrapper);
            }

            // The default printer always comes first, even when it is null or not in the list.
            String defPrint = printCon.getDefaultPrinter();
            List<PrintService> list = printCon.getPrinterList();

            List<String> result = new ArrayList<String>();
            List<String> temp = new ArrayList<>();
            result.add(defPrint);

            for (PrintService print : list) {
                // Removes the default from the rest so it is not listed twice; compared exactly,
                // case-sensitive.
                if(!print.getName().equals(defPrint)){
                    temp.add(print.getName());
                }
            }

            // Sorted case-insensitively; names that differ only in case keep their original order,
            // since the sort is stable.
            Collections.sort(temp, String.CASE_INSENSITIVE_ORDER);
            result.addAll(temp);

            // With no default printer the list starts with a null entry.
            ResponseListWrapper wrapper = new ResponseListWrapper(200, "success", "printerlist successfully fetched", result);
            return cbCon.callbackReturn(callback, wrapper);

        } catch (Exception ex) {
            return exHan.handleException(ex, callback);
        }

    }


    /**
     * Returns the default printer.
     * @param callback JSONP callback string
     * @param unsignedTokenString securityrelevant tokenstring
     * @param datestring string containing current date
     * @param signedTokenString signed token string
     * @return an instance of javax.ws.rs.core.Response
     */
    @GET
    @Path("/defaultprinter")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getDefaultPrinter(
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

            String result = printCon.getDefaultPrinter();
            ResponseStringWrapper wrapper = new ResponseStringWrapper(200, "success", "defaultprinter successfully fetched", result);
            return cbCon.callbackReturn(callback, wrapper);

        } catch (Exception ex) {
           return exHan.handleException(ex, callback);
        }

    }


    /**
     * Opens the printing setup.
     * @param callback JSONP callback string
     * @param unsignedTokenString securityrelevant tokenstring
     * @param datestring string containing current date
     * @param signedTokenString signed token string
     * @return an instance of javax.ws.rs.core.Response
     */
    @GET
    @Path("/printingsetup")
    @Produces(MediaType.APPLICATION_JSON)
    public Response setupPrinting(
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

            // Opens a dialog on the local machine; the response is sent only after this call
            // returns.
            printCon.setupPrinting();
            ResponseStringWrapper wrapper = new ResponseStringWrapper(200, "success", "setup menu successfully opened");
            return cbCon.callbackReturn(callback, wrapper);

        } catch (Exception ex) {
           return exHan.handleException(ex, callback);
        }

    }


    /**
     * Prints a PDF.
     * @param printername PDF printer name
     * @param url absolute and reachable URL to the PDF
     * @param cookie complete cookiestring
     * @param copies number of copies to print
     * @param callback JSONP callback string
     * @param unsignedTokenString securityrelevant tokenstring
     * @param datestring string containing current date
     * @param signedTokenString signed token string
     * @param printerJobName name of the print job
     * @return an instance of javax.ws.rs.core.Response
     */
    @GET
    @Path("/printpdf")
    @Produces(MediaType.APPLICATION_JSON)
    public Response printPDF(
            @QueryParam("printername")String printername,
            @QueryParam("url")String url,
            @QueryParam("cookieString")String cookie,
            @QueryParam("copies") int copies,
            @QueryParam("callback") String callback,
            @QueryParam("unsignedtokenstring") String unsignedTokenString,
            @QueryParam("datestring") String datestring,
            @QueryParam("signedtoken") String signedTokenString,
            @QueryParam("jobname") String printerJobName
    ){

        // A missing copies parameter binds to 0, and negative values are also forced to 1.
        if(copies <= 0 ){
            copies = 1;
        }

        // An empty or missing name falls back to the default printer; this runs before the token
        // check, so it runs even for rejected requests.
        if(printername == null || printername.isEmpty()){
            printername = printCon.getDefaultPrinter();
        }

        try {

            if(!secCon.tokenCheck(unsignedTokenString, datestring, signedTokenString)){
                ResponseStringWrapper wrapper = new ResponseStringWrapper(16010, "error", "security token is invalid");
                return cbCon.callbackReturn(callback, wrapper);
            }

            // The URL and cookie pass through unchecked; the controller fetches and prints the
            // document.
            printCon.printPDF(url, printername, copies, cookie, printerJobName);

            ResponseStringWrapper wrapper = new ResponseStringWrapper(200, "success", "successfully printed");
            return cbCon.callbackReturn(callback, wrapper);

        } catch (Exception ex) {
           return exHan.handleException(ex, callback);
        }
    }


    /**
     * Prints an HTML page.
     * @param printername HTML printer name
     * @param url absolute and reachable URL to the HTML page
     * @param cookie complete cookiestring
     * @param copies number of copies to print
     * @param callback JSONP callback string
     * @param unsignedTokenString securityrelevant tokenstring
     * @param datestring string containing current date
     * @param signedTokenString signed token string
     * @param plain flag that indicates if request is plain HTML
     * @param printerJobName name of the print job
     * @return an instance of javax.ws.rs.core.Response
     */
    @GET
    @Path("/printHtml")
    @Produces(MediaType.APPLICATION_JSON)
    public Response printUrl(
            @QueryParam("printername")String printername,
            @QueryParam("url")String url,
            @QueryParam("copies") int copies,
            @QueryParam("callback") String callback,
            @QueryParam("cookieString")String cookie,
            @QueryParam("unsignedtokenstring") String unsignedTokenString,
            @QueryParam("datestring") String datestring,
            @QueryParam("signedtoken") String signedTokenString,
            @QueryParam("plain") boolean plain,
            @QueryParam("jobname") String printerJobName
    ){

        // Same defaults as printpdf: copies become at least 1, and the default printer is filled
        // in before the token check.
        if(copies <= 0 ){
            copies = 1;
        }

        if(printername == null || printername.isEmpty()){
            printername = printCon.getDefaultPrinter();
        }

        try {

            if(!secCon.tokenCheck(unsignedTokenString, datestring, signedTokenString)){
                ResponseStringWrapper wrapper = new ResponseStringWrapper(16010, "error", "security token is invalid");
                return cbCon.callbackReturn(callback, wrapper);
            }

            // Success is reported when this call returns without throwing; any exception goes to
            // the shared handler.
            printCon.printExtendedHTML(url, printername, copies, cookie, plain, printerJobName);

            ResponseStringWrapper wrapper = new ResponseStringWrapper(200, "success", "successfully printed");
            return cbCon.callbackReturn(callback, wrapper);

        } catch (Exception ex) {
            return exHan.handleException(ex, callback);
        }
    }


}
