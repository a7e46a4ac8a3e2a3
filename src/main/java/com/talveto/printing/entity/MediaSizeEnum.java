package com.talveto.printing.entity;

/**
 * The paper formats the printing knows.
 */
public enum MediaSizeEnum {
    /**
     * The names are stored as text in the printer configuration, so renaming one leaves stored
     * formats unmatched.
     */
    A4, A5, LABEL_51, LABEL_72, LABEL_80
}
