/*
 * Shows ChooseReaderDialog modally and reports which reader was picked. chooseReader blocks until
 * the dialog is hidden. getReaderName then returns the chosen name, or null after Cancel, after
 * closing the window, or if chooseReader was never called.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.ChooseReaderDialog;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;

public class ChooseReaderController {
	private String readerName;

	public void chooseReader() {
		// Reset so a name from an earlier call cannot carry into this one.
		readerName = null;
		final ChooseReaderDialog d = new ChooseReaderDialog(null, true);
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		d.setAlwaysOnTop(true);
		d.setAutoRequestFocus(true);

		d.btnRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Any error while listing terminals is shown as a warning and leaves the list
					// unchanged.
					d.cbReader.setModel(new DefaultComboBoxModel<String>(IDCardPlugin.listCardTerminals().toArray(new String[0])));
				} catch (Throwable t) {
					JOptionPane.showMessageDialog(d, t.getMessage(), "Внимание", JOptionPane.WARNING_MESSAGE);
				}
			}
		});
		d.btnOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (d.cbReader.getSelectedItem() == null) {
					JOptionPane.showMessageDialog(d, "Выберите считыватель", "Внимание", JOptionPane.WARNING_MESSAGE);
					return;
				}
				readerName = (String) d.cbReader.getSelectedItem();
				d.setVisible(false);
			}
		});
		d.btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				readerName = null;
				d.setVisible(false);
			}
		});
		// Fills the list once before the dialog opens, so the user does not first see it empty.
		d.btnRefresh.doClick();
		d.setLocationRelativeTo(null);
		// Modal, so this blocks until OK, Cancel or closing hides the window. dispose then
		// releases it.
		d.setVisible(true);
		d.dispose();
	}

	public String getReaderName() {
		return readerName;
	}
}
