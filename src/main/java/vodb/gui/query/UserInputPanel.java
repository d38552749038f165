package vodb.gui.query;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A piece of graphical user interface representing a SAMP input widget as
 * specified by a SAMPDescription object.  Input widgets come in various shapes
 * and sizes: text fields, file pickers, table columns etc.  This abstract class
 * specifies the methods such a widget must implement.
 */
public abstract class UserInputPanel extends JPanel {

	/**
	 * JPanel is Serializable, so the version is fixed for all subclasses.
	 */
	private static final long serialVersionUID = 1L;
	
	/** When users (on most platforms) click on the tree node for a parameter
	 * they are directed into edit mode.  That is, we have to prevent them
	 * being put into edit mode and then immediately out of it when the value of
	 * some other element in the tree changes.
	 */
	private boolean beingEdited;

	/**
	 * Get the updated value for this user input element.  This is a
	 * cheat way of escaping out of edit mode, we set the value to a new
	 * value here (thus causing the edit mode to be exited).  The new value
	 * can be this one that we will set, allowing us to remain in edit mode.
	 * 
	 * @return the value as a String.
	 */
	public abstract String getText();
	
	/**
	 * Set the value of the user input.
	 * 
	 * @param value the new value as a String.
	 */
	public abstract void setText(String value);
	
	/**
	 * @return The name of the parameter
	 */
	@Override
	public abstract String getName();
	
	/**
	 * Test the value of the input field to see whether it is OK for submission
	 * to the Hub. This may fail if no item is selected in a Combo Box or if a
	 * mandatory field is left blank.
	 * 
	 * @return A boolean, true if value OK, false if not.
	 */
	public abstract boolean valueOkay();
	
	/**
	 * If this value has been changed to something else while in edit mode then
	 * set the edit mode to true so that the item does not appear to be in edit
	 * mode when the SwingTree tries to take us into edit mode.
	 * 
	 * @param beingEdited A boolean, true if this input is being edited, false otherwise
	 */
	protected void setBeingEdited(boolean beingEdited) {
		// The flag is only stored here. This class never reads it; callers in the package query it
		// through isBeingEdited().
		this.beingEdited = beingEdited;
	}
	
	/**
	 * See if this value has been changed to something else while in edit mode
	 * and the set the edit mode to true.
	 * 
	 * @return true if the item is being edited, false otherwise.
	 */
	boolean isBeingEdited() {
		// This is package-private, so only vodb.gui.query classes can see the flag. It is false
		// until a subclass sets it, so a new panel is never reported as being edited.
		return beingEdited;
	}

	/**
	 * Add the specified button and use this button for editing the input.
	 */
	public abstract void addButton(JButton button);
	
	/**
	 * Informs the calling code whether it is valid to call setText(String) on
	 * this input panel.  For example, simple input GUIs such as JTextFields
	 * will allow this, some others (those with file or URL browser buttons) will
	 * not.
	 * 
	 * @return true if this method is valid, false otherwise.
	 */
	public abstract boolean canSetInitialValue();
}
