package com.talveto.webserver.boundary;

import java.util.ResourceBundle;
import javax.swing.JFrame;

public class AboutFrame extends JFrame {
    // SKELETON: replace with the real implementation
    public AboutFrame(ResourceBundle bundle) { }
    public void checkAndUpdate() { }
}
