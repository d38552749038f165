/*
 * Base for helper dialogs that offer several input panels for one value and return whichever one
 * the user confirms. showDialog first seeds the panels, from the initial value if one was given
 * and otherwise through populateWithDefault. It then shows them in a dialog whose only option is
 * Cancel, and each panel's tick button, if that panel's input is valid, hides the dialog and
 * records the panel's index for getValue.
 */
package vodb.gui.query;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import vodb.gui.UserInputListener;

public abstract class QueryHelper implements UserInputListener {
	private Component parentComponent;
	private String title;
	protected Vector<UserInputPanel> userInputs = new Vector<UserInputPanel>();
	/**
	 * Index of the confirmed panel, or -1 when none has been chosen.
	 */
	private int selected;
	private String initialValue;
	
	public QueryHelper(final Component parentComponent, final String title, final String initialValue){
		this.parentComponent = parentComponent;
		this.title = title;
		selected = -1;
		this.initialValue = initialValue;
	}
	
	protected abstract void populateWithDefault();
	
	public boolean showDialog(){		
		if(initialValue != null && initialValue.length() > 0){
			// if we have been given an initial value, then set the first 
			// user input panel which that value makes sense for (and can
			// parse) to that value.
			for(int i=0; i < userInputs.size(); i++){
				final UserInputPanel userInput = userInputs.elementAt(i);
				// Panels are tried in list order, and the first that accepts and validates the
				// value ends the search. Panels tried before it keep the text they were given.
				if(userInput.canSetInitialValue()){
					userInput.setText(initialValue);
					if(userInput.valueOkay()){
						break;	
					}
				}
			}
		}
		else{
			populateWithDefault();
		}
		
		/* Now create the user panel, and create buttons and listeners so user
		 * can indicate that 'this value should be used' for each of their inputs
		 * 
		 */
		
		final int numComponents = userInputs.size(); 
		final Object[] userPanels = new Object[numComponents];
		UserInputPanel userInput = null;
		for(int i=0; i < numComponents; i++){
			userInput = userInputs.elementAt(i);
			final JButton button = new JButton(new ImageIcon(getClass().getResource("/vodb/images/14_tick.gif"), "use"));
			// The index travels in the action command, so the listener knows which panel was
			// confirmed.
			button.setActionCommand(i + "");
			button.setToolTipText("Use this value");
			userInput.addButton(button);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					final int selectedNow = Integer.parseInt(e.getActionCommand());
					if(userInputs.elementAt(selectedNow).valueOkay() == false){
						JOptionPane.showMessageDialog(button, "This input is invalid", "Error", JOptionPane.ERROR_MESSAGE);
					}
					else{
						// Hiding the window ends the modal dialog call without choosing Cancel, so
						// selected decides the result.
						final Window win = SwingUtilities.getWindowAncestor(button);
					    win.setVisible(false);
					    selected = selectedNow;
					}
				}
			});
			userPanels[i] = userInput;
		}
		
		// Reset so that a choice from an earlier showing does not count.
		selected = -1;
		final Object[] options = new Object[1];
		options[0] = "Cancel";
		if(JOptionPane.showOptionDialog(parentComponent, userPanels, title, JOptionPane.YES_NO_CANCEL_OPTION, 
				JOptionPane.QUESTION_MESSAGE, getIcon(), options, options[0]) == 0 || selected < 0){
			return false;
		}
		return true;
	}
	
	public String getValue(){
		if(selected < 0){
			return "";
		}
		return userInputs.elementAt(selected).getText();
	}
	
	public String getTitle(){
		return title;
	}
	
	public abstract String getSmallIconPath();
	
	public abstract String getIconPath();
	
	public ImageIcon getIcon(){
		return new ImageIcon(getClass().getResource(getIconPath()));
	}
}
