package vodb.gui.query;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import vodb.db.ConnectionListener;
import vodb.db.DbConnection;
import vodb.io.VODbResource;

/**
 * Menu for one connection: Remove and Connect/Disconnect items first, then query items and
 * submenus read from the XML at path. Clicks are routed by action command string.
 */
public class ConnectionMenu extends JMenu implements ActionListener {
	//fields
	private static final long serialVersionUID = 1L;
	private JFrame parentComponent;
	private ConnectionListener connectionListener;
	private DbConnection connection;
	private Vector<PlugInQuery> plugInQueries = new Vector<PlugInQuery>();
	private String path;
	private String ACTION_REMOVE = "ACTION_REMOVE";
	private String ACTION_DISCONNECT = "ACTION_DISCONNECT";
	private JMenuItem disconnectItem;
	
	//constructor
	public ConnectionMenu(JFrame parentComponent, ConnectionListener connectionListener, DbConnection connection, String path) {
		this.parentComponent = parentComponent;
		this.connection = connection;
		this.connectionListener = connectionListener;
		this.path = path;
		
		setText(connection.getName());
	}
	
	//methods
	public void populate() throws Exception {
		//purge all the items
		purge();
		
		//now lets populate
		XMLStreamReader parser = new VODbResource(path).getXMLStreamReader();
		
		try {
			processMenu(parser, this);
		} catch (XMLStreamException e) {
			throw new Exception();
		}
	}
	
	/**
	 * Rebuilds from scratch, so calling populate again never duplicates items or leaves stale
	 * entries in plugInQueries.
	 */
	public void purge() {
		//clear all the existing items
		plugInQueries.removeAllElements();
		removeAll();
		
		addDefaultItems();
	}
	
	private void addDefaultItems() {
		//now add the disconnect & remove menu items (if applicable)
		boolean somethingAdded = false;
		if (connection.isRemovable()) {
			JMenuItem menuItem = new JMenuItem("Remove");
			menuItem.setActionCommand(ACTION_REMOVE);
			menuItem.addActionListener(this);
			menuItem.setToolTipText("Removes this connection (can be added again)");
			this.add(menuItem);
			somethingAdded = true;			
		}
		
		if (connection.isDisconnectable()) {
			disconnectItem = new JMenuItem();
			disconnectItem.setActionCommand(ACTION_DISCONNECT);
			
			//set the disconnectItem's text & tool tip
			setDisconnectItemText();
			
			disconnectItem.addActionListener(this);
			this.add(disconnectItem);
			somethingAdded = true;
		}
		
		// The separator is added only when a default item exists, so the menu never starts with a
		// separator.
		if (somethingAdded) {
			this.addSeparator();
		}
		
	}
	
	/**
	 * Recursive. A submenu start element recurses with a new JMenu; that call returns at the
	 * submenu end element, and the caller then attaches the result. At the top level the loop runs
	 * to the end of the stream. Stream errors are printed and parsing stops, keeping whatever was
	 * built so far.
	 */
	private void processMenu(XMLStreamReader parser, JMenu menu) throws XMLStreamException {
		try {
			int eventType = 0;
			
			while (parser.hasNext()) {
				eventType = parser.next();
				
				if (eventType == XMLStreamReader.START_ELEMENT) {
					if (parser.getName().getLocalPart().equals("submenu")) {
						JMenu submenu = new JMenu();
						processMenu(parser, submenu);
						menu.add(submenu);
					}
					else if (menu != this && parser.getName().getLocalPart().equals("name")) {
						menu.setText(parser.getElementText());
					}
					else if (parser.getName().getLocalPart().equals("separator"))
						menu.addSeparator();
					else if (parser.getName().getLocalPart().equals("query")) {
						JMenuItem queryItem = createQueryMenuItem(parser);
						if (queryItem != null) menu.add(queryItem);
					}
				}
				else if (eventType == XMLStreamReader.END_ELEMENT) {
					if (parser.getName().getLocalPart().equals("submenu"))
						return;
				}
			}
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The short description doubles as the action command; actionPerformed finds the query by
	 * comparing against it. On IOException nothing is added to plugInQueries.
	 */
	private JMenuItem createQueryMenuItem(XMLStreamReader parser) {
		//return a menu item for the plugInQuery described in parser
		//if an error occurs a null item is returned
		JMenuItem menuItem = null;
		try {
			PlugInQuery plugInQuery = new PlugInQuery(parser, connection);
			plugInQueries.addElement(plugInQuery);
			menuItem = new JMenuItem(plugInQuery.getShortDescription());
			
			//set the name of the action so we know which plugInQuery to be executed
			menuItem.setActionCommand(plugInQuery.getShortDescription());
			
			//and finally add this menu item as the action listener -> on being called will execute SQL query
			menuItem.addActionListener(this);
			
			//set the menu item's long description as the tool tip
			menuItem.setToolTipText(plugInQuery.getLongDescription());
		} catch (IOException e) {
			//give up here cause something is wrong - just return null menu item
		}
		return menuItem;	
	}
	
	private void setDisconnectItemText() {
		//if connection is connected <=> "Disconnect", else "Connect"
		if (connection.isConnected()) {
			disconnectItem.setText("Disconnect");
			disconnectItem.setToolTipText("Disconnects from this connection");
		} else {
			disconnectItem.setText("Connect");
			disconnectItem.setToolTipText("Connects to this connection");
		}
		
	}
	
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// Reserved commands are checked first, so a query whose short description equals one of
		// them would run Remove or Disconnect instead.
		if (cmd.equals(ACTION_REMOVE)) {
			//let the connectionListener know that we should remove this connection
			connectionListener.removeConnection(connection);
		} else if (cmd.equals(ACTION_DISCONNECT)) {
			if (connection.isConnected())
				connection.disconnectAndForgetUser();
			else
				connection.connect();
			// Refresh after toggling so the label matches the new connection state.
			setDisconnectItemText();
		} else {
			// There is no break: every query sharing this short description shows its dialog in
			// turn.
			for (int i = 0; i < plugInQueries.size(); i++) {
				PlugInQuery plugInQuery = plugInQueries.get(i);
				if (plugInQuery.getShortDescription().equals(cmd)) {
					//show the dialog
					if (plugInQuery.showDialog(parentComponent)) {
						//dialog okay'd <=> query wants to be executed
						connectionListener.runPlugInQuery(connection, plugInQuery.getTitle(), 
										  				  plugInQuery.getSql(), plugInQuery.getDatabase());
					}
				}
			}
		}
	}
}
