/*
 * A named numeric flag with a description, built either directly or from the child elements of a
 * flag element in an XML stream.
 */
package vodb.gui.query;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Flag {
	//fields
	public String name;
	public long value;
	public String description;
	
	//constructors
	public Flag(String name, long value, String description) {
		this.name = name;
		this.value = value;
		this.description = description;
	}
	
	public Flag(XMLStreamReader parser) throws NumberFormatException, XMLStreamException {
		int eventType = 0;
		String strValue = null;
		// The value text is parsed in this base, which stays 16 unless a base element sets
		// another.
		int base = 16;
		
		//process the stream
		while (parser.hasNext()) {
			eventType = parser.next();
			if (eventType == XMLStreamReader.START_ELEMENT) {
				if(parser.getName().getLocalPart().equals("name"))
					name = parser.getElementText();
				else if (parser.getName().getLocalPart().equals("description"))
					description = parser.getElementText();
				else if (parser.getName().getLocalPart().equals("base"))
					base = Integer.parseInt(parser.getElementText());
				else if (parser.getName().getLocalPart().equals("value"))
					strValue = parser.getElementText();
				
			} else if (eventType == XMLStreamReader.END_ELEMENT) {
				if (parser.getName().getLocalPart().equals("flag")) {
					//end of this flag - get outa here
					value = Long.parseLong(strValue, base);
					return;
				}
			}
		}//while .hasNext
		// Only reached if the stream ends before the closing flag tag; value is then still 0.
		System.out.println(name + "VALUE = " + value);
	}
	
	public long getValue() {
		return value;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
}
