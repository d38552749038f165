/*
 * Builds a modal 400 by 150 "Please Wait..." dialog showing a clock icon beside the given message,
 * centred on the given component; the constructor never makes it visible.
 */
package vodb.gui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class WaitDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private Icon icon = new ImageIcon(getClass().getResource("/vodb/images/24_Clock.png"));

	public WaitDialog(Component component, String message) {
		setTitle("Please Wait...");
		JPanel panel = new JPanel(new BorderLayout(20,20));
		panel.add(new JLabel(icon), BorderLayout.WEST);
		panel.add(new JLabel(message), BorderLayout.CENTER);
		
		
		this.setLayout(new BorderLayout(20,20));
		this.add(new JLabel("  "), BorderLayout.WEST);
		this.add(panel, BorderLayout.CENTER);
		
		// Because the dialog is modal, setVisible(true) blocks the calling thread until the dialog
		// is hidden.
		this.setModal(true);
		this.setSize(400,150);
		this.setLocationRelativeTo(component);
	}
	
}
