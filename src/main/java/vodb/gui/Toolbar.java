package vodb.gui;

import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

public class Toolbar extends JToolBar {
	private static final long serialVersionUID = 1L;
	/**
	 * Default Constructor
	 */
	public Toolbar() {
		super();
	}
	
	/**
	 * Constructor
	 * @param orientation Orientation of the tool bar
	 */
	public Toolbar(int orientation) {
		super(orientation);
	}

	/**
	 * Creates a JButton tool bar element
	 * @param actionListener ActionListener
	 * @param imgLocation Image Location
	 * @param actionCommand Action Command
	 * @param toolTipText Tool Tip Text
	 * @param altText Alternative Text
	 * @return JButton
	 */
	public JButton setupButton(ActionListener actionListener, String imgLocation,
			String actionCommand, String toolTipText, String altText) 
	{
		// Resolved relative to this class's package unless imgLocation starts with a slash; null
		// if absent.
		URL imageURL = this.getClass().getResource(imgLocation);
		JButton button = new JButton();
		button.setBorderPainted(false);
		button.setActionCommand(actionCommand);
		button.setToolTipText(toolTipText);
		button.addActionListener(actionListener);
		// A missing image falls back to a text label so the button stays usable, and the missing
		// path is logged.
		if (imageURL != null) { // image found
			button.setIcon(new ImageIcon(imageURL, altText));
		} else { // no image found
			button.setText(altText);
			System.err.println("Resource not found: " + imgLocation);
		}
		return button;
	}
	
	/**
	 * Creates a JButton tool bar element and adds it to the tool bar
	 * @param listener ActionListener
	 * @param iconFile Image Location
	 * @param actionCommand Action Command
	 * @param toolTip Tool Tip Text
	 * @param altText Alternative Text
	 * @return JButton
	 */
	public JButton addButton(ActionListener listener, String iconFile,
			String actionCommand, String toolTip, String altText) 
	{
		// Returns the same button so callers can keep a reference after it is added.
		JButton button = setupButton(listener, iconFile, actionCommand, toolTip, altText);
		add(button);
		return button;
	}
	
	/**
	 * Adds a JComboBox to the tool bar
	 * @param comboBox JComboBox
	 * @param toolTip Tool Tip Text
	 */
	public void addComboBox(JComboBox comboBox, String toolTip) {	
		comboBox.setToolTipText(toolTip);
		add(comboBox);
	}
}
