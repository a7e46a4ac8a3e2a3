/*
 * Builds a printer setup dialog from the print services and the MediaSizeEnum names that
 * PrinterUtils and the enum supply, preset from the stored PrinterConfig. The one PrinterUtils
 * instance both reads the stored configuration when the dialog opens and stores the new one on OK.
 * OK builds a fresh PrinterConfig from the two selected strings, stores it, logs it and closes the
 * dialog. Cancel closes the dialog without storing anything.
 */
package com.talveto.printing.boundary;

import com.talveto.printing.control.PrinterConfig;
import com.talveto.printing.control.PrinterUtils;
import com.talveto.printing.entity.MediaSizeEnum;
import com.talveto.webserver.control.BundleManager;
import com.talveto.webserver.entity.ApplicationContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.print.PrintService;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Printing setup: the printer and the paper format to print on, stored in the printer
 * configuration.
 */
public class PrinterDialog extends JDialog {

    private static final Logger logger = ApplicationContext.getInstance().getLogger();

    /**
     * The same instance reads the stored configuration in the constructor and stores the new one
     * in the OK listener.
     */
    private final PrinterUtils printerUtils = new PrinterUtils();
    private final JComboBox<String> printerBox = new JComboBox<>();
    private final JComboBox<String> paperFormatBox = new JComboBox<>();

    /**
     * Creates the dialog, preset from the stored printer configuration.
     *
     * @param parent the parent frame
     * @param modal true for a modal dialog
     */
    public PrinterDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        ResourceBundle bundle = BundleManager.getInstance().getBundle();
        setTitle(bundle.getString("printerDialogTitle"));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Printers are listed by name in the order getPrintServices returns them, so the stored
        // printer name matches by string equality.
        for (PrintService printService : this.printerUtils.getPrintServices()) {
            this.printerBox.addItem(printService.getName());
        }
        for (MediaSizeEnum mediaSize : MediaSizeEnum.values()) {
            // The enum constant name is listed, matching the form PrinterConfig keeps its paper
            // format in, so setSelectedItem below can find it.
            this.paperFormatBox.addItem(mediaSize.name());
        }
        // Values not in the lists leave the first entry selected.
        PrinterConfig pc = this.printerUtils.getPrinterConfig();
        this.printerBox.setSelectedItem(pc.getPrinterName());
        this.paperFormatBox.setSelectedItem(pc.getPaperFormat());

        // Two rows of two cells, each label to the left of its combo box.
        JPanel fields = new JPanel(new GridLayout(2, 2, 10, 10));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel(bundle.getString("printerDialogPrinter")));
        fields.add(this.printerBox);
        fields.add(new JLabel(bundle.getString("printerDialogPaperFormat")));
        fields.add(this.paperFormatBox);

        JButton okButton = new JButton(bundle.getString("printerDialogOk"));
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // With no print services the printer box is empty, its selected item is null, and
                // that null becomes the stored printer name.
                PrinterConfig config = new PrinterConfig((String) PrinterDialog.this.printerBox.getSelectedItem(),
                        (String) PrinterDialog.this.paperFormatBox.getSelectedItem());
                PrinterDialog.this.printerUtils.store(config);
                logger.info("Printer configuration stored: " + config.getPrinterName() + ", "
                        + config.getPaperFormat());
                dispose();
            }
        });
        JButton cancelButton = new JButton(bundle.getString("printerDialogCancel"));
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        // Pressing Enter anywhere in the dialog runs the OK listener and stores the selection.
        getRootPane().setDefaultButton(okButton);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Sizing comes first, because setLocationRelativeTo centres the dialog on the parent using
        // its current size.
        pack();
        setLocationRelativeTo(parent);
    }
}
