package vodb.db;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import vodb.db.tap.UnauthorizedException;
import vodb.gui.query.ConnectionMenu;
import vodb.gui.query.Flags;
import vodb.gui.query.QueryWorker;
import vodb.io.FileUtils;
import vodb.io.VODbResource;

/**
 * Represents a connection to a database, and provides methods to handle
 * communication with the database (open, execute query, etc).<p>
 * 
 * Because subclasses implement database-specific code, the database type is 
 * irrelevant.<p>
 * 
 * This class is also responsible for some GUI related tasks, such as handling
 * the icons representing the connection.
 */

public abstract class DbConnection {

	/**
	 * Connection type names. getTypes returns them in the order TAP, JDBC, Pan-STARRS.
	 */
	public static final String DB_TYPE_JDBC = "JDBC";
	public static final String DB_TYPE_PANSTARRS = "Pan-STARRS";
	public static final String DB_TYPE_TAP = "TAP";
 
	protected JFrame parentComponent;
	protected ConnectionListener connectionListener;

	protected String tetherUrl;
	private Icon offlineIcon;
	private Icon onlineIcon;

	protected String username;
	protected String password;
	protected Vector<String> databases;
	protected Vector<Flags> flags;
	protected Vector<Schema> schemas;

	protected ConnectionMenu plugInQueryMenu;
	protected JLabel label;
	
	protected ConnectionMeta connectionMeta;
	
	/**
	 * Class constructor; no connection is made to database.
	 * 
	 */
	public DbConnection(JFrame parentComponent, ConnectionListener connectionListener, String type, String url, String name, String description) {
		
		offlineIcon = new ImageIcon(getClass().getResource("/vodb/images/24_network_offline.png"));
		onlineIcon = new ImageIcon(getClass().getResource("/vodb/images/24_network_online.png"));
		this.parentComponent = parentComponent;
		this.connectionListener = connectionListener;
		
		/* Create meta data object */
		this.connectionMeta = new ConnectionMeta(name, description, url, type);

		tetherUrl = FileUtils.getTetherUrl();

		flags = null;
		schemas = new Vector<Schema>();
		
		username = null;
		password = null;
		label = null;
		databases = new Vector<String>();
		// The "-" placeholder keeps getDatabases non-empty before any database names are loaded.
		databases.add("-");
		plugInQueryMenu = null;

		// Starts empty rather than null. loadFlags refills this vector.
		flags = new Vector<Flags>();
		
		label = new JLabel();
		label.setToolTipText(getDescription());

		// Plugins are read from settings/plugins/<name>.xml. The menu is created here, so it is
		// non-null after construction.
		plugInQueryMenu = new ConnectionMenu(parentComponent, connectionListener, this, "settings/plugins/" + getName() + ".xml");

	}
	
	/**
	 * Removes the credentials file associated with this resource.
	 */
	private void removeCredentialsFile() {
		// The return value of delete is not checked, so a missing file is not an error.
		new File(getCredentialsFilePath()).delete();
	}
	
	/**
	 * Gets the human readable name of the resource.
	 * @return
	 */
	public String getName() {
		return connectionMeta.getName();
	}
	
	public String getDescription() {
		return connectionMeta.getDescription();
	}
	
	protected String getCredentialsFilePath() {
		// A dot-prefixed file in the working directory, e.g. name "Foo" gives
		// <workdir>/.Foo_login.
		return FileUtils.getWorkingDirPath() + "/." + getName() + "_login";
	}

	/**
	 * Removes the credentials file associated with this resource and disconnects.
	 */
	public void disconnectAndForgetUser() {
		// The file is removed before disconnecting, so the next connect asks through the dialog
		// instead of reusing the stored login.
		removeCredentialsFile();
		disconnect();
	}
	
