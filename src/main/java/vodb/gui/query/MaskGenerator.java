/*
 * Offers four linked views of one bit mask inside a QueryHelper dialog: flag checkboxes, binary,
 * decimal and hexadecimal. The decimal field is the hub. A change in any other view is converted
 * into it, and a change in it is converted out to the other three. Each write is guarded by
 * isBeingEdited so that an update does not loop back into a field that is being set.
 */
package vodb.gui.query;

import java.awt.Component;
import java.util.Vector;

public class MaskGenerator extends QueryHelper {
	private FlagsSelector flagsSelector; 
	private ConstrainedTextField binaryText = new ConstrainedTextField("Binary", "[0-1]*", "eg 10001001010", "string", this);
	private ConstrainedTextField decimalText = new ConstrainedTextField("Decimal", "[0-9]*", "eg 1098", "string", this);
	private ConstrainedTextField hexText = new ConstrainedTextField("Hexadecimal", "0x[0-9A-Fa-f]*", "eg 0x44A", "string", this);
	private int selectedFlags;
	
	public MaskGenerator(final Component parentComponent, final String value, final Vector<Flags> flagsVector) {
        super(parentComponent, "Mask generator", value);
		flagsSelector = new FlagsSelector(flagsVector, this);
		// The order here is the order in which the panels are shown and tried when the helper
		// applies an initial value.
		userInputs.add(flagsSelector);
		userInputs.add(binaryText);
		userInputs.add(decimalText);
		userInputs.add(hexText);
	}

	public void inputChanged(final UserInputPanel userInput) {
		if(flagsSelector == userInput && flagsSelector.valueOkay()){
			if(decimalText.isBeingEdited() == false){
				decimalText.setText(flagsSelector.getText());
			}
		}
		else if(binaryText == userInput && binaryText.valueOkay()){
			if(decimalText.isBeingEdited() == false){
				// In these converters, text that does not parse in its base becomes 0 rather than
				// an error.
				decimalText.setText(binaryToDecimal(binaryText.getText()));
			}
		}
		else if(hexText == userInput && hexText.valueOkay()){
			if(decimalText.isBeingEdited() == false){
				decimalText.setText(hexToDecimal(hexText.getText()));
			}
		}
		else if(decimalText == userInput && decimalText.valueOkay()){
			if(binaryText.isBeingEdited() == false){
				binaryText.setText(decimalToBinary(decimalText.getText()));
			}
			if(hexText.isBeingEdited() == false){
				hexText.setText(decimalToHex(decimalText.getText()));
			}
			if(flagsSelector.isBeingEdited() == false){
				flagsSelector.setText(decimalText.getText());
			}
		}
	}
	
	private String binaryToDecimal(final String binaryStr){
		long decimal = 0l;
		try{
			decimal = Long.parseLong(binaryStr, 2);
		}
		catch(NumberFormatException n){

		}
		return decimal + "";
	}
	
	/**
	 * Requires the 0x prefix, otherwise the result is 0. E.g. 0x44A parses 44A in base 16 to 1098,
	 * which decimalToBinary then turns into 10001001010.
	 */
	private String hexToDecimal(final String hexStr){
		if(hexStr.startsWith("0x") == false){
			return "0";
		}
		long decimal = 0l;
		try{
			decimal = Long.parseLong(hexStr.substring(2), 16);
		}
		catch(NumberFormatException n){

		}
		return decimal + "";
	}
	
	private String decimalToBinary(final String decimalStr){
		long decimal = 0l;
		try{
			decimal = Long.parseLong(decimalStr);
		}
		catch(NumberFormatException n){

		}
		return Long.toBinaryString(decimal);
	}
	
	private String decimalToHex(final String decimalStr){
		long decimal = 0l;
		try{
			decimal = Long.parseLong(decimalStr);
		}
		catch(NumberFormatException n){

		}
		return "0x" + Long.toHexString(decimal);
	}
	
	protected void populateWithDefault(){
		// Only the hub field is seeded, as it is the one that inputChanged fans out from.
		decimalText.setText("0");
	}

	public String getSmallIconPath() {
		return "/vodb/images/14_flag.png";
	}

	public String getIconPath() {
		return "/vodb/images/24_flag.png";
	}
}
