package com.talveto.logdisplay.boundary;

import com.talveto.webserver.entity.ApplicationContext;

import java.awt.Font;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the log file of the program, read-only.
 */
public class LogDisplay extends JFrame {

    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    /**
     * Builds the frame with the content of the log file at the logging path of the user
     * configuration.
     *
     * @param bundle the texts in the user's language
     */
    public LogDisplay(ResourceBundle bundle) {
        super(bundle.getString("logFileMenue"));
        // Closing disposes only this frame; the program keeps running.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // 30 rows by 100 columns set the preferred size that pack uses.
        JTextArea textArea = new JTextArea(30, 100);
        textArea.setEditable(false);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        String path = ApplicationContext.getInstance().getUserConfiguration().getLoggingPath();
        try {
            // The handler writes the file in the platform's default charset.
            textArea.setText(new String(Files.readAllBytes(Paths.get(path))));
        } catch (IOException ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
            // On a read failure the frame still opens, showing the message with the path in place
            // of the log.
            textArea.setText(MessageFormat.format(bundle.getString("logFileUnreadable"), path));
        }
        this.add(new JScrollPane(textArea));
        // Sized here, so that the caller's setLocationRelativeTo centres the frame.
        this.pack();
    }
}
