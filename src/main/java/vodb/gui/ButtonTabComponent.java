package vodb.gui;

import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import vodb.gui.query.QueryPanel;

/**
 * The header of a query tab: the panel's title and a small button that closes the tab, once the
 * panel agrees to close.
 */
public class ButtonTabComponent extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;
	private JTabbedPane pane;
	private QueryPanel panel;
	
	public ButtonTabComponent(JTabbedPane pane, QueryPanel panel) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.pane = pane;
		this.panel = panel;
		setOpaque(false);
		
		JLabel label = new JLabel(panel.getTitle());
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		add(label);
		
		JButton button = new JButton("x");
		button.setToolTipText("Close this tab");
		button.setMargin(new Insets(0, 2, 0, 2));
		button.setBorderPainted(false);
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		button.addActionListener(this);
		add(button);
	}
	
	public void actionPerformed(ActionEvent e) {
		// A busy panel refuses, and says why
		if (!panel.requestClose()) return;
		panel.close();
		pane.remove(panel);
	}
}