	/**
	 * Returns true if this resource has flags defined for a particular field.
	 * @return true if this resource has any flags defined.
	 */
	public boolean hasFlags() {
		// A null vector and an empty vector both count as no flags.
		if(flags == null || flags.size() < 1) {
			return false;
		} else {
			return true;
		}
	}

	
	/**
	 * Saves the users username and password to a file and returns true.<br>
	 * If the file couldn't be saved, an error message is shown and false is returned.
	 */
	protected boolean saveUsernameAndPassword(String username, String password) {
		
		try {
			
			File credentialsFile = new File(getCredentialsFilePath());
			// Opening the stream creates or truncates the file, which must exist before its
			// permissions can be changed. Permissions are narrowed before any credential is
			// written.
			FileOutputStream fileOutputStream = new FileOutputStream(credentialsFile);
			restrictToOwner(credentialsFile);
			// PrintStream does not throw IOException on writes, so the catch below only sees
			// failures to open the file.
			PrintStream out = new PrintStream(fileOutputStream);
			
			// File format: line 1 is the username, line 2 the password. getUserCredentialsFromFile
			// reads the same layout.
			out.println(username);
			out.println(password);
			fileOutputStream.close();
			
		} catch (IOException e) {
        	JOptionPane.showMessageDialog(parentComponent, "Unable to save username/password info to  '" + getCredentialsFilePath() + "'" , "Error", JOptionPane.ERROR_MESSAGE);	                 
        	return false;
		}
		
		return true;
	}
	
	/**
	 * Limits read and write access of the given file to its owner.
	 */
	private static void restrictToOwner(File file) {
		// Each permission is first cleared for everyone and then granted to the owner. Calling
		// only the owner-only setter would leave other users' bits unchanged.
		file.setReadable(false, false);
		file.setReadable(true, true);
		file.setWritable(false, false);
		file.setWritable(true, true);
		file.setExecutable(false, false);
	}
	
