package vodb.db;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import vodb.db.derby.DerbyConnection;
import vodb.db.jdbc.JDBCConnection;
import vodb.db.panstarrs.PanSTARRSConnection;
import vodb.db.tap.TapConnection;
import vodb.gui.query.ConstrainedTextField;
import vodb.io.VODbResource;

/**
 * Manage the different database connections. <br>
 * TODO: refactor this because it was the original class and everything grew from here.
 * 
 * 
 */

public class ConnectionManager implements ActionListener {
	private JFrame parentComponent;
	private ConnectionListener connectionListener;
	private String tetherUrl;

	/**
	 * Stays null until connectToDerby() runs. showPopup, removeConnection, moveDerby and
	 * refreshDataFromOnline use it directly, so an add or reconnectToInterested must come first.
	 */
	private DerbyConnection derby;
	private Vector<DbConnection> connections;

	private String ACTION_ADD_CONNECTION = "ACTION_ADD_CONNECTION";
	private Icon addIcon = new ImageIcon(getClass().getResource("/vodb/images/16_add_BW.png"));
	
	/**
	 * Constructor for ConnectionManager. We can add new connections, remove old ones, etc.
	 * It will be up to the connectionListener to notify the java GUI so it can update the combo box for
	 * query selections
	 * @param parentComponent
	 * @param connectionListener
	 */
	public ConnectionManager(JFrame parentComponent, ConnectionListener connectionListener) {
		this.parentComponent = parentComponent;
		this.connectionListener = connectionListener;
		
		this.derby = null;
		this.connections = new Vector<DbConnection>();
	}
	

	public DerbyConnection getDerby() {
		return derby;
	}
	
		
	private JPanel getCheckBoxPanel(ConnectionCheckBox[] checkBoxes, String searchTerm) {
		JPanel panel = new JPanel(new GridLayout(0,1));
		panel.setAutoscrolls(true);
		// The term is quoted, so it matches as a literal, case-insensitive substring. An empty
		// term matches every connection.
		Pattern searchPattern = Pattern.compile(Pattern.quote(searchTerm), Pattern.CASE_INSENSITIVE);

		for (int i=0; i<checkBoxes.length; i++) {
			ConnectionCheckBox connectionCheckBox = checkBoxes[i];
			ConnectionMeta connectionMeta = connectionCheckBox.getConnectionMeta();
			if (searchPattern.matcher(connectionMeta.getName()).find() ||
					searchPattern.matcher(connectionMeta.getDescription()).find()) {
				// The same checkbox objects are moved into each new panel, so their ticked state
				// survives between searches.
				panel.add(connectionCheckBox);
			}
		}
		return panel;
	}
	
	
	public void showPopup() {
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(600, 400));
		// Offers every connection known to Derby. Boxes for URLs already open start ticked.
		Vector<ConnectionMeta> connectionMetas = derby.getAvailableConnections();
		final ConnectionCheckBox[] checkBoxes = new ConnectionCheckBox[connectionMetas.size()];

		for (int i=0; i<connectionMetas.size(); i++) {
			ConnectionMeta connectionMeta = connectionMetas.get(i);
			ConnectionCheckBox checkBox = new ConnectionCheckBox(connectionMeta);
			if (alreadyConnectedToThisUrl(connectionMeta.getUrl())) {
				checkBox.setSelected(true);
			}
			
			checkBoxes[i] = checkBox;
		}


		final JLabel countLabel = new JLabel("", SwingConstants.RIGHT);
		final JTextField searchField = new JTextField();
		searchField.getDocument().addDocumentListener(new DocumentListener() {
			private void docChanged(DocumentEvent e) {
				JPanel panel = getCheckBoxPanel(checkBoxes, searchField.getText());
				int connectionCount = panel.getComponentCount();
				String text;
				if (connectionCount == 1) {
					text = " connection";
				}
				else {
					text = " connections";
				}
				countLabel.setText(connectionCount + text);
				scrollPane.setViewportView(panel);
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				docChanged(e);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				docChanged(e);
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				docChanged(e);
			}
		});

		JPanel searchPanel = 	new JPanel(new BorderLayout());
		searchPanel.add(new JLabel("Search:  "), BorderLayout.WEST);
		searchPanel.add(searchField);
		searchPanel.requestFocusInWindow();


		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.add(searchPanel, BorderLayout.NORTH);
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(countLabel, BorderLayout.SOUTH);
		// fire the document listener once so the panel and count get filled
		searchField.setText("f");
		searchField.setText("");


