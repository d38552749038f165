/*
 * A labelled text field that checks its text against a regular expression and, if a range is
 * given, against numeric bounds, turning red when the text fails. With a range, a slider beside
 * the field mirrors the value. Document events run docChanged, which recolours the field, moves
 * the slider and tells the UserInputListener. Slider moves run stateChanged, which writes the text
 * back through setText. setText holds the being-edited lock while it writes, so a listener
 * reacting to the change sees this field as busy and does not write back into it.
 */
package vodb.gui.query;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import vodb.gui.UserInputListener;

public class ConstrainedTextField extends UserInputPanel implements DocumentListener, ChangeListener {
	private static final long serialVersionUID = 1L;
	private String name = "none";
	private String units = null;
	private String type = "float";
	private JTextField 			textField = new JTextField();
	/**
	 * max at Double.MAX_VALUE together with min at Double.MIN_VALUE means no numeric range;
	 * numericConstraintsSet tests exactly that pair.
	 */
	private double 				max = Double.MAX_VALUE;
	private double 				min = Double.MIN_VALUE;
	private String				regex = null;
	private Color				originalColor;
	private JLabel				label;
	private JLabel				constraintsLabel;
	private UserInputListener	userInputListener;
	private JSlider				slider;
	/**
	 * Multiplies a value into slider ticks so that the whole min to max range spans about 100
	 * ticks.
	 */
	private double				sliderScaler;

	//constructor 
	public ConstrainedTextField(String name, double min, double max) {
		this(name, min, max, null, "float");
	}
	
	public ConstrainedTextField(String name, double min, double max,
								String units, String type) {
		// Numeric callers get a default pattern of optional sign, digits, optional point and more
		// digits, so Double.parseDouble in valueOkay only sees text this pattern accepted.
		this(name, "[-+]?[0-9]+\\.?[0-9]*", min, max, units, type);
	}
	
	public ConstrainedTextField(String name, double min, double max, 
								String units, String type,
								UserInputListener userInputListener) {
		this(name, min, max, units, type);
		this.userInputListener = userInputListener;
	}
	
	public ConstrainedTextField(String name) {
		this(name, ".*", Double.MIN_VALUE, Double.MAX_VALUE, null, "float");
	}
	
	public ConstrainedTextField() {
		this("none", ".*", Double.MIN_VALUE, Double.MAX_VALUE, null, "float");
	}
	
	public ConstrainedTextField(String name, String regex) {
		this(name, regex, Double.MIN_VALUE, Double.MAX_VALUE, null, "float");
	}
	
	public ConstrainedTextField(String name, String regex, String units, String type) {
		this(name, regex, Double.MIN_VALUE, Double.MAX_VALUE, units, type);
	}
	
	public ConstrainedTextField(String name, String regex, 
								String units, String type, 
								UserInputListener userInputListener) {
		this(name, regex, units, type);
		this.userInputListener = userInputListener;
	}
	
	public ConstrainedTextField(String name, String regex, double min, double max,
								String units,
								String type) {
		this.name = name;
		this.regex = regex;
		this.min = min;
		this.max = max;
		this.units = units;
		this.userInputListener = null;
		this.type = type;
		this.slider = null;

		// Saved so that docChanged can put back the normal background after showing the red one
		// for invalid text.
		originalColor = textField.getBackground();
		
		//now lets build the interface
		this.setLayout(new BorderLayout(5, 5));
		
		//build the panels
		label = new JLabel();
		label.setFont(new Font("Sans Serif", Font.BOLD, 14));
		
		JPanel topPanel = new JPanel(new BorderLayout());
		constraintsLabel = new JLabel();
		constraintsLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		constraintsLabel.setFont(new Font("Sans Serif", Font.PLAIN, 10));
		topPanel.add(label, BorderLayout.WEST);
		topPanel.add(constraintsLabel, BorderLayout.EAST);
		this.add(topPanel, BorderLayout.NORTH);

		JPanel centrePanel = new JPanel(new BorderLayout());
		
		//set-up a slider to use if max & min is set for this component
		if (numericConstraintsSet()) {
			// Example: min -90 and max 360 give a scaler of 100/450, about 0.222, and a slider
			// from -20 to 80; text 45 then puts the slider at 10.
			sliderScaler = 100.00 / (max - min);
			slider = new JSlider((int) (min * sliderScaler), (int) (max * sliderScaler));
			slider.addChangeListener(this);

			//set the textField size for numeric entries when sliders are being used
			textField.setMaximumSize(new Dimension(60, 32));	//<= don't allow textField to expand when things resize
			textField.setMinimumSize(new Dimension(60, 32));
			textField.setPreferredSize(new Dimension(60, 32));
			
			centrePanel.add(slider, BorderLayout.CENTER);
			centrePanel.add(textField, BorderLayout.EAST);
		}
		else
			centrePanel.add(textField);
		this.add(centrePanel, BorderLayout.CENTER);

		setLabel();
		setTextAreaToolTip();
		setConstraintsLabel();
		textField.getDocument().addDocumentListener(this);
	}
	
