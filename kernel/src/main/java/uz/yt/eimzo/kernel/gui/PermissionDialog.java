/*
 * Asks whether a web site may use the program. lDomain is left empty for the caller to fill with
 * the requesting domain, and the Allow and Deny buttons are public for the caller to wire.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PermissionDialog extends JDialog {

    public JLabel lDomain;
    public JButton btnAllow;
    public JButton btnDeny;

    public PermissionDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        lDomain = new JLabel();
        btnAllow = new JButton("Разрешить");
        btnDeny = new JButton("Запретить");

        setTitle("Разрешение");
        setResizable(false);

        // One column stacks the question, the domain and the final prompt.
        JPanel pnMessage = new JPanel(new GridLayout(0, 1, 5, 5));
        pnMessage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnMessage.add(new JLabel("Веб-сайт запрашивает доступ к E-IMZO:"));
        pnMessage.add(lDomain);
        pnMessage.add(new JLabel("Разрешить доступ?"));
        getContentPane().add(pnMessage, BorderLayout.CENTER);

        JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnButtons.add(btnAllow);
        pnButtons.add(btnDeny);
        getContentPane().add(pnButtons, BorderLayout.SOUTH);

        pack();
    }
}
