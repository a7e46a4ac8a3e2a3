package com.talveto.webserver.entity;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of an endpoint's answer with a list of strings as result
 */
@JsonRootName("responselistwrapper")
@XmlRootElement(name = "responselistwrapper")
public class ResponseListWrapper {

    /**
     * Set only in the constructor; serialised through the annotated getters.
     */
    private int code;
    private String status;
    private String message;
    private List<String> result;

    /**
     * The list is kept as given and not copied, so later changes to it show in the answer. A null
     * list passes through as null.
     */
    public ResponseListWrapper(int code, String status, String message, List<String> result) {
        this.code = code;
        this.status = status;
        this.message = message;
        this.result = result;
    }

    /**
     * Code of the answer: 200 on success, else an error code.
     *
     * @return the code
     */
    @XmlElement(name = "code")
    public int getCode() {
        // The code travels in the body only. callbackReturn sends every answer as HTTP 200, so
        // this code can differ from the response status.
        return this.code;
    }

    /**
     * Status of the answer, "success" or "error".
     *
     * @return the status
     */
    @XmlElement(name = "status")
    public String getStatus() {
        return this.status;
    }

    /**
     * Message of the answer.
     *
     * @return the message
     */
    @XmlElement(name = "message")
    public String getMessage() {
        return this.message;
    }

    /**
     * Result of the answer.
     *
     * @return the result
     */
    @XmlElement(name = "result")
    public List<String> getResult() {
        return this.result;
    }
}
