package com.solritec.dropnsign.agent.ui;

import com.solritec.dropnsign.agent.manager.DropNSignManager;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About dialog of the tray menu: the version of the agent and its two ports.
 */
public class JDialogAbout extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * @param manager  The manager whose server is already built
	 */
	public JDialogAbout(DropNSignManager manager) {
		setTitle("A propos de DropNSign Agent");
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		panel.add(new JLabel("DropNSign Agent version " + DropNSignManager.getVersion()));
		panel.add(new JLabel("Port HTTP : " + manager.getServer().getHttpPort()));
		panel.add(new JLabel("Port HTTPS : " + manager.getServer().getHttpsPort()));
		getContentPane().add(panel);
		pack();
		setLocationRelativeTo(null);
	}

}