		// Only OK applies the changes; Cancel and closing the window leave them.
		int ret = JOptionPane.showConfirmDialog(
				parentComponent, 
				panel,
				"Connections", 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

		if (ret != JOptionPane.OK_OPTION) {
			return;
		}


		// "OK"
		for (int i=0; i<checkBoxes.length; i++) {
			ConnectionMeta connectionMeta = checkBoxes[i].getConnectionMeta();
			DbConnection connection = getConnectionWithThisUrl(connectionMeta.getUrl());

			// Acts only on changes. An unchanged box is left alone. Adding from meta passes
			// warnUser false, so no duplicate warning is shown.
			if (checkBoxes[i].isSelected() && connection == null) {
				addConnection(connectionMeta);
			}
			else if (!checkBoxes[i].isSelected() && connection != null) {
				removeConnection(connection);
			}
		}
	}


	// a couple of wrappers for convenience
	public void addJDBCConnection(String url, String name, String description, boolean warnMe) {
		addConnection(name, description, url, "JDBC", warnMe);
	}
	
	
	public void addTAPConnection(String url, String name, String description, boolean warnMe) {
		addConnection(name, description, url, "TAP", warnMe);
	}

	public void addPanSTARRSConnection(boolean warnMe) {
		addConnection(null, null, null, "Pan-STARRS", warnMe);
	}
	

