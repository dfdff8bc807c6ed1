/*
 * Shows a modal dialog that asks for an ID-card PIN, lists card readers and displays the
 * certificate serial, validity, name and PINFL read from the card in the selected reader.
 * getPINCode wires the listeners, starts a CloseByTimeout countdown thread and blocks in
 * setVisible until OK, Enter, Cancel or the timeout hides the dialog. The result is then read
 * through getPINCodeInfo. The countdown and the listeners share one AtomicBoolean: a successful OK
 * clears it to stop the countdown, and the timeout fires the same listener as Cancel.
 */
package uz.yt.eimzo.kernel.gui.controller;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.smartcardio.CardException;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import uz.yt.eimzo.kernel.gui.IDCardPINCodeDialog;
import uz.yt.eimzo.kernel.plugin.idcard.IDCardPlugin;
import uz.yt.eimzo.kernel.utils.X500NameUtil;
import uz.yt.idcard.applet.EImzoApplet;
import uz.yt.idcard.applet.exception.DataParseException;
import uz.yt.idcard.applet.exception.ISO7816Exception;
import uz.yt.idcard.applet.util.Hex;

public class PINCodeFrameController {
	/**
	 * Countdown length in milliseconds; run turns it into whole seconds, so 60_000 gives a title
	 * counting down from 60.
	 */
	public static int TIMEOUT=60_000;
	/**
	 * Runs on its own thread and changes the dialog title only through invokeLater, so the Swing
	 * components are touched on the event thread.
	 */
	public class CloseByTimeout implements Runnable {
		private final AtomicBoolean running=new AtomicBoolean(false);
		final IDCardPINCodeDialog pincodeDialog;
		private final ActionListener actionListener;

		public CloseByTimeout(IDCardPINCodeDialog pincodeDialog, ActionListener actionListener) {
			this.pincodeDialog = pincodeDialog;
			this.actionListener = actionListener;
		}

