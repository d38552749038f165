/*
 * Holds a connection's name, description, URL and type, set either by the constructor arguments or
 * by reading child elements of a connection element from a StAX stream. It also finds an icon URL
 * for the connection, keeps the first result, and wraps it in an ImageIcon for display.
 */
package vodb.db;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import vodb.io.VODbResource;

/*
 * Holds meta information about the connection such as name and description
 */

public class ConnectionMeta {
	private String name;
	private String description;
	private String url;
	private String type;
	private String iconUrl = null;
	private ImageIcon icon = null;
	
	public ConnectionMeta(String name, String description, String url, String type) {
		this.name = name;
		this.description = description;
		this.url = url;
		this.type = type;
	}
	
	/**
	 * Reads events until an end tag named connection or the end of the stream. Only name,
	 * description, url and type start elements are stored, so a missing element leaves its field
	 * null and a repeated one keeps the last value.
	 */
	public ConnectionMeta(XMLStreamReader parser) throws XMLStreamException {
		
		int eventType = 0;
		while(parser.hasNext()) {
			eventType = parser.next();
			if(eventType == XMLStreamConstants.START_ELEMENT) {
				
				if(parser.getName().getLocalPart().equals("name")) {
					name =  parser.getElementText();
				} else if(parser.getName().getLocalPart().equals("description")) {
					description = parser.getElementText();
				} else if(parser.getName().getLocalPart().equals("url")) {
					url = parser.getElementText();
				} else if(parser.getName().getLocalPart().equals("type")) {
					type = parser.getElementText();
				}
				
			} else if(eventType == XMLStreamConstants.END_ELEMENT) {
				if(parser.getName().getLocalPart().equals("connection")) {
					break;
				}
			}
		}
	}

	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getType() {
		return type;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	/* 
	 * Return URL for icon, if it exists.
	 * Falls back to the generic connection icon otherwise.
	 */
	public String getIconUrl() {
		
		// The first computed URL is kept, so later calls skip the resource lookup.
		if(iconUrl != null) {
			return iconUrl;
		}
		
		VODbResource icon = null;
		
		try {
			// Looks for a PNG named after the connection; for example, the name Foo gives
			// images/connections/Foo.png.
			icon = new VODbResource("images/connections/" + getName() + ".png", VODbResource.LOCAL_FIRST);
			iconUrl = icon.getURL().toString();
		} catch (IOException e) {
			// Any IOException from the lookup falls back to the bundled generic icon on the
			// classpath.
			iconUrl = getClass().getResource("/vodb/images/connections/generic.png").toString();	
		}
		
		return iconUrl;
		
	}
	
	/* 
	 * Return ImageIcon for icon, if it exists.
	 */
	public ImageIcon getIcon() {
		
		if(this.icon != null) {
			return this.icon;
		}
		
		try {
			// A malformed icon URL yields an empty ImageIcon instead of an exception.
			return new ImageIcon(new URL(getIconUrl()));
		} catch (MalformedURLException e) {
			return new ImageIcon();
		}
		
		
	}
	
	/*
	 * Set the URL.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
}
