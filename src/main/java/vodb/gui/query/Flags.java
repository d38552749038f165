/*
 * Holds a named, described set of Flag entries, built either empty from a name and description and
 * then filled through addFlag, or read from an XML stream. Callers such as the flag selector read
 * the entries by index through size and get, in insertion order.
 */
package vodb.gui.query;

import java.util.Vector;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 *
 * A Flags contains some number of flags, plus further description.
 * 
 */
public class Flags {
	private String name;
	private String description;
	private Vector<Flag> flags;
	
	public Flags(String name, String description){
		this.name = name;
		this.description = description;
		this.flags = new Vector<Flag>();
	}
	
	/**
	 * Consumes events from the parser's current position until the closing bitmask tag or the end
	 * of input. A later name or description element overwrites an earlier one, so whichever
	 * arrives last wins.
	 */
	public Flags(XMLStreamReader parser)
			throws NumberFormatException, XMLStreamException{
		this.flags = new Vector<Flag>();
		int eventType = 0;
		while(parser.hasNext()){
			eventType = parser.next();
			if (eventType == XMLStreamConstants.START_ELEMENT && 
					parser.getName().getLocalPart().equals("name")){
				name = parser.getElementText();
			}
			else if(eventType == XMLStreamConstants.START_ELEMENT && 
					parser.getName().getLocalPart().equals("description")){
				description = parser.getElementText();
			} 
			else if (eventType == XMLStreamConstants.START_ELEMENT &&
					parser.getName().getLocalPart().equals("flag")){
				// A flag that cannot be built is dropped, so one bad entry does not lose the rest
				// of the set. The loop then carries on from wherever Flag left the parser.
				try{
					Flag bit = new Flag(parser);
					addFlag(bit);
				}
				catch(Exception u){
					// carry on - skip this bit
				}
			}
			else if(eventType == XMLStreamConstants.END_ELEMENT &&
					parser.getName().getLocalPart().equals("bitmask")){
				return;
			}
		}
	}
	
	public void addFlag(Flag flag){
		flags.addElement(flag);
	}

	public String getName(){
		return name;
	}
	
	public String toString(){
		return name + ": " + description;	
	}
	
	public String getDescription(){
		return description;	
	}

	public int size() {
		return flags.size();
	}

	public Flag get(int i) {
		return flags.get(i);
	}
}