		@Override
		public void run() {
			running.set(true);
			int time=TIMEOUT/1_000;
			// With time 60 the loop shows 60, 59 … 0, each followed by a one-second sleep, and the
			// cancel fires only after the sleep that follows 0, about 61 seconds in. The flag is
			// checked only here, so a stop takes effect after the current sleep ends.
			while(running.get()){
				final String title = "Отмена через "+time+" секунд";
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						pincodeDialog.setTitle(title);
					}
				});
				// An interrupt only cuts the current wait short; the loop keeps counting.
				try{Thread.sleep(1_000);}catch (InterruptedException ignore){}
				// This check ignores running, so a stop during the final sleep can still post the
				// cancel; the visibility test inside covers that case.
				if(time<=0){
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// the dialog may have been closed by OK meanwhile
							if (pincodeDialog.isVisible())
								actionListener.actionPerformed(null);
						}
					});
					running.set(false);
					return;
				}
				time--;
			}
		}

		private void stop(){
			running.set(false);
		}

		public AtomicBoolean getRunning() {
			return running;
		}
	}
	/**
	 * Result of the last getPINCode call; ok is true only when okPressed accepted a PIN, and
	 * getPincode returns the char array taken from the password field.
	 */
	public class PINCodeInfo {
		private boolean ok;
		private char[] pincode;
		private String readerName;

		public boolean isOk() {
			return ok;
		}

		public char[] getPincode() {
			return pincode;
		}

		public String getReaderName() {
			return readerName;
		}
	}

	final PINCodeInfo pinCodeInfo = new PINCodeInfo();

	public abstract class CustomActionListener implements ActionListener{
		private AtomicBoolean running;
		public void setRunning(AtomicBoolean running){
			this.running=running;
		}
	}



	/**
	 * An empty className drops the "className: " prefix, so ("", "x") shows just "x".
	 */
	private void setErrorMessage(IDCardPINCodeDialog dialog, String className, String message) {
		dialog.lbErrorMessage.setText((className.isEmpty() ? "" : className + ": ") + message);
		dialog.lbErrorMessage.setForeground(Color.red);
	}

	private void clearErrorMessage(IDCardPINCodeDialog dialog) {
		dialog.lbErrorMessage.setText("");
	}

	private void clearCertInfoFields(IDCardPINCodeDialog dialog) {
		dialog.lbCertSN.setText("");
		dialog.lbValidity.setText("");
		dialog.lbFIO.setText("");
	}

	public void getPINCode() {
		// Reset first so that a dialog closed by Cancel, the timeout or the window button reports
		// not ok.
		this.pinCodeInfo.ok = false;

		final IDCardPINCodeDialog d = new IDCardPINCodeDialog(null, true);
		d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		d.setAlwaysOnTop(true);
		d.setAutoRequestFocus(true);
		d.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				d.pfPINCode.requestFocus();
			}
		});

		clearErrorMessage(d);
		clearCertInfoFields(d);
		// Shared by the Cancel button and the timeout; the timeout passes a null event, which is
		// not read here. It keeps its own running field, filled through the overridden setRunning.
		CustomActionListener customActionListener=new CustomActionListener() {
			AtomicBoolean running;
			@Override
			public void actionPerformed(ActionEvent e) {
				running.set(false);
				pinCodeInfo.ok = false;
				d.setVisible(false);
			}

			@Override
			public void setRunning(AtomicBoolean running) {
				this.running=running;
			}
		};
		// The cancel listener needs the countdown's flag to stop it, so the flag is taken from
		// closeByTimeout and handed over before the dialog is shown.
		CloseByTimeout closeByTimeout=new CloseByTimeout(d,customActionListener);
		AtomicBoolean running=closeByTimeout.getRunning();
		customActionListener.setRunning(running);
		d.pfPINCode.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					okPressed(d);
					// Only a PIN accepted by okPressed stops the countdown; an empty or rejected
					// PIN leaves the dialog open and the timer running.
					if (pinCodeInfo.ok)
						running.set(false);
				}
			}
		});

		d.btnRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				clearErrorMessage(d);
				try {
					List<String> ctList = IDCardPlugin.listCardTerminals();
					DefaultComboBoxModel<String> cbm = new DefaultComboBoxModel<String>();
					for (String ct: ctList) {
						cbm.addElement(ct);
					}
					d.cbReader.setModel(cbm);
					// Moving to -1 and then to 0 makes the combo box fire a SELECTED event even
					// when index 0 was already selected, so the card is read at once. With exactly
					// one reader that reader is picked automatically.
					if (d.cbReader.getModel().getSize() == 1) {
						d.cbReader.setSelectedIndex(-1);
						d.cbReader.setSelectedIndex(0);
					} else {
						// blank first entry: the user has to pick a reader
						cbm.insertElementAt(null, 0);
						d.cbReader.setSelectedIndex(-1);
						d.cbReader.setSelectedIndex(0);
					}

				} catch(Throwable t) {
					// Any failure while listing terminals is shown in the dialog instead of
					// leaving the listener.
					setErrorMessage(d, t.getClass().getName(), t.getMessage());
				}
			}
		});
		d.btnCancel.addActionListener(customActionListener);
		d.btnOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				okPressed(d);
				if (pinCodeInfo.ok)
					running.set(false);
			}
		});
		d.setLocationRelativeTo(null);
		d.cbReader.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					clearErrorMessage(d);
					clearCertInfoFields(d);
					final String readerName = (String)d.cbReader.getSelectedItem();
					// The blank entry is null, so picking it clears the fields without touching a
					// card.
					if (readerName != null) {
						try {
							IDCardPlugin.runCardCommand(readerName, new IDCardPlugin.Callback() {
								@Override
								public boolean run(byte[] atr, byte[] cplc, EImzoApplet applet) throws CardException, ISO7816Exception {
									try {
										// A card that is not personalized shows an error and stops
										// here, leaving the info labels empty.
										if (applet.getAppletStateInfo().getState() != uz.yt.idcard.applet.dto.State.PERSONALIZED) {
											setErrorMessage(d, "Состояние ID-карты", "НЕПЕРСОНАЛИЗИРОВАН");
											return false;
										}

										// A blocked PIN only shows a warning; the certificate info
										// is still read and shown.
										if (applet.getUserPINInfo().getTriesRemaining()==0) {
											setErrorMessage(d, "", "PIN-код заблокирован.");
										}

										// One buffer serves all three reads and is reset between
										// them, so each file's bytes are parsed alone.
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										applet.readFile(uz.yt.idcard.applet.dto.FileType.SERIAL_NUMBER, baos);
										d.lbCertSN.setText(Hex.fromBytes(baos.toByteArray()));

										baos.reset();
										applet.readFile(uz.yt.idcard.applet.dto.FileType.VALIDITY, baos);
										Date[] dates = IDCardPlugin.parseValidity(baos.toByteArray());
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
										// The first two entries of parseValidity's result are
										// shown as start and end of the range, each as yyyy-MM-dd
										// HH:mm:ss.
										d.lbValidity.setText(sdf.format(dates[0]) + " - " + sdf.format(dates[1]));

										baos.reset();
										applet.readFile(uz.yt.idcard.applet.dto.FileType.X500_NAME, baos);
										// The X.500 name is decoded as UTF-8 and split into
										// key/value entries; CN fills the name label and the
										// 1.2.860.3.16.1.2 attribute fills lbPINFL.
										String[] keyval = X500NameUtil.split(new String(baos.toByteArray(), StandardCharsets.UTF_8));
										d.lbFIO.setText(X500NameUtil.get(keyval, "CN"));
										d.lbPINFL.setText(X500NameUtil.get(keyval, "1.2.860.3.16.1.2"));
										baos.reset();

										return true;

									} catch (DataParseException | ParseException | IOException t) {
										setErrorMessage(d, "Ошибка чтения данных", t.getMessage());
										return false;
									}
								}
							});

						} catch(Throwable t) {
							setErrorMessage(d, t.getClass().getName(), t.getMessage());
						}
					}
				}
			}
		});

		// Fills the reader list before the dialog opens; through the selection logic above this
		// also reads the card when exactly one reader is found.
		d.btnRefresh.doClick();

		d.pfPINCode.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {

				// On each key release the trimmed text, if longer than 8, is cut to its first 8
				// characters, so pasting "123456789" leaves "12345678".
				if(String.valueOf(d.pfPINCode.getPassword()).trim().length()>8)
					d.pfPINCode.setText(String.valueOf(d.pfPINCode.getPassword()).trim().substring(0,8));
			}
		});
		Thread t=new Thread(closeByTimeout);
		t.start();
		// The dialog is modal, so this call blocks until a listener hides it or the window is
		// closed. Clearing running afterwards ends the countdown in every case, including the
		// window button.
		d.setVisible(true);
		running.set(false);
	}

	private void okPressed(IDCardPINCodeDialog d) {
		final char[] pincode = d.pfPINCode.getPassword();

		// An empty field is ignored without any message, and the dialog stays open.
		if (pincode == null || pincode.length == 0) {
			return;
		}

		// The message asks for 1 to 8 digits; 8 is the length limit passed to
		// IDCardPlugin.validPINCode.
		if (!IDCardPlugin.validPINCode(pincode, 8)) {
			setErrorMessage(d, "", "PIN-код ID-карты должен состоять из цифр длинной от 1 до 8 (включительно)");
			return;
		}

		pinCodeInfo.ok = true;
		pinCodeInfo.pincode = pincode;
		// Null when the blank entry of a list with several readers is selected.
		pinCodeInfo.readerName = (String)d.cbReader.getSelectedItem();
		d.setVisible(false);
	}


	public PINCodeInfo getPINCodeInfo() {
		return this.pinCodeInfo;
	}
}
