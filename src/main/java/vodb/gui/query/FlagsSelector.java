/*
 * Lets the user pick one of several flag sets in a combo box and tick any of that set's flags,
 * presenting the choice as a decimal bit mask. getText ORs together the values of the ticked
 * flags. setText does the reverse, ticking each flag whose value shares a bit with the mask. Every
 * checkbox change is reported to the listener given at construction, and switching sets rebuilds
 * the checkboxes while carrying the current mask over.
 */
package vodb.gui.query;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import vodb.gui.UserInputListener;

/**
 * A user-input panel which allows users to choose an arbitrary number of bits from a given set of flag bits.
 *
 *
 */
public class FlagsSelector extends UserInputPanel implements ItemListener, 
		ActionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * The set whose flags are shown; checkBoxes is rebuilt from it, so index i of one matches
	 * index i of the other.
	 */
	private Flags selectedFlags = null;
	private JCheckBox[] checkBoxes = null;
	private UserInputListener userInputListener;
	private Vector<Flags> flagsVector;
	private JComboBox flagSetsComboBox;
	private JScrollPane scrollPane;
	
	public FlagsSelector(final Vector<Flags> flagsVector, 
			final UserInputListener userInputListener){
		this.userInputListener = userInputListener;
		this.flagsVector = flagsVector;
		
		this.setLayout(new BorderLayout());
		
		flagSetsComboBox = new JComboBox(flagsVector);
		flagSetsComboBox.addActionListener(this);
		
		scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(600, 200));
		
		add(flagSetsComboBox, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
		
		// Assumes the vector holds at least one set; the first is shown until the user picks
		// another.
		selectedFlags = flagsVector.get(0);
		setupCheckboxes();
	}
	
	public void actionPerformed(final ActionEvent e){
		// The mask is read before the rebuild and reapplied after it, so bits shared by both sets
		// stay ticked. E.g. mask 5 over a new set with values 1, 2 and 4 ticks the first and third
		// boxes.
		String value = getText();
		JComboBox cb = (JComboBox)e.getSource();
        selectedFlags = (Flags)cb.getSelectedItem();
        setupCheckboxes();	
        setText(value);
	}
	
	private void setupCheckboxes(){
		JPanel panel = new JPanel(new GridLayout(0,1));
		panel.setAutoscrolls(true);
		
		checkBoxes = new JCheckBox[selectedFlags.size()];
		
		// The select-all box has its own listener and is not in checkBoxes, so it never counts
		// toward the mask. Toggling it sets every flag box, and each of those then notifies the
		// listener.
		JCheckBox selectAllCheckBox = new JCheckBox("<html><b>Select/deselect all</b>", false);
		selectAllCheckBox.addItemListener(new ItemListener(){
			public void itemStateChanged(final ItemEvent e){
				boolean selected = true;
				if(e.getStateChange() == ItemEvent.SELECTED){
					selected = true;
				}
				else if(e.getStateChange() == ItemEvent.DESELECTED){
					selected = false;
				}
				for(int i=0; i < selectedFlags.size(); i++){
					checkBoxes[i].setSelected(selected);
				}
			}
		});
		panel.add(selectAllCheckBox);
		
		for(int i=0; i < selectedFlags.size(); i++){
			JCheckBox checkBox = new JCheckBox("<html><b>" + 
					selectedFlags.get(i).getName() + "</b>: " + 
					selectedFlags.get(i).getDescription() + "</html>");
			checkBox.addItemListener(this);
			panel.add(checkBox);
			checkBoxes[i] = checkBox;
		}
		
		scrollPane.setViewportView(panel);
	}
	
	public String getText(){
		long mask = 0l;
		for(int i=0; i < selectedFlags.size(); i++){
			if(checkBoxes[i].isSelected()){
				// E.g. ticked flags valued 1 and 8 give mask 9.
				mask = mask | selectedFlags.get(i).getValue();
			}
		}
		return mask + "";
	}

	public void setText(final String maskStr) {
		// The being-edited flag stays raised while the boxes are set, so a listener that checks
		// isBeingEdited can avoid writing back into this panel.
		setBeingEdited(true);
		
		long mask = 0l;
		try {
			// Text that does not parse as a long leaves the mask at 0, which clears every box.
			mask = Long.parseLong(maskStr);
		} 
		catch (final NumberFormatException e) {

		}
		
		for(int i=0; i < selectedFlags.size(); i++){
			if((mask & selectedFlags.get(i).getValue()) > 0){
				checkBoxes[i].setSelected(true);
			}
			else{
				checkBoxes[i].setSelected(false);	
			}
		}
		
		setBeingEdited(false);
	}

	public boolean valueOkay() {
		return true;
	}

	public void itemStateChanged(final ItemEvent event) {
		userInputListener.inputChanged(this);
	}

	public String getName() {
		return "Flag selector";
	}

	/**
	 * Adds nothing, so a helper's use-this-value button never appears on this panel.
	 */
	public void addButton(final JButton button) {
		
	}
	
	@Override
	public boolean canSetInitialValue(){
		return false;
	}
}
