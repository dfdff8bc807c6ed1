/*
 * Shows a modal dialog where the user picks a target directory from a given set and types a
 * numeric password twice, and returns the choice as a PFXInfo. The dialog runs inside
 * Application.activateApp and blocks until OK or Cancel hides it. It is then disposed and the info
 * filled by the OK listener is returned. That info stays not ok after Cancel or when the window is
 * closed.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.gui.PKINewPFXDialog;

public class PKINewPFXController {
	public class PFXInfo {
		private boolean ok;
		private String path;
		private String password;

		public boolean isOk() {
			return ok;
		}

		public String getPassword() {
			return password;
		}

		public String getPath() {
			return path;
		}
	}

	public PKINewPFXController.PFXInfo getPFXInfo(Set<String> disks, String filePath) {
		return Application.activateApp(new Callable<PKINewPFXController.PFXInfo>() {
			@Override
			public PKINewPFXController.PFXInfo call() throws Exception {
				final PKINewPFXController.PFXInfo info = new PKINewPFXController.PFXInfo();
				final PKINewPFXDialog d = new PKINewPFXDialog(null, true);
				d.setAlwaysOnTop(true);
				d.setAutoRequestFocus(true);
				d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

				// Entries follow the iteration order of the given set.
				final DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(disks.toArray(new String[0]));
				d.cbSelectPath.setModel(model);
				d.cbSelectPath.setEditable(false);

				d.cbSelectPath.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						Object itm = model.getSelectedItem();
						String dir = itm!=null?itm.toString():"?";
						// Builds the path shown in lbPath: "D:\" already ends with the Windows
						// separator and gives "D:\" + filePath, while "/media/usb" gives
						// "/media/usb/" + filePath. With nothing selected the directory part shows
						// as "?".
						String fullPath = dir.endsWith(File.separator)?dir+filePath:dir+File.separator+filePath;
						d.lbPath.setText(fullPath);
					}
				});
				// Going through -1 first forces a selection event, so the path label is filled
				// even when index 0 was already selected.
				if (model.getSize()>0) {
					d.cbSelectPath.setSelectedIndex(-1);
					d.cbSelectPath.setSelectedIndex(0);
				} else {
					d.cbSelectPath.setSelectedIndex(-1);
				}

				d.cbShowPassword.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						if (d.cbShowPassword.isSelected()) {
							// Echo character 0 shows the typed text; the bullet hides it again.
							d.fPassword.setEchoChar((char)0);
							d.fPassword1.setEchoChar((char)0);
						} else {
							d.fPassword.setEchoChar('\u2022');
							d.fPassword1.setEchoChar('\u2022');
						}
					}
				});

				d.btnOk.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						String pass1 = new String(d.fPassword.getPassword());
						String pass2 = new String(d.fPassword1.getPassword());

						// The pattern needs at least one digit, so an empty password is rejected
						// too; only the first field is checked here, and the second must then
						// equal it.
						if (!pass1.matches("^[0-9]+$")) {
							JOptionPane.showMessageDialog(d, "Пароль должен состоять из цифр", "Внимание", JOptionPane.WARNING_MESSAGE);
							return;
						}

						if (!pass1.equals(pass2)) {
							JOptionPane.showMessageDialog(d, "Пароли не совпадают", "Внимание", JOptionPane.WARNING_MESSAGE);
							return;
						}

						Object itm = model.getSelectedItem();
						if (itm == null) {
							JOptionPane.showMessageDialog(d, "Выберите путь", "Внимание", JOptionPane.WARNING_MESSAGE);
							return;
						}

						info.password = pass1;
						// Only the chosen directory is stored, not the full path shown in lbPath;
						// the caller already holds filePath.
						info.path = itm.toString();
						info.ok = true;
						d.setVisible(false);
					}
				});

				d.btnCancel.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						info.ok = false;
						d.setVisible(false);
					}
				});

				d.setLocationRelativeTo(null);
				d.setVisible(true);
				d.dispose();
				return info;
			}
		});
	}
}
