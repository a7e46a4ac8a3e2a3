package com.talveto.webserver.entity;

import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Wrapper for selftest results
 */
@JsonRootName("selftestresponse")
@XmlRootElement(name = "selftestresponse")
public class SelftestResponse {

    /**
     * Not set by the no-arg constructor; it stays null until setModules() is called.
     */
    private List<SelftestModule> modules;
    
    public SelftestResponse() {
        
    }

    public SelftestResponse(List<SelftestModule> modules) {
        this.modules = modules;

    }
    
    /**
     * Returns the success value.
     * 
     * @return True if all modules have been successful, otherwise false
     */
    @XmlElement(name = "success")
    public Boolean isSuccess() {
        return this.modules.stream().allMatch((t) -> t.getSuccess());
    }

    /**
     * List of successful and errored modules.
     * 
     * @return List of successful and errored modules.
     */
    @XmlElement(name = "modules")
    public List<SelftestModule> getModules() {
        return this.modules;
    }

    /**
     * List of successful and errored modules.
     * 
     * @param modules List of successful and errored modules.
     */
    public void setModules(List<SelftestModule> modules) {
        this.modules = modules;
    }
}
