package com.talveto.webserver.boundary;

import com.talveto.webserver.entity.ApplicationContext;
import com.talveto.webserver.entity.UserConfiguration;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Lets the user choose the language, which is stored in the user configuration.
 */
public class SettingsFrame extends JFrame {

    private static final String GERMAN_NAME = "Deutsch";
    private static final String ENGLISH_NAME = "English";
    private static final Logger logger = ApplicationContext.getInstance().getLogger();
    /**
     * The displayed names, not language codes, are the items; saveLanguage maps them back to
     * codes.
     */
    private final JComboBox<String> languageBox = new JComboBox<>(new String[]{GERMAN_NAME, ENGLISH_NAME});

    /**
     * Builds the frame with the configured language selected.
     *
     * @param bundle the texts in the user's language
     */
    public SettingsFrame(ResourceBundle bundle) {
        super(bundle.getString("settings"));
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // The uppercased three-letter code of Germany, "DEU", the form stored in the user
        // configuration.
        String german = Locale.GERMANY.getISO3Language().toUpperCase();
        String configLang = ApplicationContext.getInstance().getUserConfiguration().getLanguage();
        // Any other stored value, including null, selects English.
        this.languageBox.setSelectedItem(german.equals(configLang) ? GERMAN_NAME : ENGLISH_NAME);
        JButton saveButton = new JButton(bundle.getString("save"));
        saveButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                SettingsFrame.this.saveLanguage();
            }
        });
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        panel.add(new JLabel(bundle.getString("language")));
        panel.add(this.languageBox);
        panel.add(saveButton);
        this.add(panel);
        // Sized here, so that the caller's setLocationRelativeTo centres the frame.
        this.pack();
    }

    /**
     * Stores the chosen language as "DEU" or "ENG" and closes the frame.
     */
    private void saveLanguage() {
        UserConfiguration uconfig = ApplicationContext.getInstance().getUserConfiguration();
        if (GERMAN_NAME.equals(this.languageBox.getSelectedItem())) {
            uconfig.setLanguage(Locale.GERMANY.getISO3Language().toUpperCase());
        } else {
            // Stores "ENG" from the three-letter code of the US locale.
            uconfig.setLanguage(Locale.US.getISO3Language().toUpperCase());
        }
        try {
            uconfig.save();
        } catch (IOException ex) {
            // A failed save is only logged; the language is already set and the frame still
            // closes.
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        // The tray relabels its menu when this frame is deactivated, but closing it does not
        // deactivate it everywhere (not on X11 when opened from the tray menu), so tell the
        // listeners here.
        this.processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_DEACTIVATED));
        // Disposed after the event, so the listeners run while the frame still exists.
        this.dispose();
    }
}
