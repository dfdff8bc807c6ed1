/*
 * Asks for a password in a modal PasswordDialog and keeps the answer in one PasswordInfo that
 * getPasswordInfo returns. ok separates OK from Cancel or closing, and saveTemporary is true only
 * when the remember box was both shown and ticked. The same PasswordInfo is reused across calls.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.PasswordDialog;

public class PasswordFrameController {
	public class PasswordInfo {
		private boolean ok;
		private char[] password;
		private boolean saveTemporary;

		public boolean isOk() {
			return ok;
		}

		public char[] getPassword() {
			return password;
		}

		public boolean isSaveTemporary() {
			return saveTemporary;
		}
	}

	final PasswordInfo passwordInfo = new PasswordInfo();

	private boolean checkBoxVisible = true;

	public void setCheckBoxVisible(boolean checkBoxVisible) {
		this.checkBoxVisible = checkBoxVisible;
	}

	public void getPassword(String title, String message) {
		// Only ok is cleared, so a password from an earlier call stays until the next OK, and
		// callers must check ok first.
		this.passwordInfo.ok = false;

		final PasswordDialog d = new PasswordDialog(null, true);
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		d.setAlwaysOnTop(true);
		d.setAutoRequestFocus(true);
		d.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				d.pfPassword.requestFocus();
			}
		});
		d.setTitle(title);
		d.lbMessage.setText(message);
		d.cbSaveTemporary.setVisible(checkBoxVisible);
		// Packs again after setting the message and the checkbox's visibility so the window fits
		// them.
		d.pack();

		ActionListener okListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				passwordInfo.ok = true;
				passwordInfo.password = d.pfPassword.getPassword();
				// A ticked box that was hidden is ignored.
				passwordInfo.saveTemporary = checkBoxVisible && d.cbSaveTemporary.isSelected();
				d.setVisible(false);
			}
		};
		// Pressing Enter in the password field acts like OK.
		d.pfPassword.addActionListener(okListener);
		d.btnOK.addActionListener(okListener);
		d.btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				passwordInfo.ok = false;
				d.setVisible(false);
			}
		});
		d.setLocationRelativeTo(null);
		d.setVisible(true);
		d.dispose();
	}

	public PasswordInfo getPasswordInfo() {
		return this.passwordInfo;
	}
}
