package com.talveto.webserver.boundary;

import java.util.ResourceBundle;
import javax.swing.JFrame;

public class SettingsFrame extends JFrame {
    // SKELETON: replace with the real implementation
    public SettingsFrame(ResourceBundle bundle) { }

}
