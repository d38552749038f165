/*
 * Reads one query definition from XML, including its SQL, descriptive text, default database and
 * any parameters. It later supplies the SQL and title with each parameter name replaced by the
 * value entered for it. When parameters exist, showDialog must run first, because it builds the
 * database combo box and each parameter's text field, which getDatabase, getSql and getTitle then
 * read. The parameters appear as rows of a confirm dialog, with helper buttons for coordinate,
 * date and mask quantities, and the dialog repeats until every value is valid or the user cancels.
 */
package vodb.gui.query;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import vodb.db.DbConnection;

public class PlugInQuery {
	private String title;
	private String shortDescription;
	private String longDescription;
	private String author;
	private String sql;
	private String database;	
	private Vector<Param> params;
	private JComboBox databaseComboBox;
	private DbConnection connection;
	
	public PlugInQuery(XMLStreamReader parser, DbConnection connection) throws IOException{
		title = null;
		shortDescription = null;
		longDescription = null;
		author = null;
		sql = null;
		database = null;
		params = new Vector<Param>();
		this.connection = connection;
		
		readXML(parser);
	}
	
	public String getTitle(){
		// Without a title, the short description is returned as is, with no substitution.
		if(title == null){
			return getShortDescription();
		}
		return substituteParams(title);
	}
	
	public String getShortDescription(){
		return shortDescription;
	}
	
	public String getAuthor(){
		return author;
	}
	
	public String getSql(){
		return substituteParams(sql);
	}
	
	/**
	 * Each parameter name is used as a regular expression, and every match is replaced, parameter
	 * by parameter in declaration order. The value goes through quoteReplacement, so a dollar sign
	 * or backslash in user input is inserted literally. E.g. name :ra with value 10.5 turns ra >
	 * :ra into ra > 10.5.
	 */
	private String substituteParams(final String origStr){
		String newStr = origStr;
		if (params.size() > 0){
			Param param = null;
			for(int i=0; i < params.size(); i++){
				param = params.elementAt(i);
				newStr = newStr.replaceAll(param.getName(), Matcher.quoteReplacement(param.getValue()));
			}
			return newStr;
		}
		return newStr;
	}
	
	public String getLongDescription(){
		return longDescription;
	}
	
	public String getDatabase(){
		// With parameters present, the dialog's current choice wins over the database read from
		// the XML; this needs showDialog to have created the combo box.
		if(params.size() > 0){
			return (String)databaseComboBox.getSelectedItem();
		}
		return database;
	}
	
	private class Param {		
		private String name;
		private String type;
		private String quantity;
		private String description;
		private String units;
		private ConstrainedTextField textField;
		private double max;
		private double min;
		private String defaultValue;
		private String regex;
		private boolean isCoord = false;
		private boolean isDate = false;
		private boolean isMask = false;
		
		/**
		 * max and min start at sentinel values that numericConstraintsSet reads as no range given.
		 */
		public Param(){
			max = Double.MAX_VALUE;
			min = Double.MIN_VALUE;
			defaultValue = "";
			regex = null;
			units = null;
		}
		
		private boolean numericConstraintsSet(){
			if(isNumeric() == false){
				return false;
			}
			// Setting just one of min or max is enough to count as constrained.
			if(max == Double.MAX_VALUE && min == Double.MIN_VALUE){
				return false;
			}
			return true;
		}
		
		public void setMax(final String max){
			this.max = Double.parseDouble(max);	
		}
		
		public void setMin(final String min){
			this.min = Double.parseDouble(min);	
		}
		
		public void setDefault(final String defaultValue){
			this.defaultValue = defaultValue;	
		}
		
		public void setDefault(){
			// Keeps the accepted text so that a later getPanel, which makes a new field, shows it
			// again.
			defaultValue = textField.getText();	
		}
		
		public void setName(final String name){
			this.name = name;	
		}
		
		/**
		 * Reads the field built by the latest getPanel, so getPanel must have run first.
		 */
		public String getValue(){
			return textField.getText();	
		}
		
		public void setType(final String type){
			this.type = type;
		}
		
		public void setDescription(final String description){
			this.description = description;
		}
		
		public String getName(){
			return name;
		}
		
		public void setUnits(final String units){
			this.units = units;
		}
		
		public void setQuantity(final String quantity){
			this.quantity = quantity;
			// Each test sets its flag independently and nothing clears the flags; getPanel picks
			// among them in the order coordinate, date, mask.
			if(quantity.equals("ra") || quantity.equals("dec")){
				isCoord = true;
			}
			if(quantity.equals("date")){
				isDate = true;
			}
			if(quantity.equals("mask")){
				isMask = true;
			}
		}
		
		private boolean isNumeric(){
			// type must have been read from the XML before this runs, since it is dereferenced
			// without a null check.
			if(type.equals("float") || type.equals("int")){
				return true;
			}
			return false;
		}
		
