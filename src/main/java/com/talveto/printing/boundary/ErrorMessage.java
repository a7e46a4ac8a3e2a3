package com.talveto.printing.boundary;

/**
 * Error message of the printing; PrintingController only creates it.
 */
public class ErrorMessage {
}
