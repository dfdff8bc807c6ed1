/*
 * Lays out a window for entering an ID card's PIN beside the certificate details of the chosen
 * reader's card. Every widget is a public field that starts blank or empty. The controlling code
 * fills the reader list, the lbCertSN, lbValidity, lbFIO and lbPINFL labels and the error text,
 * and attaches the button actions. Nothing in this class reacts to input.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class IDCardPINCodeDialog extends JDialog {

    public JComboBox<String> cbReader;
    public JButton btnRefresh;
    public JLabel lbCertSN;
    public JLabel lbValidity;
    public JLabel lbFIO;
    public JLabel lbPINFL;
    public JPasswordField pfPINCode;
    public JLabel lbErrorMessage;
    public JButton btnOK;
    public JButton btnCancel;

    public IDCardPINCodeDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        cbReader = new JComboBox<>();
        btnRefresh = new JButton("Обновить");
        lbCertSN = new JLabel();
        lbValidity = new JLabel();
        lbFIO = new JLabel();
        lbPINFL = new JLabel();
        // Eight is only the field's display width in columns. The length of what is typed is not
        // limited.
        pfPINCode = new JPasswordField(8);
        lbErrorMessage = new JLabel();
        btnOK = new JButton("OK");
        btnCancel = new JButton("Отмена");

        setTitle("PIN-код ID-карты");
        setResizable(false);

        // The nested panel lets the reader list and its refresh button share one grid cell.
        JPanel pnReader = new JPanel(new BorderLayout(5, 5));
        pnReader.add(cbReader, BorderLayout.CENTER);
        pnReader.add(btnRefresh, BorderLayout.EAST);

        // Two-column grid with any number of rows. Captions and values are added in pairs, so each
        // caption sits left of its value, and adding one without the other shifts every later row.
        JPanel pnFields = new JPanel(new GridLayout(0, 2, 5, 5));
        pnFields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnFields.add(new JLabel("Считыватель:"));
        pnFields.add(pnReader);
        pnFields.add(new JLabel("Серийный номер:"));
        pnFields.add(lbCertSN);
        pnFields.add(new JLabel("Срок действия:"));
        pnFields.add(lbValidity);
        pnFields.add(new JLabel("Ф.И.О.:"));
        pnFields.add(lbFIO);
        pnFields.add(new JLabel("ПИНФЛ:"));
        pnFields.add(lbPINFL);
        pnFields.add(new JLabel("PIN-код:"));
        pnFields.add(pfPINCode);
        getContentPane().add(pnFields, BorderLayout.CENTER);

        JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnButtons.add(btnOK);
        pnButtons.add(btnCancel);
        // The error line sits above the buttons in the bottom area, outside the grid.
        JPanel pnBottom = new JPanel(new BorderLayout());
        lbErrorMessage.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        pnBottom.add(lbErrorMessage, BorderLayout.CENTER);
        pnBottom.add(pnButtons, BorderLayout.SOUTH);
        getContentPane().add(pnBottom, BorderLayout.SOUTH);

        // Uses a fixed size instead of pack, so label text set later does not change the window's
        // size.
        setSize(520, 300);
    }
}
