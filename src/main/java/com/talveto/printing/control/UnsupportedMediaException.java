package com.talveto.printing.control;

/**
 * Thrown when a print service does not support the requested media.
 */
public class UnsupportedMediaException extends Exception {

    /**
     * Carries only a message, no cause.
     */
    public UnsupportedMediaException(String message) {
        super(message);
    }
}
