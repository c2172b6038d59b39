package com.solritec.dropnsign.agent.ui;

import eu.europa.esig.dss.token.PasswordInputCallback;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/**
 * Asks the user for a password, such as the PIN of a PKCS#11 token, in a modal dialog.
 */
public class PasswordDialog {

	/**
	 * Asks the password of one token through the dialog, labelled with the token's name.
	 */
	public static class PasswordProvider implements PasswordInputCallback {

		protected String name;

		public PasswordProvider(String name) {
			this.name = name;
		}

		@Override
		public char[] getPassword() {
			return PasswordDialog.getPassword(name);
		}
	}

	/**
	 * Shows the dialog on the UI thread and waits for it, from whatever thread it is called.
	 * @param name  What the password is for
	 * @return The typed password, or null when the dialog is cancelled
	 */
	public static char[] getPassword(final String name) {
		if (SwingUtilities.isEventDispatchThread()) {
			return showDialog(name);
		}
		final char[][] password = new char[1][];
		try {
			SwingUtilities.invokeAndWait(() -> password[0] = showDialog(name));
		} catch (InterruptedException | InvocationTargetException e) {
			// No password was typed
			return null;
		}
		return password[0];
	}

	protected static char[] showDialog(String name) {
		JPasswordField field = new JPasswordField(20);
		int option = JOptionPane.showConfirmDialog(null, field, "Mot de passe : " + name, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		return option == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}

}
