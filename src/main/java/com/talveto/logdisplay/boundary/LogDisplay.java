package com.talveto.logdisplay.boundary;

import java.util.ResourceBundle;
import javax.swing.JFrame;

public class LogDisplay extends JFrame {
    // SKELETON: replace with the real implementation
    public LogDisplay(ResourceBundle bundle) { }
}
