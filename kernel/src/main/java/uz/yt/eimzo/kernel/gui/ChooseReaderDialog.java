/*
 * Lays out a modal window for picking a card reader: a list with a refresh button, then OK and
 * Cancel. The widgets are public fields so ChooseReaderController can fill the list and attach the
 * actions. The dialog registers no listeners of its own.
 */
package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ChooseReaderDialog extends JDialog {

    /**
     * Starts empty and is filled by the code that shows the dialog.
     */
    public JComboBox<String> cbReader;
    public JButton btnRefresh;
    public JButton btnOK;
    public JButton btnCancel;

    public ChooseReaderDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
    }

    private void initComponents() {
        cbReader = new JComboBox<>();
        btnRefresh = new JButton("Обновить");
        btnOK = new JButton("OK");
        btnCancel = new JButton("Отмена");

        setTitle("Считыватель ID-карты");
        setResizable(false);

        JPanel pnReader = new JPanel(new BorderLayout(5, 5));
        pnReader.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnReader.add(new JLabel("Выберите считыватель ID-карты:"), BorderLayout.NORTH);
        pnReader.add(cbReader, BorderLayout.CENTER);
        pnReader.add(btnRefresh, BorderLayout.EAST);
        getContentPane().add(pnReader, BorderLayout.CENTER);

        JPanel pnButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        pnButtons.add(btnOK);
        pnButtons.add(btnCancel);
        getContentPane().add(pnButtons, BorderLayout.SOUTH);

        pack();
        // pack first works out the needed height, then the width is fixed at 400 pixels while
        // keeping that height.
        setSize(400, getHeight());
    }
}