		public JPanel getPanel(){
			final JPanel panel = new JPanel(new BorderLayout());
			
			// A numeric range takes precedence over a regex; if neither is given, the field gets
			// only the description.
			if(numericConstraintsSet()){
				textField = new ConstrainedTextField(description, min, max, units, type); 
			}
			else{
				if(regex != null){
					textField = new ConstrainedTextField(description, regex, units, type);
				}
				else{
					textField = new ConstrainedTextField(description); 
				}
			}
			
			panel.add(textField, BorderLayout.CENTER);
			
			textField.setText(defaultValue);
			
			if(isCoord || isDate || isMask){
				QueryHelper queryHelper = null;
				if(isCoord){
					// This first helper only supplies the button's icon and tooltip. Each click
					// builds a fresh helper seeded with the field's text at that moment.
					queryHelper = new CoordConverter(panel, textField.getText());
				}
				else if(isDate){
					queryHelper = new DateConverter(panel, textField.getText());
				}
				else if(isMask){
					queryHelper = new MaskGenerator(panel, textField.getText(), connection.getFlags());
				}
				final JButton button = new JButton(new ImageIcon(getClass().getResource(queryHelper.getSmallIconPath())));
				button.setToolTipText(queryHelper.getTitle());
				button.addActionListener(new ActionListener(){
					public void actionPerformed(final ActionEvent event){
						QueryHelper queryHelper = null;
						if(isCoord){
							queryHelper = new CoordConverter(panel, textField.getText());
						}
						else if(isDate){
							queryHelper = new DateConverter(panel, textField.getText());
						}
						else if(isMask){
							queryHelper = new MaskGenerator(panel, textField.getText(), connection.getFlags());
						}
						// Only a confirmed helper dialog replaces the field text; a cancelled one
						// leaves it unchanged.
						if(queryHelper.showDialog()){
							textField.setText(queryHelper.getValue());	
						}
					}
				});
				textField.addButton(button);
			}
			
			return panel;
		}
		
		public void setRegex(final String regex){
			this.regex = regex;
		}
	}
	
	private void readXML(final XMLStreamReader parser) throws IOException{
		Param param = null;
		try{ 
			int eventType;
			// doingParam routes child elements to the current Param. Top-level fields are read
			// only outside a param block, and name, type and the other parameter elements only
			// inside one.
			boolean doingParam = false;
			while(parser.hasNext()){
				eventType = parser.next();
			
				switch (eventType){
					case XMLStreamConstants.START_ELEMENT:
						if(doingParam == false && parser.getName().getLocalPart().equals("shortDescription")){
							shortDescription = parser.getElementText();
						}
						else if(doingParam == false && parser.getName().getLocalPart().equals("longDescription")){
							longDescription = parser.getElementText();
						}
						else if(doingParam == false && parser.getName().getLocalPart().equals("title")){
							title = parser.getElementText();
						}
						else if(doingParam == false && parser.getName().getLocalPart().equals("author")){
							author = parser.getElementText();
						}
						else if(doingParam == false && parser.getName().getLocalPart().equals("sql")){
							sql = parser.getElementText();
						}
						else if(doingParam == false && parser.getName().getLocalPart().equals("database")){
							database = parser.getElementText();
						}
						else if(parser.getName().getLocalPart().equals("param")){
							param = new Param();
							doingParam = true;
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("name")){
							param.setName(parser.getElementText());
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("type")){
							param.setType(parser.getElementText());
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("quantity")){
							param.setQuantity(parser.getElementText());
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("units")){
							param.setUnits(parser.getElementText());
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("default")){
							param.setDefault(parser.getElementText());
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("description")){
							param.setDescription(parser.getElementText());
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("min")){
							param.setMin(parser.getElementText());
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("max")){
							param.setMax(parser.getElementText());
						}
						else if(doingParam == true && parser.getName().getLocalPart().equals("regex")){
							param.setRegex(parser.getElementText());
						}
						break;
						
					case XMLStreamConstants.END_ELEMENT:
						if(parser.getName().getLocalPart().equals("param")){
							// The Param is stored only on its end tag, so a param left unclosed at
							// the end of input is never added.
							params.add(param);
							doingParam = false;
						}
						else if(parser.getName().getLocalPart().equals("query")){
							// Reading stops at the end of the query element, leaving the rest of
							// the stream to the caller.
							return;
						}
						break;
						
				}
			}
		}
		catch(XMLStreamException e){
			System.out.println("Problem parsing plug-in query " + e);
			// Parse errors are printed to standard output and rethrown as IOException, the only
			// checked exception the constructor declares.
			throw new IOException("Problem parsing plug-in query " + e);
		}
	}
	
	public boolean showDialog(final JFrame parentComponent){
		// With no parameters there is nothing to ask, so the query counts as confirmed.
		if(params.size() < 1){
			return true;
		}
		
		Object[] array = new Object[(params.size()*2)+2];	
		databaseComboBox = new JComboBox(connection.getDatabases());
		
		// A single database is selected outright and its row is left out of the dialog; otherwise
		// the database from the XML is preselected.
		if(databaseComboBox.getItemCount() == 1){
			databaseComboBox.setSelectedIndex(0);
		}
		else{
			databaseComboBox.setSelectedItem(database);
		}
		
		int n = 0;
		Param param = null;
		JLabel label = new JLabel("Database");
		label.setFont(new Font("Sans Serif", Font.BOLD, 14));
		if(databaseComboBox.getItemCount() != 1){
			array[n] = label;
			n++;
			array[n] = databaseComboBox;
			n++;
		}
		
		for(int i=0; i < params.size(); i++){
			param = params.elementAt(i);
			array[n] = param.getPanel();
			n++;
		}
		
		// The same array is shown on each pass, so after an error the dialog reopens with the
		// user's entries intact.
		while(JOptionPane.showConfirmDialog(parentComponent, array, shortDescription, JOptionPane.OK_CANCEL_OPTION,
			    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION){
			boolean error = false;
			for(int i=0; i < params.size(); i++){
				param = params.elementAt(i);
				// Valid fields save their text as the default even when another field fails, and
				// the database choice is stored before the error check.
				if(param.textField.valueOkay() != true){
					error = true;
				}
				else{
					param.setDefault();
				}
			}
			database = (String)databaseComboBox.getSelectedItem();
			if(error == false){
				return true;
			}
			JOptionPane.showMessageDialog(parentComponent, "Problem with parameters\n", "Error", JOptionPane.ERROR_MESSAGE);
		}
		// Reached when the user cancels or closes the dialog.
		return false;
	}

}
