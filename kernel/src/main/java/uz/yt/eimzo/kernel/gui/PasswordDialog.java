/*
 * Lays out a generic password prompt: a message line, the password field and a box offering to
 * keep the password for six hours, above OK and Cancel. The title, the message and whether the box
 * shows are left to the controlling code, as PasswordFrameController does, which also wires the
 * buttons.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog {

    public JLabel lbMessage;
    public JPasswordField pfPassword;
    public JCheckBox cbSaveTemporary;
    public JButton btnOK;
    public JButton btnCancel;

    public PasswordDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        lbMessage = new JLabel();
        pfPassword = new JPasswordField(20);
        cbSaveTemporary = new JCheckBox("Запомнить пароль на 6 часов");
        btnOK = new JButton("OK");
        btnCancel = new JButton("Отмена");

        setResizable(false);

        // A single column stacks the message, the field and the checkbox in that order.
        JPanel pnPassword = new JPanel(new GridLayout(0, 1, 5, 5));
        pnPassword.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnPassword.add(lbMessage);
        pnPassword.add(pfPassword);
        pnPassword.add(cbSaveTemporary);
        getContentPane().add(pnPassword, BorderLayout.CENTER);

        JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnButtons.add(btnOK);
        pnButtons.add(btnCancel);
        getContentPane().add(pnButtons, BorderLayout.SOUTH);

        // pack here sizes the window for an empty message. A caller that sets the text must pack
        // again, as PasswordFrameController does.
        pack();
    }
}