	private boolean getUserCredentialsFromDialog() {
		
		System.out.println("* Asking for credentials from dialog"); 
		
        JLabel usernameLabel = new JLabel("Username:");
        JTextField usernameTextField = new JTextField(15);
        JLabel passwordLabel = new JLabel("Password:");
        JPasswordField passwordField = new JPasswordField();
        // JOptionPane stacks these components top to bottom.
        Object[] dialogContents = {getIcon(), usernameLabel, usernameTextField, passwordLabel, passwordField};
        
        // Closing the window returns CLOSED_OPTION and counts as cancel.
        int result = JOptionPane.showConfirmDialog(parentComponent, 
        		dialogContents, "Login to " + getName(), 
        		JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        // Ok
        if (result == JOptionPane.OK_OPTION)  {
        	
        	username = usernameTextField.getText();
        	password =  new String(passwordField.getPassword());
            
        } else {
        	/* User cancelled dialog */
            return false;
        }
        
        return true;
	}
	
	private boolean getUserCredentialsFromFile() {
		
		System.out.println("* Asking for credentials from file"); 
		
		// A missing file returns false, so getCredentials falls back to the dialog.
		if(new File(getCredentialsFilePath()).exists() == false) {
			return false;
		}

		username = null;
		password = null;
		
		try {
			
			FileInputStream fileInputStream = new FileInputStream(getCredentialsFilePath());
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
			// readLine returns null for a missing line, so a short file leaves username or
			// password null but still returns true.
			username = bufferedReader.readLine();
			password = bufferedReader.readLine();
			fileInputStream.close();
			
		} catch (IOException e) {    	
        	// After this error getCredentials still opens the dialog.
        	JOptionPane.showMessageDialog(parentComponent, "Unable to read username/password info from  '" + getCredentialsFilePath() + "'" , "Error", JOptionPane.ERROR_MESSAGE);	                 
        	return false;
		}
		
		return true;
	}
	
	public String getUsername() {
		return username;
	}
	
	/* Prompt user for username/password */
	public boolean getCredentials() {
		
		// Tries the stored file first and then the dialog. It returns false only when the file
		// gives nothing and the user cancels the dialog.
		System.out.println("* Getting credentials"); 
		
		/* First try to get credentials from file */
		if(getUserCredentialsFromFile() == false) {
			
			/* That failed; let user enter their password */
			if(getUserCredentialsFromDialog() == false) {
				
				return false;
			}		
		}
		return true;
	}
	
	/**
	 * Creates a connection with this resource, using the member variables held in
	 * this class.<br>
	 * If the connection was successful, <i>true</i> is returned.<br>
	 * If the connection failed, false is returned.
	 * @return true if the connection to this database succeeded, false
	 * otherwise.
	 */
	public boolean connect() {
		// Cleared first so that connections without authorisation hold null credentials.
		username = null;
		password = null;

		/* Get user credentials */
		if(requiresAuthorisation()) {
			if(getCredentials() == false) {
				return false;
			}
		}
		
		// Shows the "connecting" state before any network work, and closes an existing connection
		// before opening a new one.
		connectionChanged(true);

		if(isConnected()) {
			makeDisconnection();
		}

		boolean success = false;

		try {
			
			makeConnection();
			if(requiresAuthorisation()) {
				// Credentials are saved only after makeConnection succeeds, so a failed login is
				// never stored. A failed save shows an error but does not change the result.
				saveUsernameAndPassword(username, password);	
			}
			System.out.println("* Successfully connected to: " + getName());
			success = true;
			
		} catch (ConnectionException e) {
			
			String msg = "Unable to connect to " + getName();
			
			if(requiresAuthorisation()) {
				msg += " as user '" + username + "'";
			}

			msg += ":\n" + e.getReason();
			JOptionPane.showMessageDialog(parentComponent,
					msg,
					"Error",
					JOptionPane.ERROR_MESSAGE,
					getIcon());
			success = false;
		}

		// Runs on both success and failure. If connected it loads plugins and flags, otherwise it
		// purges the plugin menu.
		connectionChanged(false);

		return success;
	}
	
	public void loadPlugins() {	
		
		if(plugInQueryMenu == null) {
			return;
		}
		
		try {
			// Any exception is logged and ignored, so a bad plugin file does not abort connect.
			plugInQueryMenu.populate();
		} catch (Exception e) {
			System.out.println("* ERROR populating plugins for " + getName());
		}
	}

	/**
	 * Returns the names of the databases hosted on this server.<br>
	 * First, of course, connect() must be called on this object.
	 * 
	 * @return a vector of Strings, one entry for each database name.
	 * If this object is not connected to a database then it returns a vector containing only
	 * the entry <i>-</i>.
	 * @see connect
	 */
	public Vector<String> getDatabases() {
		return databases;
	}	

	@Override
	public String toString() {
		return getName();
	}
	
	/** Return all the bitmask flags for this resource */
	public Vector<Flags> getFlags() {
		return flags;
	}
	
	/** Return the plugin query menu for this resource */
	public ConnectionMenu getPluginQueryMenu() {
		return plugInQueryMenu;
	}
	
	/**
	 * Returns true if the connection requires the user to authorise themselves 
	 * and so a username and password will be requested. When false is returned
	 * no user details will be asked for.
	 * 
	 * @return
	 */
	public boolean requiresAuthorisation() {
		// The default needs no login. Subclasses override this to enable the credentials path.
		return false;
	}
	
	/**
	 * Create a connection with the database server.<br>
	 * If the connection cannot be established then a ConnectionException should be thrown, 
	 * added 'reason' explaining why the connection failed.
	 * @throws connectionException in the event of failure.
	 * @see connect
	 */
	abstract protected void makeConnection() throws ConnectionException;

	/**
	 * Disconnect from the database server and free any resources, e.g. the connection.
	 * First ensures the connection is in fact open.
	 */
	public void disconnect() {
		// Same bracketing as connect: label disabled while working, then refreshed from
		// isConnected.
		connectionChanged(true);

		if(isConnected()) {
			makeDisconnection();
			if(!isConnected()) {
				System.out.println("* Closed connection: " + getName());

			} else {
				System.out.println("* Couldn't close connection: " + getName());
			}
		}

		connectionChanged(false);
	}
	
	/**
	 * Should only be called by the series of methods making up disconnect() in 
	 * DbConnection.<br>
	 * If you want to disconnect from the database at any stage you must call DbConnection.disconnect().<br>
	 * Closes the connection to the database and frees any resources used.
	 * This is bound to depend on the type of database and drivers being used.
	 */
	abstract protected void makeDisconnection();

	/**
	 * Returns whether or not the connection to this database is currently open.<br>
	 * As such, this method should determine the status of low-level resources, such as sockets
	 * and network connections.
	 * @return true if the connection to the database is open, false otherwise.
	 */
	abstract public boolean isConnected();

	/**
	 * Return true if this object can perform synchronous queries; these are 'short' queries
	 * requiring direct submission and immediate response. 
	 * @return
	 */
	abstract public boolean canRunSynchronousQueries();

	/**
	 * Return true if this object can perform asynchronous queries; these take some time to run
	 * and the results are retrieved later.
	 * @return
	 */
	abstract public boolean canRunAsynchronousQueries();

	/**
	 * Submits a synchronous database query and returns the Worker task.<br>
	 * A QueryWorker can be passed to the query monitor object by way of queryMonitor.addWorker(QueryWorker).<p>
	 * One should not assume that, on exit of this method, the returned worker
	 * is non null.
	 * @param database The database the query is run against.
	 * @param query A single synchronous database query statement, stripped of <i>;</i>.
	 * @param name The name given to the query.
	 * @param queryInfoLabel The JLabel to show query status.
	 * @return A QueryWorker, or null.
	 * @see submitQuery
	 */ 
	abstract public QueryWorker submitSynchronousQuery(String database, String query, String name, JLabel queryInfoLabel);
	
	/**
	 * Submits an asynchronous database query and returns the Worker task.<br>
	 * A QueryWorker can be passed to the query monitor object by way of queryMonitor.addWorker(QueryWorker).<p>
	 * One should not assume that, on exit of this method, the returned worker
	 * is non null.
	 * @param database The database the query is run against.
	 * @param query A single asynchronous database query statement, stripped of <i>;</i>.
	 * @param name The name given to the query.
	 * @param queryInfoLabel The JLabel to show query status.
	 * @return A QueryWorker, or null.
	 * @see submitQuery
	 */ 
	abstract public QueryWorker submitAsynchronousQuery(String database, String query, String name, JLabel queryInfoLabel);



	/**
	 * Submits the database query either synchronously or asynchronously and returns
	 * the Worker task.<br>
	 * If both query types are supported, the user is asked which one to run.<p>
	 * A QueryWorker can be passed to the query monitor object by way of queryMonitor.addWorker(QueryWorker).<p>
	 * @param database The database the query is run against.
	 * @param query A single database query statement, stripped of <i>;</i>.
	 * @param name The name given to the query.
	 * @param queryInfoLabel The JLabel to show query status.
	 * @return The QueryWorker returned by the query handler, or null if the user cancelled.
	 */	
	public QueryWorker submitQuery(String database, String query, String name, JLabel queryInfoLabel) {

		QueryWorker queueWorker = null;
		boolean sync = true;

		/* Find out whether this should run as a synchronous or asynchronous query */
		if(canRunSynchronousQueries() && canRunAsynchronousQueries()) {
			
	        // Button indexes map to return values: 0 is YES_OPTION, 1 is NO_OPTION, 2 is
	        // CANCEL_OPTION.
	        Object[] options = {"Synchronous", "Asynchronous", "Cancel"};
	        
			int choice = JOptionPane.showOptionDialog(
					parentComponent,
					"<html>What type of query would you like to run?" +
						"<br><br><b>Synchronous</b>: 'short' queries for immediate completion" +
						"<br><b>Asynchronous</b> 'long' queries, added to a queue and retrieved later" +
					"<p></html>", 
					"Queue?",
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					options[0]);
			
			// Closing the dialog returns CLOSED_OPTION (-1) and cancels, as Cancel does.
			if(choice == JOptionPane.YES_OPTION) {
				sync = true; 
			} else if(choice == JOptionPane.NO_OPTION) {
				sync = false;
			} else if(choice == JOptionPane.CANCEL_OPTION || choice == JOptionPane.CLOSED_OPTION) {
				return null;
			}
		} else if(canRunSynchronousQueries()) {
			sync = true;
		} else if(canRunAsynchronousQueries()) {
			sync = false;
		} 

		/* Send to the appropriate query handler */
		if(sync == true) {
			queueWorker = submitSynchronousQuery(database, query, name, queryInfoLabel);
		} else {
			queueWorker = submitAsynchronousQuery(database, query, name, queryInfoLabel);
		}

		return queueWorker;
	}

	protected void loadFlags() {
		XMLStreamReader parser = null;
		
		try {
			// Flags come from settings/flags/<name>.xml. If the resource cannot be opened, the
			// method returns and the flags are left unchanged.
			parser = new VODbResource("settings/flags/" + getName() + ".xml").getXMLStreamReader();
		} catch (Exception e) {
			return;
		}
		// the file is open: its bitmask sets replace those read before
		flags = new Vector<Flags>();
		
		int eventType = 0;
		
		try {
			while(parser.hasNext()) {
				eventType = parser.next();

				if(eventType == XMLStreamConstants.START_ELEMENT) {
				
					if(parser.getName().getLocalPart().equals("bitmask")) {
						// Each bitmask element is parsed on its own. One that fails is skipped
						// without stopping the rest.
						try {
							Flags flags = new Flags(parser);
							this.flags.add(flags);
						} catch (Exception e) { }
					}
					
				}
			}
			
		} catch (NumberFormatException e) {
            e.printStackTrace();
		} catch (XMLStreamException e) {
			
			e.printStackTrace();
		}
	}
	
	public Schema getSchema(String database) throws UnauthorizedException, Exception {
		Schema schema;
		
		// Schemas are cached per database name, and the first match wins.
		for(int i=0; i<schemas.size(); i++) {
			schema = schemas.get(i);
			if(schema.getDatabaseName().equals(database)) { // There is a copy loaded already for this database, return it
				return schema;
			}
		}
		
		schema = loadSchema(database);
		// A null result is not cached, so the next call for that database runs loadSchema again.
		if(schema != null) {
			schemas.add(schema);
		}

		return schema;
	}
	
	abstract protected Schema loadSchema(String database) throws UnauthorizedException, Exception;
	
	public ImageIcon getIcon() {
		return connectionMeta.getIcon();
	}

	private void setEnabled(boolean enabled) {
		if(enabled == true) {
			label.setEnabled(true);
		} else {
			label.setEnabled(false);
			// wait until the label reports itself disabled
			while(label.isEnabled());
		}
	}
	
	public Component getLabel() {
		return label;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getUrlAsString() {
		return connectionMeta.getUrl();
	}
	
	public String getType() {
		return connectionMeta.getType();
	}
	
	public String getUrl() {
		return connectionMeta.getUrl();
	}
	
	private void connectionChanged(boolean connecting) {
		boolean enableDisplay;
		Icon icon;
		// While connecting the label reads "<name>: connecting". Otherwise it shows the bare name.
		String labelStr = getName();

		if(connecting == true) {
			enableDisplay = false;
			labelStr = getName() + ": connecting";
			icon = offlineIcon;
		} else if(isConnected() == true) {
			enableDisplay = true;
			icon = onlineIcon;
			
			// Runs every time the state settles as connected, after both connect and disconnect.
			loadPlugins();
			loadFlags();
			
		} else {
			enableDisplay = true;
			icon = offlineIcon;

			if(plugInQueryMenu != null) {
				plugInQueryMenu.purge();
			}
		}

		setEnabled(enableDisplay);
        label.setText(labelStr);
        label.setIcon(icon);
        label.repaint();
        
        // Called twice per connect or disconnect: once for the connecting state and once for the
        // final state.
        connectionListener.connectionStateChanged();

	}
	
	/*
	 * To be changed in subclasses if required
	 */
	public boolean isRemovable() { 
		return true;
	}
	
	/*
	 * To be changed in subclasses if required
	 */
	public boolean isDisconnectable() { 
		return true;
	}
	
	public static Vector<String> getTypes() {
		// A new vector is built on each call, so callers may modify it.
		Vector<String> types = new Vector<String>();
		types.add(DbConnection.DB_TYPE_TAP);
		types.add(DbConnection.DB_TYPE_JDBC);
		types.add(DbConnection.DB_TYPE_PANSTARRS);
		return types;
	}
}
