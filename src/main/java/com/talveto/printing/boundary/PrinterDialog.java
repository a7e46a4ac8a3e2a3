package com.talveto.printing.boundary;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class PrinterDialog extends JDialog {
    // SKELETON: replace with the real implementation
    public PrinterDialog(JFrame parent, boolean modal) { super(parent, modal); }
}