	public void addConnection() {
		JComboBox typeComboBox = new JComboBox(DbConnection.getTypes());
		int ret = JOptionPane.showConfirmDialog(
				parentComponent, 
				typeComboBox,
				"What type of database connection?",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

		// As in showPopup, closing the dialog is treated as cancel.
		if (ret != JOptionPane.OK_OPTION) {
			return;
		}
		
		String type = (String) typeComboBox.getSelectedItem();
		String name = null;
		String description = null;
		String url = null;

		if (type.equals("TAP")) {
			// TODO: should be able to choose previous from a combo box

			// pop-up to get details of TAP connection
			ConstrainedTextField nameTextField = new ConstrainedTextField("Name");
			ConstrainedTextField descriptionTextField = new ConstrainedTextField("Description");
			ConstrainedTextField urlTextField = new ConstrainedTextField("URL");
			nameTextField.setText("TAP_conn");

			ret = JOptionPane.showConfirmDialog(
					parentComponent, 
					new Object[] { nameTextField, descriptionTextField, urlTextField},
					"Manual TAP details",
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE);

			if (ret != JOptionPane.OK_OPTION) {
				return;
			}

			url = urlTextField.getText();
			name = nameTextField.getText();
			description = descriptionTextField.getText();

		}
		else if (type.equals("Pan-STARRS")) { 
			// TODO: the method in the call below should really be called "addFlagConnection()" or something
			addPanSTARRSConnection(true);
			return;
		}
		else if (type.equals("JDBC")) {
			// TODO: should be able to choose previous from a combo box
			System.out.println("* ERROR: don't support user-added JDBC connections yet");
			return;
		}

		// For TAP this uses the values the user typed. The values may be empty strings.
		addConnection(name, description, url, type, true);  
	}


	/**
	 * Same as other <code>addConnection</code> but defaults to warning the user 
	 * if already connected to this URL
	 * 
	 * @param name
	 * @param description
	 * @param urlStr
	 * @param type
	 */
	public void addConnection(String name, String description, String urlStr, String type) {
		addConnection(name, description, urlStr, type, true);
	}


	/**
	 * Same as other <code>addConnection</code> but takes all details from the connection meta data
	 * 
	 * @param connectionMeta
	 */
	private void addConnection(ConnectionMeta connectionMeta) {
		addConnection(connectionMeta.getName(), connectionMeta.getDescription(), connectionMeta.getUrl(), connectionMeta.getType(), false);
	}
	
	
	/**  
	 * Add a new connection  
	 * 
	 * @param type 			the type of connection (e.g. "TAP" or "JDBC")
	 * @param urlStr		the URL of the connection
	 * @param warnUser		should we warn the user if we are already connected 
	 */
	public void addConnection(final String name, final String description, final String urlStr, final String type, boolean warnUser) {
		// A null URL never matches an existing connection, because equals(null) is false. This is
		// why Pan-STARRS is limited by type instead.
		DbConnection connection = getConnectionWithThisUrl(urlStr);
		
		if (connection != null) {
			// already connected    
			if (warnUser) {
				JOptionPane.showMessageDialog(
						parentComponent, 
						"Already connected to " + name,
						"Already connected", 
						JOptionPane.ERROR_MESSAGE,
						connection.getIcon());
			}
			return;
		}
		else if (type.equals("TAP")) {
			// new connection
			try {
				connection = new TapConnection(parentComponent, connectionListener, tetherUrl, urlStr, name, description);
			} catch (MalformedURLException e) {
				JOptionPane.showMessageDialog(
						parentComponent, 
						"Could not make an URL from " + urlStr,
						"URL problem", 
						JOptionPane.ERROR_MESSAGE);
				e.printStackTrace();
			}
		}
		else if (type.equals("Pan-STARRS")) {
			// Only one Pan-STARRS connection is allowed, whatever its URL.
			if (alreadyConnectedToThisType(type)) {
				if (warnUser) {
					JOptionPane.showMessageDialog(
							parentComponent, 
							"Already connected to Pan-STARRS",
							"Already connected", 
							JOptionPane.ERROR_MESSAGE);
				}
				return;
			}
			else {
				// new connection
				connection = new PanSTARRSConnection(parentComponent, connectionListener);
			}
		}
		else if (type.equals("JDBC")) {
			// For an unknown type, or a malformed TAP URL, connection stays null. Derby is still
			// started below, and connect(null) returns false.
			connection = new JDBCConnection(parentComponent, connectionListener, urlStr, name, description);
		}
		
		// add the original connection reference to DerbyConnection's interested list
		// do this first in case we have problems connecting, so we can reconnect
		// when we restart
		addConnection(connection);
		connect(connection);
	}

	
	/**
	 * Load the Derby connection which is used to store all previously used locations
	 */
	private void connectToDerby() {
		// derby is assigned before addConnection(derby), so the nested connectToDerby() call
		// returns at once instead of looping. Derby is added first so it is in the list before the
		// XML entries are loaded into it.
		if (derby == null) {
			// start Derby first as it will be used to store queries from all connections
			derby = new DerbyConnection(parentComponent, connectionListener);	
			addConnection(derby);
			loadAvailableConnections();
		}
	}	
	

	/**
	 * Add this connection to the list
	 * 
	 * @param connection
	 */
	public void addConnection(DbConnection connection) {
		// Derby must exist before any other connection, because insertNewConnection below needs
		// it.
		connectToDerby();
		
		if (connection == null) {
			return;
		}

		connections.add(connection);

		// Listeners are told before the entry is saved. A SQLException on save is only printed,
		// and the connection stays in the list.
		connectionListener.connectionAdded();
		try {
			derby.insertNewConnection(connection);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Remove this connection from the list
	 * 
	 * @param connection
	 */
	public void removeConnection(DbConnection connection) {
		// Connections that are not removable are silently kept.
		if (connection == null || !connection.isRemovable()) {
			return;
		}
		
		connection.disconnect();

		connections.remove(connection);
		connectionListener.connectionRemoved();	

		// Drops the URL from Derby's interested list, so it is not reconnected on the next start.
		derby.loseInterest(connection.getUrlAsString());
	}

	/**
	 * Tell all connections to connect
	 */
	public void connectAll(){
		for(int i=0;i<connections.size();i++){
			DbConnection connection = connections.elementAt(i);
			connect(connection);
		}
	}

	/**
	 * Tell the passed in connection to connect
	 * @param connection
	 * @return boolean
	 */
	public boolean connect(DbConnection connection){
		if (connection == null) {
			return false;
		}

		return connection.connect();
	}

	
	/**
	 * Get a handle to the connection based on the passed in parameter
	 * @param name
	 * @return the connection
	 */
	public DbConnection getConnectionWithThisName(String name){
		DbConnection connection = null;	

		// Linear search. The first match wins if names repeat.
		for(int i=0;i<connections.size();i++){
			connection = connections.elementAt(i);
			if(connection.getName().equals(name)){ 
				return connection;
			}
		}

		return null;
	}

	private DbConnection getConnectionWithThisUrl(String url){
		DbConnection connection = null;	
		for (int i=0;i<connections.size();i++){
			connection = connections.elementAt(i);
			if(connection.getUrlAsString().equals(url)){ 
				return connection;
			}
		}

		return null;
	}

	private DbConnection getConnectionOfThisType(String type){
		DbConnection connection = null;	

		for(int i=0;i<connections.size();i++){
			connection = connections.elementAt(i);
			if(connection.getType().equals(type)){ 
				return connection;
			}
		}

		return null;
	}

	
	public boolean alreadyConnectedToThisUrl(String url){
		if (getConnectionWithThisUrl(url) == null) {
			return false;
		}
		return true;
	}

	
	public boolean alreadyConnectedToThisName(String name){
		if (getConnectionWithThisName(name) == null) {
			return false;
		}
		return true;
	}

	
	public boolean alreadyConnectedToThisType(String type){
		if(getConnectionOfThisType(type) == null) {
			return false;
		}
		return true;
	}	

	/**
	 * Reconnect to all the connections present in the Derby database
	 */
	public void reconnectToInterested(){
		// Exceptions from reconnecting are printed and swallowed, so startup continues.
		connectToDerby();
		try {
			derby.reconnectToInterested(this);
		}catch(Exception e){
			e.printStackTrace();
		}
	}


	/**
   * Disconnect all the connections.  This will send each off to close everything down
   */
	public void disconnectAll(){
		DbConnection connection = null;
		for(int i=0;i<connections.size();i++){
			connection = connections.elementAt(i);
			connection.disconnect();
		}
	}    


	/**
	 * This will add the correct query menus for each connection
	 * @param menuBar
	 */

	public void addMenus(JMenuBar menuBar){
		DbConnection connection = null;
		for(int i=0;i<connections.size();i++){
			connection = connections.elementAt(i);
			JMenu menu = connection.getPluginQueryMenu();
			if(menu != null) {
				menuBar.add(menu);
			}
		}
	}

	public void refreshDataFromOnline() {
		// Rereads connections.xml into Derby, then reloads plugins and flags for every open
		// connection.
		loadAvailableConnections();
		for(int i=0;i<connections.size();i++){
			connections.elementAt(i).loadPlugins();
			connections.elementAt(i).loadFlags();
		}				
	}
	
	/**
	 * Provide a combo box with all the active connections
	 * @param comboBox
	 */
	public void fillWithActiveConnections(JComboBox comboBox){
		DbConnection connection = null;
		// Adds only connected entries and never clears the box, so the caller must empty it first.
		for(int i=0;i<connections.size();i++){
			connection = connections.elementAt(i);
			if(connection.isConnected()){
				comboBox.addItem(connection);
			}
		}
	}

	/**
	 * Try to move the Derby database to a new directory
	 * @param destDir
	 * @return boolean
	 */
	public boolean moveDerby(File destDir){
		return derby.setDbLocation(destDir);
	}

	private void loadAvailableConnections() {
		XMLStreamReader parser = null;
		int eventType = 0;

		// If the file cannot be opened, nothing is loaded and the error is only printed.
		try {
			parser = new VODbResource("settings/configs/connections.xml").getXMLStreamReader();
		} catch (Exception e) {
			System.out.println("* ERROR: reading connections file ");
			return;
		}

		try {
			while (parser.hasNext()) {
				eventType = parser.next();

				if(eventType == XMLStreamConstants.START_ELEMENT){
					if(parser.getName().getLocalPart().equals("connection")){
						// ConnectionMeta reads this element from the parser. A bad entry is
						// printed and skipped, and the rest still load.
						try {
							ConnectionMeta connectionMeta = new ConnectionMeta(parser);	
							// add to Derby so that we can get it back later
							derby.insertNewConnection(connectionMeta);
						} catch (XMLStreamException e) {
							e.printStackTrace();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}					
				}

			}
		} catch (XMLStreamException e1) {
			e1.printStackTrace();
		}
	}


	public JPanel getCheckBoxPanel() {
		JPanel panel = new JPanel();

		JButton button = new JButton(addIcon);
		button.setToolTipText("Connection manager...");
		button.setBorderPainted(false);
		button.addActionListener(this);
		// A click reaches actionPerformed, which opens showPopup.
		button.setActionCommand(ACTION_ADD_CONNECTION);
		panel.add(button);

		// and then add all the connections
		for (int i=0;i<connections.size();i++){
			panel.add(connections.elementAt(i).getLabel());
		}

		return panel;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		if (cmd.equals(ACTION_ADD_CONNECTION)) {
			showPopup();
		}
	}	

}
