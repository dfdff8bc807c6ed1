/*
 * Lays out the form for creating a new key file: a drive choice, the resulting file path, the
 * password entered twice and a show-password box. All widgets are public and start empty. Other
 * code fills the drive list and path and compares the two passwords, since the dialog checks
 * nothing itself.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class PKINewPFXDialog extends JDialog {

    public JComboBox<String> cbSelectPath;
    public JLabel lbPath;
    public JPasswordField fPassword;
    public JPasswordField fPassword1;
    public JCheckBox cbShowPassword;
    public JButton btnOk;
    public JButton btnCancel;

    public PKINewPFXDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        cbSelectPath = new JComboBox<>();
        lbPath = new JLabel();
        // Both fields are 20 columns wide. The second one lets calling code check that the two
        // entries match.
        fPassword = new JPasswordField(20);
        fPassword1 = new JPasswordField(20);
        cbShowPassword = new JCheckBox("Показать пароль");
        btnOk = new JButton("OK");
        btnCancel = new JButton("Отмена");

        setTitle("Новый ключ");
        setResizable(false);

        JPanel pnFields = new JPanel(new GridLayout(0, 2, 5, 5));
        pnFields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnFields.add(new JLabel("Диск:"));
        pnFields.add(cbSelectPath);
        pnFields.add(new JLabel("Файл ключа:"));
        pnFields.add(lbPath);
        pnFields.add(new JLabel("Пароль (цифры):"));
        pnFields.add(fPassword);
        pnFields.add(new JLabel("Повторите пароль:"));
        pnFields.add(fPassword1);
        // An empty label fills the left cell so the checkbox lands in the right column of the
        // two-column grid.
        pnFields.add(new JLabel());
        pnFields.add(cbShowPassword);
        getContentPane().add(pnFields, BorderLayout.CENTER);

        JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnButtons.add(btnOk);
        pnButtons.add(btnCancel);
        getContentPane().add(pnButtons, BorderLayout.SOUTH);

        pack();
    }
}
