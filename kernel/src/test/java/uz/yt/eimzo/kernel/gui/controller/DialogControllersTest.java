/*
 * Drives the real dialog controllers end to end. Each controller call runs on a pool thread
 * through ShownDialog.open; the test waits for the matching dialog, fills or clicks its components
 * on the event thread, then reads the call's result. This works only because each controller call
 * returns after its dialog closes, so clicking before awaiting the dialog, or touching components
 * off the event thread, would break the sequence. Every case also checks the cancel or close path,
 * and the reader and PIN cases expect one reader named "Virtual Reader 0".
 */
package uz.yt.eimzo.kernel.gui.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import uz.yt.eimzo.kernel.gui.ChooseReaderDialog;
import uz.yt.eimzo.kernel.gui.IDCardPINCodeDialog;
import uz.yt.eimzo.kernel.gui.PKINewPFXDialog;
import uz.yt.eimzo.kernel.gui.PasswordChangeWarningDialog;
import uz.yt.eimzo.kernel.gui.PermissionDialog;
import uz.yt.eimzo.kernel.gui.ShownDialog;

class DialogControllersTest {

    private static <T> T result(Future<T> future) throws Exception {
        // Ten seconds at most, so a dialog that never closes fails with a timeout instead of
        // hanging.
        return future.get(10, TimeUnit.SECONDS);
    }

    private static Future<Boolean> askPermission(final String origin) {
        return ShownDialog.open(() -> {
            // The controller is made on the pool thread, inside the call that shows the dialog.
            PermissionFrameController c = new PermissionFrameController();
            c.getPermission(origin);
            return c.isAllowed();
        });
    }

    @Test
    void permissionIsAllowedDeniedOrLeftOpen() throws Exception {
        Future<Boolean> allowed = askPermission("https://example.uz");
        final PermissionDialog d = ShownDialog.await(PermissionDialog.class);
        // The origin is shown exactly as given.
        assertEquals("https://example.uz", d.lDomain.getText());
        ShownDialog.onEdt(() -> d.btnAllow.doClick());
        assertTrue(result(allowed));

        Future<Boolean> denied = askPermission("null");
        final PermissionDialog d2 = ShownDialog.await(PermissionDialog.class);
        ShownDialog.onEdt(() -> d2.btnDeny.doClick());
        assertFalse(result(denied));

        Future<Boolean> closed = askPermission("null");
        final PermissionDialog d3 = ShownDialog.await(PermissionDialog.class);
        // Closing the window, unlike Deny, is expected to give null, so isAllowed distinguishes
        // three outcomes.
        ShownDialog.onEdt(() -> d3.dispatchEvent(new WindowEvent(d3, WindowEvent.WINDOW_CLOSING)));
        assertNull(result(closed));
    }

    @Test
    void passwordChangeWarningIsAgreedOrCancelled() throws Exception {
        // agree is called statically on the pool thread.
        Future<Boolean> agreed = ShownDialog.open(PasswordChangeWarningController::agree);
        final PasswordChangeWarningDialog d = ShownDialog.await(PasswordChangeWarningDialog.class);
        assertEquals("Предупреждение", d.getTitle());
        ShownDialog.onEdt(() -> d.bOk.doClick());
        assertTrue(result(agreed));

        Future<Boolean> cancelled = ShownDialog.open(PasswordChangeWarningController::agree);
        final PasswordChangeWarningDialog d2 = ShownDialog.await(PasswordChangeWarningDialog.class);
        ShownDialog.onEdt(() -> d2.bCancel.doClick());
        assertFalse(result(cancelled));
    }

    @Test
    void passwordChangeWarningClosedAfterAnAgreementIsNotAgreed() throws Exception {
        Future<Boolean> agreed = ShownDialog.open(PasswordChangeWarningController::agree);
        final PasswordChangeWarningDialog d = ShownDialog.await(PasswordChangeWarningDialog.class);
        ShownDialog.onEdt(() -> d.bOk.doClick());
        assertTrue(result(agreed));

        // agree is static, so this checks that an earlier OK is not remembered: closing the next
        // dialog must give false.
        Future<Boolean> closed = ShownDialog.open(PasswordChangeWarningController::agree);
        final PasswordChangeWarningDialog d2 = ShownDialog.await(PasswordChangeWarningDialog.class);
        ShownDialog.onEdt(() -> d2.dispatchEvent(new WindowEvent(d2, WindowEvent.WINDOW_CLOSING)));
        assertFalse(result(closed));
    }

