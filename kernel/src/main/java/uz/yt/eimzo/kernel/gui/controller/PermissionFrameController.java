/*
 * Asks in a modal dialog whether the given domain is allowed and keeps the answer for isAllowed.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.gui.PermissionDialog;

public class PermissionFrameController {
	private Boolean allowed;

	public void getPermission(String domainName) {
		Application.activateApp();
		// Three states: true for Allow, false for Deny, and null when the dialog is closed without
		// either button.
		allowed = null;
		final PermissionDialog d = new PermissionDialog(null, true);
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		d.lDomain.setText(domainName);

		d.btnAllow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				allowed = true;
				d.setVisible(false);
			}
		});
		d.btnDeny.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				allowed = false;
				d.setVisible(false);
			}
		});
		d.setLocationRelativeTo(null);
		// The dialog is modal, so this returns only once it is hidden or disposed, and isAllowed
		// can be read after that.
		d.setVisible(true);
	}

	public Boolean isAllowed() {
		return allowed;
	}
}
