/*
 * Asks the user to confirm a password change warning in a modal dialog and returns true only when
 * OK was pressed.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import uz.yt.eimzo.kernel.Application;
import uz.yt.eimzo.kernel.gui.PasswordChangeWarningDialog;

public class PasswordChangeWarningController {
    /**
     * Static, so every call shares this one result; each call resets it before showing the dialog.
     */
    static Boolean agreed = false;
    public static boolean agree() {
        return Application.activateApp(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                agreed = false;
                final PasswordChangeWarningDialog d = new PasswordChangeWarningDialog(null, true);
                d.setTitle("Предупреждение");
                d.bOk.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        agreed = true;
                        d.setVisible(false);
                    }
                });
                d.bCancel.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        agreed=false;
                        d.setVisible(false);
                    }
                });
                d.setAlwaysOnTop(true);
                d.setLocationRelativeTo(null);
                // Blocks until the modal dialog is hidden; any way of closing it other than OK
                // leaves agreed false.
                d.setVisible(true);
                d.dispose();
                return agreed;
            }
        });
    }
}
