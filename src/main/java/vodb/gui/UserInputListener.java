package vodb.gui;

import vodb.gui.query.UserInputPanel;

/**
 * Interface for the UserInputListeners
 */
public interface UserInputListener {
	/**
	 * Called when the input of a UserInputPanel changed
	 * @param comp - The UserInputPanel
	 */
	void inputChanged(UserInputPanel comp);
}
