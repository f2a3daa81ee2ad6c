/*
 * Holds one shared instance, and each showMessage call builds its own new dialog rather than
 * reusing one.
 */
package com.renlato.util;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * 小型 Swing 提示窗口，可在任意线程调用，不阻塞调用者
 */
public class MessageDialog {

	private static final MessageDialog instance = new MessageDialog();

	public static MessageDialog getInstance() {
		return instance;
	}

	public void showMessage(final ImageIcon icon, final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Built and shown on the Swing event thread. It is non-modal so other windows stay
				// usable, and always on top so it is not hidden behind them.
				JDialog dialog = new JOptionPane(message, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, icon)
						.createDialog("提示");
				dialog.setModal(false);
				dialog.setAlwaysOnTop(true);
				dialog.setVisible(true);
			}
		});
	}
}