    @Test
    void newPfxDialogReturnsChosenDiskAndPassword() throws Exception {
        // Insertion order is kept, so index 1 selects "/media/b/".
        final LinkedHashSet<String> disks = new LinkedHashSet<>(Arrays.asList("/media/a/", "/media/b/"));
        final String file = "DSKEYS" + File.separator + "KEY.pfx";
        Future<PKINewPFXController.PFXInfo> chosen = ShownDialog.open(() -> new PKINewPFXController().getPFXInfo(disks, file));
        final PKINewPFXDialog d = ShownDialog.await(PKINewPFXDialog.class);
        // The label starts at the first disk plus the file, e.g. /media/a/DSKEYS/KEY.pfx where the
        // separator is /.
        assertEquals("/media/a/" + file, d.lbPath.getText());
        // All edits and the click run in one event-thread task, so both password fields are set
        // before OK is handled.
        ShownDialog.onEdt(() -> {
            d.cbSelectPath.setSelectedIndex(1);
            d.fPassword.setText("1234");
            d.fPassword1.setText("1234");
            d.btnOk.doClick();
        });
        PKINewPFXController.PFXInfo info = result(chosen);
        assertTrue(info.isOk());
        // getPath returns the chosen disk alone, without the file part.
        assertEquals("/media/b/", info.getPath());
        assertEquals("1234", info.getPassword());

        Future<PKINewPFXController.PFXInfo> cancelled = ShownDialog.open(() -> new PKINewPFXController().getPFXInfo(disks, file));
        final PKINewPFXDialog d2 = ShownDialog.await(PKINewPFXDialog.class);
        ShownDialog.onEdt(() -> d2.btnCancel.doClick());
        assertFalse(result(cancelled).isOk());
    }

    private static Future<String> chooseReader() {
        return ShownDialog.open(() -> {
            ChooseReaderController c = new ChooseReaderController();
            c.chooseReader();
            return c.getReaderName();
        });
    }

    @Test
    void readerIsChosenFromTheListedReaders() throws Exception {
        Future<String> chosen = chooseReader();
        final ChooseReaderDialog d = ShownDialog.await(ChooseReaderDialog.class);
        // Exactly one reader is expected, named "Virtual Reader 0" as the result shows.
        assertEquals(1, d.cbReader.getItemCount());
        ShownDialog.onEdt(() -> {
            d.cbReader.setSelectedIndex(0);
            d.btnOK.doClick();
        });
        assertEquals("Virtual Reader 0", result(chosen));

        Future<String> cancelled = chooseReader();
        final ChooseReaderDialog d2 = ShownDialog.await(ChooseReaderDialog.class);
        ShownDialog.onEdt(() -> d2.btnCancel.doClick());
        assertNull(result(cancelled));
    }

    private static Future<PINCodeFrameController.PINCodeInfo> askPinCode() {
        return ShownDialog.open(() -> {
            PINCodeFrameController c = new PINCodeFrameController();
            c.getPINCode();
            return c.getPINCodeInfo();
        });
    }

    @Test
    void pinCodeDialogTakesDigitsOnlyAndReturnsPinAndReader() throws Exception {
        Future<PINCodeFrameController.PINCodeInfo> asked = askPinCode();
        final IDCardPINCodeDialog d = ShownDialog.await(IDCardPINCodeDialog.class);
        assertEquals("Virtual Reader 0", d.cbReader.getSelectedItem());
        ShownDialog.onEdt(() -> {
            d.pfPINCode.setText("12ab");
            d.btnOK.doClick();
        });
        // invokeAndWait returns after the click is handled, so a rejected PIN leaves the dialog
        // showing with an error while the same call stays pending.
        assertTrue(d.isShowing());
        assertTrue(d.lbErrorMessage.getText().contains("PIN-код"), d.lbErrorMessage.getText());
        ShownDialog.onEdt(() -> {
            d.pfPINCode.setText("1234");
            d.btnOK.doClick();
        });
        PINCodeFrameController.PINCodeInfo info = result(asked);
        assertTrue(info.isOk());
        // The returned PIN is turned into a String only for comparison.
        assertEquals("1234", new String(info.getPincode()));
        assertEquals("Virtual Reader 0", info.getReaderName());

        Future<PINCodeFrameController.PINCodeInfo> cancelled = askPinCode();
        final IDCardPINCodeDialog d2 = ShownDialog.await(IDCardPINCodeDialog.class);
        ShownDialog.onEdt(() -> d2.btnCancel.doClick());
        // Cancel gives an info whose isOk is false, not a null info.
        assertFalse(result(cancelled).isOk());
    }
}
