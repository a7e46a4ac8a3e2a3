package com.talveto.webserver.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Result of one selftest module
 */
@XmlRootElement(name = "module")
public class SelftestModule {

    /**
     * Only the name is fixed; the other fields are filled in while the module runs.
     */
    private final String name;
    /**
     * Boolean, not boolean: the value is null until setSuccess is called, so a module that has not
     * finished has no success value.
     */
    private Boolean success;
    private String result;
    /**
     * Milliseconds; the value stays 0 until setDuration is called.
     */
    private long duration;

    public SelftestModule(String name) {
        this.name = name;
    }

    /**
     * Name of the module.
     *
     * @return the name
     */
    @XmlElement(name = "name")
    public String getName() {
        return this.name;
    }

    /**
     * Whether the module has been successful.
     *
     * @return true on success
     */
    @XmlElement(name = "success")
    public Boolean getSuccess() {
        return this.success;
    }

    /**
     * Whether the module has been successful.
     *
     * @param success true on success
     */
    public void setSuccess(Boolean success) {
        this.success = success;
    }

    /**
     * Result text of the module.
     *
     * @return the result text
     */
    @XmlElement(name = "result")
    public String getResult() {
        return this.result;
    }

    /**
     * Result text of the module.
     *
     * @param result the result text
     */
    public void setResult(String result) {
        this.result = result;
    }

    /**
     * Duration of the module in milliseconds.
     *
     * @return the duration
     */
    @XmlElement(name = "duration")
    public long getDuration() {
        return this.duration;
    }

    /**
     * Duration of the module in milliseconds.
     *
     * @param duration the duration
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }
}
