/*
 * Shows a fixed warning that the key's password is about to change and the key file will be
 * rewritten. The Continue and Cancel buttons are public fields for the caller to wire, and no
 * title is set.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PasswordChangeWarningDialog extends JDialog {

    public JButton bOk;
    public JButton bCancel;

    public PasswordChangeWarningDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        bOk = new JButton("Продолжить");
        bCancel = new JButton("Отмена");

        setResizable(false);

        // The html wrapper lets the label break lines at the br tags. Plain text in a JLabel stays
        // on one line.
        JLabel lbWarning = new JLabel("<html>Сейчас будет изменен пароль ключа, файл ключа будет перезаписан.<br />"
                + "Запомните новый пароль: без него ключом нельзя будет воспользоваться,<br />"
                + "восстановить пароль невозможно.</html>");
        lbWarning.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        getContentPane().add(lbWarning, BorderLayout.CENTER);

        JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnButtons.add(bOk);
        pnButtons.add(bCancel);
        getContentPane().add(pnButtons, BorderLayout.SOUTH);

        pack();
    }
}
