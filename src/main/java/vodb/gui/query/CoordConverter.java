/*
 * Keeps three linked fields in step: right ascension as hours:minutes:seconds, declination as
 * signed degrees:minutes:seconds, and decimal degrees. When one field holds valid text,
 * inputChanged rewrites the other two, always passing through the degrees field, and skips any
 * field that is being edited.
 */
package vodb.gui.query;

import java.awt.Component;

public class CoordConverter extends QueryHelper {
	private ConstrainedTextField raText;
	private ConstrainedTextField decText;
	private ConstrainedTextField degText;

	public CoordConverter(Component parentComponent, String value) {
		super(parentComponent, "Coordinate converter", value);
		
		raText = new ConstrainedTextField("RA", "[0-2][0-9]:[0-9][0-9]:[0-9][0-9]\\.?[0-9]*", 
										 "HH:MM:SS.S", "string", this);
		decText = new ConstrainedTextField("Dec", "[-+][0-9][0-9]:[0-9][0-9]:[0-9][0-9]\\.?[0-9]*", 
										   "+/-DD:MM:SS.S", "string", this);
		// Degrees allows -90 to 360, so it gets a slider; units is empty, so the constraints label
		// shows only the range.
		degText = new ConstrainedTextField("Degrees", -90.0d, 360.0d, "", "double", this);
		
		userInputs.add(raText);
		userInputs.add(decText);
		userInputs.add(degText);
	}
	
	public void inputChanged(UserInputPanel userInput) {
		if (raText == userInput && raText.valueOkay()) {
			if (!degText.isBeingEdited()) {
				// Degrees is written first because the declination line below converts from the
				// degrees text just set.
				degText.setText(raToDeg(raText.getText()));
			}
			if (!decText.isBeingEdited()) {
				decText.setText(degToDec(degText.getText()));
			}
		} else if (decText == userInput && decText.valueOkay()) {
			if (!degText.isBeingEdited()) {
				degText.setText(decToDeg(decText.getText()));
			}
			if (!raText.isBeingEdited()) {
				raText.setText(degToRA(degText.getText()));
			}
		} else if (degText == userInput && degText.valueOkay()) {
			if (!raText.isBeingEdited()) {
				raText.setText(degToRA(degText.getText()));
			}
			if (!decText.isBeingEdited()) {
				decText.setText(degToDec(degText.getText()));
			}
		}
	}

	private String degToRA(String strValue) {
		double value;
		try {
			value = Double.parseDouble(strValue);
		} catch (NumberFormatException e) {
			return "";
		}
		
		//convert to hms
		double hrsF = value / 15;
		int hrs = (int)hrsF;
		double hrsR = hrsF - hrs;
		int mins = (int)(hrsR * 60);
		if (mins == 60) {
			hrs++;
			mins = 0;
		}
		double secs = (hrsR * 60 - mins) * 60;
		
		return String.format("%02d", hrs) + ":" + String.format("%02d", mins) + ":" + String.format("%06.3f", secs); 
	}
	
	private String degToDec(String strValue) {
		double value;
		try {
			value = Double.parseDouble(strValue);
		} catch (NumberFormatException e) {
			return "";
		}
		
		// The sign is taken off before splitting so that minutes and seconds stay positive; -12.5
		// gives 12 degrees and 30 minutes, so the result is "-12:30:00.000".
		double absValue = Math.abs(value);
		//convert to dms
		int degs = (int)absValue;
		double degsR = absValue - degs;
		double minsF = degsR * 60;
		int mins = (int)minsF;
		double minsR = minsF - mins;
		double secs = minsR * 60;
		String sign;
		if (value < 0) {
			sign = "-";
		} else {
			sign = "+";
		}
		
		return String.format(sign + "%02d", degs) + ":" + String.format("%02d", mins) + ":" + String.format("%06.3f", secs); 
	}
	
	private String raToDeg(String ra) {
		double degrees = 0;
		try {
			int hrs=0;
			int mins=0;
			double secs=0;
			// Pieces are read at fixed positions: "03:00:00" gives hours from 0-2, minutes from
			// 3-5 and seconds from 6 on, so 45.00000; a piece that fails to parse leaves the
			// result at 0.00000.
			if (ra.length() >= 2)
				hrs = Integer.parseInt(ra.substring(0,2));
			if (ra.length() >= 5)
				mins = Integer.parseInt(ra.substring(3,5));
			if (ra.length() >= 6)
				secs = Double.parseDouble(ra.substring(6));
			degrees = 15*(hrs+mins/60.0+secs/3600.0);
		} catch (NumberFormatException e) {
			//do nothing
			;
		}
		
		return String.format("%.5f", degrees);
	}
	
	private String decToDeg(String dec) {
		double degrees = 0;
		try {
			int sign = 1;
			int degs=0;
			int mins=0;
			double secs=0;
			// Position 0 holds the sign, so every piece is shifted one place right of the RA
			// layout; "-12:30:00" gives -12.50000.
			if (dec.length() >= 2 && dec.substring(0,1).equals("-"))
				sign = -1;
			if (dec.length() >= 3)
				degs = Integer.parseInt(dec.substring(1,3));
			if (dec.length() >= 6)
				mins = Integer.parseInt(dec.substring(4,6));
			if (dec.length() >= 7)
				secs = Double.parseDouble(dec.substring(7));
			degrees = sign*(degs+mins/60.0+secs/3600.0);
		} catch (NumberFormatException e) {
			//do nothing
			;
		}
		
		return String.format("%.5f", degrees);
	}

	@Override
	protected void populateWithDefault() {
		// Writing the degrees fires inputChanged, which fills the RA and Dec fields from it.
		degText.setText("45.0");
	}

	@Override
	public String getSmallIconPath() {
		return "/vodb/images/14_angle.png";
	}

	@Override
	public String getIconPath() {
		return "/vodb/images/24_angle.png";
	}
}
