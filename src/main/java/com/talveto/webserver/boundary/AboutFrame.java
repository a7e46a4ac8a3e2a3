package com.talveto.webserver.boundary;

import com.talveto.notification.control.NotificationController;
import com.talveto.webserver.entity.ApplicationContext;

import java.awt.Font;
import java.awt.GridLayout;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the name and the version of the program and whether an update is due.
 */
public class AboutFrame extends JFrame {

    private static final Logger logger = ApplicationContext.getInstance().getLogger();
    private final ResourceBundle bundle;
    /**
     * One controller serves both the version label and the update check.
     */
    private final NotificationController notCon = new NotificationController();
    private final JLabel updateLabel;

    /**
     * Builds the frame; the update state reads "checking" until checkAndUpdate runs.
     *
     * @param bundle the texts in the user's language
     */
    public AboutFrame(ResourceBundle bundle) {
        super(bundle.getString("about"));
        this.bundle = bundle;
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel panel = new JPanel(new GridLayout(0, 1, 0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(16, 24, 16, 24));
        JLabel nameLabel = new JLabel(bundle.getString("aboutName"));
        nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD));
        panel.add(nameLabel);
        panel.add(new JLabel(MessageFormat.format(bundle.getString("aboutVersion"),
                this.notCon.getRunningVersion())));
        this.updateLabel = new JLabel(bundle.getString("updateChecking"));
        panel.add(this.updateLabel);
        this.add(panel);
        // Sized here, so that the caller's setLocationRelativeTo centres the frame.
        this.pack();
    }

    /**
     * Asks the version service and shows whether an update is required, available or not, or
     * that the check failed.
     */
    public void checkAndUpdate() {
        // Both requests run on the calling thread; the label changes only after both have answered
        // or one has failed.
        try {
            // If either request fails, the label shows "updateFailed", even when the other
            // answered.
            String requiredVersion = this.notCon.getRequiredVersion();
            String latestVersion = this.notCon.getLatestVersion();
            // As in the tray: a required update outranks an available one.
            if (this.notCon.versionCompare(requiredVersion)) {
                this.updateLabel.setText(MessageFormat.format(this.bundle.getString("updateRequired"),
                        requiredVersion));
            } else if (this.notCon.versionCompare(latestVersion)) {
                this.updateLabel.setText(MessageFormat.format(this.bundle.getString("updateAvailable"),
                        latestVersion));
            } else {
                this.updateLabel.setText(this.bundle.getString("updateNone"));
            }
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // The frame stays open and shows the failure; only the log has the cause.
            this.updateLabel.setText(this.bundle.getString("updateFailed"));
        }
        // Packed again because the new text may be wider than the "checking" text.
        this.pack();
    }
}