	public void addButton(JButton button) {
		this.add(button, BorderLayout.EAST);
	}
	
	//methods
	private void setLabel() {
		label.setText(name);
	}
	
	
	private void setConstraintsLabel() {
		String constraintStr = "";
		if (numericConstraintsSet()) {
			// Produces text such as "-90.0 -> 360.0 " followed by the units, if there are any.
			constraintStr = constraintStr + min + " -> " + max + " ";
		}
		if (units != null) {
			constraintStr = constraintStr + units;
		}
		constraintsLabel.setText(constraintStr);
	}
	
	private void setTextAreaToolTip() {
		textField.setToolTipText(regex);
	}
	
	/**
	 * Rewriting the current text fires document events, so docChanged re-checks it against the new
	 * regex and recolours the field; the rewrite is skipped while the field is being edited, and
	 * the boolean from valueOkay is not used here.
	 */
	public void change(String name, String regex) {
		this.name = name;
		this.regex = regex;
		setTextAreaToolTip();
		setConstraintsLabel();
		setLabel();
		setText(this.getText());
		valueOkay();
	}
	
	public void setText(String text) {
		//small check to see if document is current focus item
		if (isBeingEdited())
			return;
		// The lock is held during the write so that listeners called from docChanged see this
		// field as being edited and leave it alone.
		setBeingEdited(true);
		textField.setText(text);
		setBeingEdited(false);
	}
	
	public boolean isBeingEdited() {
		//check to see if focus owner, or if focusLock is set
		if (textField.isFocusOwner() || super.isBeingEdited())
			return true;
		return false;
	}
	
	public boolean isThisDocument(Document doc) {
		if (textField.getDocument().equals(doc)) {
			return true;
		} else {
			return false;
		}
	}
	
	public String getName() {
		return name;
	}
	
	public String getText() {
		return this.textField.getText();
	}
	
	public void setUnits(String units) {
		this.units = units;
	}

	private boolean numericConstraintsSet() {
		// Either bound differing from its default counts as a range, so a field given only a min
		// or only a max still gets a slider.
		if (max == Double.MAX_VALUE && min == Double.MIN_VALUE)
			return false;
		else
			return true;
	}
	
	public boolean valueOkay() {
		String value = textField.getText();
		// String.matches needs the whole text to match, so an empty text fails the default numeric
		// pattern.
		if (!value.matches(regex)) {
			return false;
		}
				
		//check if numeric constraints have been set
		if (numericConstraintsSet()) {
			//check that it is between max and min
			double doubleValue = Double.parseDouble(value);
			// A min left at Double.MIN_VALUE is not checked, so in that case only max applies.
			if ((min != Double.MIN_VALUE && doubleValue < min) || doubleValue > max)
				return false;
		}
		
		//if we get to this point its happy
		return true;
	}

	public Document getDocument() {
		return this.textField.getDocument();
	}
	
	private void docChanged(DocumentEvent e) {
		//set the textField colour appropriately
		if (valueOkay()) {
			textField.setBackground(originalColor);
			
			//also lets change the slider if there is one
			if (slider != null) {
				// Only reached after valueOkay passed, so the text parses; the value is scaled
				// into slider ticks and truncated.
				int value = (int) (Double.parseDouble(textField.getText()) * sliderScaler);
				slider.setValue(value);
			}
		}
		else
			textField.setBackground(Color.red);
		
		//notify any user listeners
		if (userInputListener != null)
			userInputListener.inputChanged(this);
	}

	public void changedUpdate(DocumentEvent e) { docChanged(e); }
	public void insertUpdate(DocumentEvent e) { docChanged(e); }
	public void removeUpdate(DocumentEvent e) { docChanged(e); }
	
	public boolean isFocusOwner() {
		return textField.isFocusOwner();
	}

	public void grabFocus() {
		this.textField.grabFocus();
	}

	@Override
	public boolean canSetInitialValue() {
		return true;
	}

	public void stateChanged(ChangeEvent e) {
		JSlider source = (JSlider) e.getSource();
		double value = source.getValue() / sliderScaler;
		
		// int fields show the truncated value and all others show three decimals; for example,
		// tick 10 with a scaler of 100/450 gives 45.000. setText does nothing while the text field
		// has focus.
		if (type.equals("int")) {		
			setText((int)(value) + "");
		} else {
			setText(String.format("%.3f", value));
		}
	}
}
