/*
 * Keeps a calendar date, a Modified Julian Date and a Julian Date in step. A valid edit in one
 * field rewrites the other two, skipping any field being edited. MJD is the pivot: the date is
 * converted to and from it with the STILTS Times functions, and JD is MJD plus JD_MJD_DIFF.
 */
package vodb.gui.query;

import java.awt.Component;

import uk.ac.starlink.ttools.func.Times;

public class DateConverter extends QueryHelper {
	private ConstrainedTextField dateText;
	private ConstrainedTextField mjdText;
	private ConstrainedTextField jdText;
	private final double JD_MJD_DIFF = 2400000.5d; 	//JD is days since 12:00 January 1, 4713 BC
													//MJD is days since 00:00 November 17, 1858
	
	public DateConverter(Component parentComponent, String value) {
		super(parentComponent, "Date converter", value);
		
		//set up all the entry fields
		dateText = new ConstrainedTextField("Date", "[0-2][0-9][0-9][0-9]-[0-1][0-9]-[0-3][0-9](\\s)?([0-2][0-9])?(:[0-9][0-9])?(:[0-9][0-9])?", 
											"YYYY-MM-DD HH:MM:SS", "string", this);
		mjdText = new ConstrainedTextField("MJD", 0d, 60000d, null, "double", this);
		// The JD range is the MJD range of 0 to 60000 shifted by the offset, so both fields accept
		// the same span of days.
		jdText = new ConstrainedTextField("JD", JD_MJD_DIFF, 60000d + JD_MJD_DIFF, null, "double", this);
		
		userInputs.add(dateText);
		userInputs.add(mjdText);
		userInputs.add(jdText);
	}
	
	/*
	 * JD = MJD + 2400000.5
	 *     
	 */
	public void inputChanged(UserInputPanel userInput) {
		if (dateText == userInput && dateText.valueOkay()) {
			if (!mjdText.isBeingEdited()) {
				// MJD is written before JD because JD is then derived from the new MJD text.
				mjdText.setText(dateToMjd(dateText.getText()));
			}
			if (!jdText.isBeingEdited()) { 
				jdText.setText(mjdToJd(mjdText.getText()));
			}
		} else if (mjdText == userInput && mjdText.valueOkay()) {
			if (!dateText.isBeingEdited()) {
				dateText.setText(mjdToDate(mjdText.getText()));
			}
			if (!jdText.isBeingEdited()) { 
				jdText.setText(mjdToJd(mjdText.getText()));
			}
		} else if (jdText == userInput && jdText.valueOkay()) {
			if (!mjdText.isBeingEdited()) {
				mjdText.setText(jdToMjd(jdText.getText()));
			}
			if (!dateText.isBeingEdited()) { 
				dateText.setText(mjdToDate(mjdText.getText()));
			}
		}
	}
	
	private String jdToMjd(String jdStr) {
		double jd = 0d;
		try {
			jd = Double.parseDouble(jdStr);
		} catch (NumberFormatException e) {
			//rubbish
			;
		}
		
		// Unparsable text counts as 0; for example, JD 2400000.5 gives MJD 0.00000.
		return String.format("%.5f", jd - JD_MJD_DIFF);
	}
	
	private String mjdToJd(String mjdStr) {
		double mjd = 0d;
		try {
			mjd = Double.parseDouble(mjdStr);
		} catch (NumberFormatException e) {
			//rubbish
			;
		}
		
		return String.format("%.5f", mjd + JD_MJD_DIFF);
	}
	
	private String mjdToDate(String mjdStr) {
		double mjd = 0d;
		try {
			mjd = Double.parseDouble(mjdStr);
		} catch (NumberFormatException e) {
			//rubbish number - assume 0d
			;
		}
		// Date and time are joined with a space, which the date field's pattern allows.
		return Times.mjdToDate(mjd) + " " + Times.mjdToTime(mjd);
	}
	
	private String dateToMjd(String date) {
		String mjd = "0";
		try {
			int year=0;
			int month=0;
			int day=0;
			int hour=0;
			int min=0;
			int sec=0;
			
			// Parts are read at fixed positions, so a date with no time keeps hour, minute and
			// second at 0; "2000-01-01 12:00:00" gives 51544.50000, and a part that fails to parse
			// leaves the result "0".
			if (date.length() >= 4)
				year = Integer.parseInt(date.substring(0,4));
			if (date.length() >= 7)
				month = Integer.parseInt(date.substring(5,7));
			if (date.length() >= 10)
				day = Integer.parseInt(date.substring(8,10));
			if (date.length() >= 13)
				hour = Integer.parseInt(date.substring(11,13));
			if (date.length() >= 16)
				min = Integer.parseInt(date.substring(14,16));
			if (date.length() >= 19)
				sec = Integer.parseInt(date.substring(17,19));
			
			mjd = String.format("%.5f", Times.dateToMjd(year, month, day, hour, min, sec));
			
		} catch (NumberFormatException e) {
			//do nothing
			;
		}
		return mjd;
	}
	
	@Override
	protected void populateWithDefault() {
		// Setting MJD to 0 fires inputChanged, which fills the date and JD fields.
		mjdText.setText("0.0");
	}

	@Override
	public String getSmallIconPath() {
		return "/vodb/images/14_calendar.png";
	}

	@Override
	public String getIconPath() {
		return "/vodb/images/24_calendar.png";
	}
}
