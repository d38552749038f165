package vodb.gui.query;

import java.awt.Rectangle;

import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class EditorPane extends JEditorPane {

	private static final long serialVersionUID = 1L;

	public EditorPane() {
		super();
	}
	
	/**
	 * A throwaway non-editable JTextField supplies the current look and feel's read-only
	 * background.
	 */
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		//change the background of the box to match the current default of a non-editable text field
		if (!editable) {
			JTextField tf = new JTextField();
			tf.setEditable(false);
			this.setBackground(tf.getBackground());
		} else {
			this.setBackground(UIManager.getColor("TextArea.background"));
		}
	}
	
	
	  public void insertText(String text)
	  {
		try {
			//This will provide the document model to update
			Document doc = this.getDocument();
			
			//Replaces the selected text, or inserts the new text at the caret if nothing is selected
			this.replaceSelection(text);
			
			//Get the view rectangle for the end of the document,
			// so we can auto-scroll down to our added text
			Rectangle r = this.modelToView(doc.getLength());
			
			// modelToView gives null before the pane has been laid out.
			if (r != null)
			{
				this.scrollRectToVisible(r);
			}
		
	    } catch (BadLocationException e) {
	      System.out.println("Failed to append text: " + e);
	    }
	  }
}
