/*
 * Main application window: it loads an XML config, starts TOPCAT with a SAMP hub, registers SAMP
 * handlers for table loads and row selections, and shows query tabs above a panel of database
 * connection checkboxes. Query tabs live in one JTabbedPane whose last tab is always a placeholder
 * label. Clicking that placeholder, the File menu, a SAMP message, a history double-click or a
 * plug-in query all lead to addQueryPanelTab(QueryPanel, String), which swaps out the placeholder
 * for the new tab and then re-adds the placeholder. Connection changes reported through the
 * ConnectionListener methods rebuild the connection panel, the menu bar and every tab's connection
 * combo box.
 */
package vodb.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import org.astrogrid.samp.Message;
import org.astrogrid.samp.client.AbstractMessageHandler;
import org.astrogrid.samp.client.HubConnection;
import org.astrogrid.samp.client.MessageHandler;

import uk.ac.starlink.topcat.Driver;

import vodb.astro.CoordinateUtils;
import vodb.db.ConnectionListener;
import vodb.db.ConnectionManager;
import vodb.db.DbConnection;
import vodb.gui.query.QueryPanel;
import vodb.gui.table.Table;
import vodb.io.FileUtils;
import vodb.io.SAMPCommunicator;
import vodb.io.SOAPResultsConverter;
import vodb.settings.Config;

public class VODb extends JFrame implements ActionListener,
											ChangeListener,
											ConnectionListener {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Action command strings shared by the menu items built in createMenuBar and the dispatch in
	 * actionPerformed; a menu item only does something if both sides use the same constant.
	 */
	private final String ACTION_ABOUT						= "about";
	private final String ACTION_EXIT						= "exit";
	private final String ACTION_MOVE_DERBY					= "move_derby";
	private final String ACTION_NEW_QUERY_TAB				= "new_query_tab";
	private final String ACTION_REFRESH_DATA				= "refresh_menu";
	private final String ACTION_CREATE_ECLIPTIC_PLANE_COORDS= "create_ecliptic_plane_coords";
	private final String ACTION_CREATE_GALACTIC_PLANE_COORDS= "create_galactic_plane_coords";
	private final String ACTION_HELP						= "help";
	private final String ACTION_TOPCAT						= "topcat";
	private final String ACTION_MANAGE_CONNECTIONS			= "new_connection";
	private final String ACTION_ADD_CONNECTION				= "add_connection";
	
	/**
	 * Loaded once in the constructor; setupGUI, the menus, the version check and the help and
	 * about actions all read it, so it must be set before any of them run.
	 */
	protected Config config;
	private JTabbedPane tabbedPane;
	private SAMPCommunicator sampCommunicator = null;
	/**
	 * Counts blank query tabs opened so far to title them "Query 1", "Query 2" and so on; it is
	 * never decremented, so closing a tab does not free its number.
	 */
	private int queryCount = 0;
	/**
	 * True when the mrj.version system property is set; then About and Quit come from the
	 * application menu hooked up in setupMacSpecifics, and createMenuBar leaves out its own About
	 * item.
	 */
	private boolean isMac;
	
	/**
	 * Stays null until the end of the constructor, which is why updateConnectionPanel and
	 * createMenuBar check it before use.
	 */
	protected ConnectionManager connectionManager	= null;
	private JScrollPane connectionsScrollPane;
	
	/**
	 * Order matters here: the config must be read before the version check, SAMP setup and GUI
	 * build, since all of them read it, and setupGUI must create the tabbed pane before the
	 * placeholder tab is added.
	 */
	public VODb(String configPath) throws HeadlessException {
		if (System.getProperty("mrj.version") == null) {
			isMac = false;
		} else {
			isMac = true;
			try {
				setupMacSpecifics();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if (isMac)	System.out.println("* This is a Mac");
		else		System.out.println("* This is not a Mac");
		
		openTopcat();
		 
		// read 'config' saved as XML: see vodb.settings.* for details
		try {
			config = readConfig(configPath);
		} catch (Exception e) {
			e.printStackTrace();
			// A missing or unreadable config is fatal: the stack trace is printed and the JVM
			// exits with status 0.
			System.exit(0);
		}
		
		// check version of this software against latest online
		checkForNewVersion(false);
		
		// Setup SAMP gubbins
		sampCommunicator = new SAMPCommunicator(createMessageHandlers(), config);
		sampCommunicator.addConnectionListener(this);
		
		// setup GUI
		setupGUI();
		
		// get rid of old VOTables that may have been scattered around temp directory
		FileUtils.deleteOldVOTableFiles();
		
		// always keep one tabbed pane free in gui for adding another
		addEmptyTabbedPane();
		setVisible(true);
		
		// Create manager 
		connectionManager = new ConnectionManager(this, this);
		
		// Reconnect to the services we were last connected to when exiting program
		connectionManager.reconnectToInterested();
		
	}
	
	/**
	 * Appends the placeholder tab, which has a '+' icon header over a label showing the configured
	 * header image. Because addQueryPanelTab removes the last tab before inserting, this
	 * placeholder must stay last. The mouse listener treats a click while a JLabel tab is selected
	 * as a request for a new query tab; among the tabs added here, only the placeholder holds a
	 * JLabel, since query tabs hold a QueryPanel.
	 */
	private void addEmptyTabbedPane() {
		// label on tabbed pane to prompt user to create a new query
		JLabel emptyLabel = new JLabel(new ImageIcon(getClass().getResource(config.getHeaderImagePath())));
		emptyLabel.setToolTipText("Click '+' above to create a new query tab");
		tabbedPane.insertTab(null, 								// title
							new ImageIcon(getClass().getResource("/vodb/images/12_add_BW.png")), // add "+" icon to tab header
							emptyLabel, 							// component
							"New tab...", 							// tooltip
							tabbedPane.getTabCount());				// index

		tabbedPane.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// if last one clicked, add a new one
				if (tabbedPane.getSelectedComponent() instanceof JLabel) {
					addQueryPanelTab();
				}
			}
		});
	}
	
	/**
	 * Refreshes the connection combo box of each QueryPanel tab; the exact-class test skips the
	 * placeholder label.
	 */
	public void updateQueryTabs() {
		// search for 'QueryPanel' components, and update combos that store connections
		for (int i=0; i<tabbedPane.getTabCount(); i++) {
			Component component = tabbedPane.getComponentAt(i);
			if (component.getClass().equals(QueryPanel.class)) {
				((QueryPanel)component).populateConnectionsComboBox();
			}
		}
	}
	
	public void connectionStateChanged() {
		// A connection was de/selected
		updateQueryTabs();
	}
	
	/**
	 * Replaces the scroll pane's view with a fresh checkbox panel from the manager; it does
	 * nothing while the manager is still null.
	 */
	private void updateConnectionPanel() {
		// Populate panel with connections
		if (connectionManager == null) return;
		JPanel connectionPanel = connectionManager.getCheckBoxPanel();
		connectionsScrollPane.setViewportView(connectionPanel);
	}
	
	/**
	 * Shared by add and remove: it rebuilds the checkbox panel, the whole menu bar (connection
	 * menus included) and each tab's combo box, then validate() lays out the frame again so the
	 * new panel appears.
	 */
	private void connectionsChanged() {
		// A new connection was added or removed
		updateConnectionPanel();
		createMenuBar();
		updateQueryTabs();
		this.validate();
	}
	public void connectionAdded() {
		connectionsChanged();
	}
	public void connectionRemoved() {
		connectionsChanged();
	}
	public void removeConnection(DbConnection connection) {
		connectionManager.removeConnection(connection);
	}
	


	/**
	 * Uses reflection so the class compiles and loads without the com.apple.eawt classes. It
	 * creates an Application, builds a dynamic proxy implementing ApplicationListener and
	 * registers it through addApplicationListener. Any failure propagates to the constructor,
	 * which prints it and carries on without the Mac hooks.
	 */
	private void setupMacSpecifics()
			throws ClassNotFoundException, InstantiationException,
			IllegalAccessException, SecurityException, NoSuchMethodException,
			IllegalArgumentException, InvocationTargetException {
		
		// load classes
		Class<?> appc = Class.forName("com.apple.eawt.Application");
		Object app = appc.newInstance();

		Class<?> lc = Class.forName("com.apple.eawt.ApplicationListener");
		Object listener = Proxy.newProxyInstance(lc.getClassLoader(),
				new Class[] { lc }, new InvocationHandler() {
					// Every listener callback arrives here. Only handleAbout and handleQuit are
					// acted on, and every call returns null. After handling, setHandled(true) is
					// called reflectively on the event in args[0].
					public Object invoke(Object proxy, Method method,
							Object[] args) {
						if (method.getName().equals("handleAbout")) {
							showAboutDialog();
							Object event = args[0];
							Method setHandledMethod = null;
							try {
								setHandledMethod = event.getClass().getDeclaredMethod("setHandled", new Class<?>[] { boolean.class });
								setHandledMethod.invoke(event, new Object[] { Boolean.valueOf(true) });
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						if (method.getName().equals("handleQuit")) {
							exitProgram();
							Object event = args[0];
							Method setHandledMethod = null;
							try {
								setHandledMethod = event.getClass().getDeclaredMethod("setHandled", new Class<?>[] { boolean.class });
								setHandledMethod.invoke(event, new Object[] { Boolean.valueOf(true) });
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return null;
					}
				});
		Method m = appc.getMethod("addApplicationListener", new Class[] { lc });
		m.invoke(app, new Object[] { listener });

	}
	
	/**
	 * A path starting with "http" is fetched as a URL, and anything else is resolved as a
	 * classpath resource. The XML is unmarshalled with JAXB against the vodb.settings package.
	 * Errors are thrown to the caller, which decides whether they are fatal.
	 */
	private Config readConfig(String path) throws Exception {
		Config config = null;
		URL url = null;
		if (path.startsWith("http")) url = new URL(path);
		else 						url = getClass().getResource(path);
		
		JAXBContext jc = JAXBContext.newInstance("vodb.settings");
		Unmarshaller u = jc.createUnmarshaller();
		System.out.println("* Reading VODb config at "+url);
		config = (Config) u.unmarshal(url);
		return config;
	}
	
	/**
	 * Reads the remote config at the tether URL plus "/settings/configs/<name>.xml" and compares
	 * its version with the local one. For example, local 3 and remote 4 offers the update, while
	 * remote 3 counts as up to date. This is called with false from the constructor and from
	 * refreshDataFromOnline, so those checks only speak up when a newer version exists. The About
	 * dialog's button passes true, so that check also reports offline and up-to-date results.
	 */
	private void checkForNewVersion(boolean informIfUpToDate) {
		String url = FileUtils.getTetherUrl()+"/settings/configs/" + config.getName()+".xml";
		Config remoteConfig;
		try {
			remoteConfig = readConfig(url);
		} catch (Exception e) {
			System.out.println("* Unable to check for new version: "+e.getMessage());
			if (informIfUpToDate) {
				JOptionPane.showMessageDialog(this,
						"Unable to check for new version at this address\n\n" + url,
						"Offline?", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		
		if (remoteConfig.getVersion() > config.getVersion()) {
			int resp = JOptionPane.showConfirmDialog(this,
								"New version of "+ config.getName() +" is available.\n\n"+
								"This version: "+ config.getVersion()+"\n"+
								"New version: "+ remoteConfig.getVersion()+"\n\n"+
								"Get new version?",
								"Update "+config.getName()+"?",
								JOptionPane.YES_NO_OPTION);
			if (resp == JOptionPane.YES_OPTION) {
				// Opens the configured help URL in the browser rather than downloading anything.
				showWebpage(config.getHelpUrl());
			}
		} else {
			if (informIfUpToDate) {
				JOptionPane.showMessageDialog(this,
						config.getName()+" is up to date (version "+config.getVersion()+")",
						"Up to date", JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	
	/**
	 * Runs TOPCAT in the same JVM through its Driver with the -samp and -hub flags; any exception
	 * is swallowed, so start-up continues without it.
	 */
	private void openTopcat() {
		String[] args = {"-samp", "-hub"};
		try {
			Driver.main(args);
		} catch (Exception e) {
			// do nothing?
		}
	}
	
	/**
	 * Frame layout: a blank spacer label on top, the tabbed pane in the centre and the connections
	 * scroll pane along the bottom. Closing the window is routed to exitProgram, so panels and
	 * connections are closed before the JVM exits.
	 */
	private void setupGUI() {
		// general setup
		setSize(870, 700);
		setTitle(config.getName());
		Image icon = Toolkit.getDefaultToolkit().getImage(getClass().getResource(config.getTinyIconPath()));
		setIconImage(icon);
		
		// Panel to place tabbed pane in GUI
		JPanel mainPanel = new JPanel(new BorderLayout());
		this.add(mainPanel, BorderLayout.CENTER);
		
		// spacer
		mainPanel.add(new JLabel("  "), BorderLayout.NORTH);
		
		// tabbed pane holding the query tabs
		tabbedPane = new JTabbedPane();
		mainPanel.add(tabbedPane, BorderLayout.CENTER);
		
		// panel which contains checkboxes etc of connections
		connectionsScrollPane = new JScrollPane();
		this.add(connectionsScrollPane, BorderLayout.SOUTH);
		
		// make sure we exit gracefully
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exitProgram();
			}
		});

	}
	
	/**
	 * Uses the platform default browser; an IOException is reported to the user in an error
	 * dialog.
	 */
	private void showWebpage(String url) {
		try {
			Desktop.getDesktop().browse(URI.create(url));
		} catch (IOException e) {
			JOptionPane
					.showMessageDialog(
							this,
							"Could not invoke default browser to show this URL\n"
									+ url, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * @param _tableID
	 * @return the index of the tab showing this table, or -1 if there is none
	 */
	private int findTabWithThisTableID(String _tableID) {
		// search for 'QueryPanel' components: can be interrogated for their 'tableID'
		// (which VOTable is stored as tempory file). If it equals the one we are
		// passed, return it.
		String tableID = null;
		for (int i=0; i<tabbedPane.getTabCount(); i++) {
			Component component = tabbedPane.getComponentAt(i);
			if (component.getClass().equals(QueryPanel.class) ) {
				tableID = ((QueryPanel)component).getTableID();
				// Returns the first matching tab; a QueryPanel whose stored tableID is null never
				// matches.
				if (tableID != null && tableID.equals(_tableID))
					return i;
			}
		}
		return -1;
	}
	
	/**
	 * Blank tab: the title is numbered from queryCount, and the new QueryPanel is given no
	 * connection, query or table.
	 */
	private int addQueryPanelTab() {
		queryCount++;
		String title = "Query "+queryCount;
		QueryPanel queryPanel = new QueryPanel(new TableListener(), sampCommunicator, connectionManager, title);
		return addQueryPanelTab(queryPanel, title);
	}
	
	/**
	 * Builds a tab for a table announced over SAMP, taking the URL, tableID and name from the
	 * message and using the tableID as the title when no name is given. Returns -1, after an error
	 * dialog, if the URL is malformed.
	 */
	private int addQueryPanelTab(Message msg) {
		URL url = null;
		try {
			url = sampCommunicator.getTableURL(msg);
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(this,
					"Problem with URL in SAMP message",
					"Error", JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		String tableID = sampCommunicator.getTableID(msg);
		String name = sampCommunicator.getTableName(msg);
		if (name == null)	name = tableID;
		return addQueryPanelTab(name, url, tableID);
	}
	
	private int addQueryPanelTab(String title, URL url, String tableID) {
		QueryPanel queryPanel = new QueryPanel(new TableListener(), sampCommunicator, connectionManager, title, tableID, url);
		return addQueryPanelTab(queryPanel, title);
	}
	
	/**
	 * Used for history re-runs and plug-in queries. It shows a dialog and returns -1 when the
	 * connection is null (for example, a name unknown to getConnectionWithThisName) or is not
	 * connected.
	 */
	private int addQueryPanelTab(DbConnection connection, String title, String query, String database) {
		if (connection == null) {
			JOptionPane.showMessageDialog(this,
					"Sorry: no such connection",
					"No connection?",
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		
		if (!connection.isConnected()) {
			JOptionPane.showMessageDialog(this,
					"Sorry: not connected to\n\n" + connection.getName(),
					"Not connected",
					JOptionPane.ERROR_MESSAGE);
			return -1;
		}
		
		QueryPanel queryPanel = new QueryPanel(new TableListener(), sampCommunicator, connectionManager, connection, title, query, database);
		return addQueryPanelTab(queryPanel, title);
	}
	
	/**
	 * Every tab creation ends here. The placeholder is removed, the new panel is appended with a
	 * ButtonTabComponent header and selected, and then the placeholder is re-added so it stays
	 * last. The return value is the new tab's index: with two query tabs plus the placeholder
	 * (count 3), index 2 is removed, the panel lands at 2, the placeholder brings the count to 4,
	 * and 4 - 2 = 2.
	 */
	private int addQueryPanelTab(QueryPanel queryPanel, String title) {
		tabbedPane.remove(tabbedPane.getTabCount()-1);
		tabbedPane.addTab(title, null, queryPanel, "Query a database");
		tabbedPane.setTabComponentAt(tabbedPane.getTabCount()-1, new ButtonTabComponent(tabbedPane, queryPanel));
		tabbedPane.setSelectedIndex(tabbedPane.getTabCount()-1);
		queryPanel.setFocus();
		addEmptyTabbedPane();	// must come AFTER we .setSelectedIndex()
		return tabbedPane.getTabCount() - 2;
	}
	
	/**
	 * Closes each QueryPanel, disconnects every database connection, disposes the frame and ends
	 * the JVM with status 0. It is reached from the Exit item, the window close button and the Mac
	 * quit handler.
	 */
	private void exitProgram() {
		// ensure panels are closed (to close any temp files open etc)
		for (int i=0; i<tabbedPane.getTabCount(); i++) {
			Component component = tabbedPane.getComponentAt(i);
			if (component.getClass().equals(QueryPanel.class))
				((QueryPanel)component).close();
		}
		connectionManager.disconnectAll();
		this.dispose();
		System.exit(0);
	}
	
	/**
	 * Rebuilds the menu bar in place: any existing bar is emptied and refilled each time
	 * connections change. Connection menus from ConnectionManager sit between File and Help, and
	 * the horizontal glue pushes Help to the right edge.
	 */
	private void createMenuBar() {
		// get current menu bar
		JMenuBar menuBar = this.getJMenuBar();
		
		// if null, we need to create a new one
		if (menuBar == null) {
			menuBar = new JMenuBar();
		}
		menuBar.removeAll();
		
		// FILE MENU
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);
		
		JMenuItem menuItem;
		menuItem = new JMenuItem("New query tab");
		menuItem.setActionCommand(ACTION_NEW_QUERY_TAB);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Open a new query tab");
		fileMenu.add(menuItem);
		
		fileMenu.addSeparator();
		
		menuItem = new JMenuItem("Connection manager...");
		menuItem.setActionCommand(ACTION_MANAGE_CONNECTIONS);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Manage database connections");
		fileMenu.add(menuItem);
		
		menuItem = new JMenuItem("New connection...");
		menuItem.setActionCommand(ACTION_ADD_CONNECTION);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Add a new database connection");
		fileMenu.add(menuItem);
		
		menuItem = new JMenuItem("Refresh data");
		menuItem.setActionCommand(ACTION_REFRESH_DATA);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Refresh data from online");
		fileMenu.add(menuItem);
		
		menuItem = new JMenuItem("Move Derby database...");
		menuItem.setActionCommand(ACTION_MOVE_DERBY);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Move your local Derby database to another directory");
		fileMenu.add(menuItem);
		
		menuItem = new JMenuItem("Start TOPCAT");
		menuItem.setActionCommand(ACTION_TOPCAT);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Start TOPCAT with its SAMP hub");
		fileMenu.add(menuItem);
		
		fileMenu.addSeparator();
		
		menuItem = new JMenuItem("Send ecliptic plane coords via SAMP");
		menuItem.setActionCommand(ACTION_CREATE_ECLIPTIC_PLANE_COORDS);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Create ecliptic plane coords");
		fileMenu.add(menuItem);
		
		menuItem = new JMenuItem("Send galactic plane coords via SAMP");
		menuItem.setActionCommand(ACTION_CREATE_GALACTIC_PLANE_COORDS);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Create galactic plane coords");
		fileMenu.add(menuItem);
		
		fileMenu.addSeparator();
		
		menuItem = new JMenuItem("Exit");
		menuItem.setActionCommand(ACTION_EXIT);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Exit the program");
		fileMenu.add(menuItem);
		
		// CONNECTIONS MENU
		if (connectionManager != null) {
			connectionManager.addMenus(menuBar);
		}
		
		// HELP menu
		menuBar.add(Box.createHorizontalGlue());
		JMenu helpMenu = new JMenu("Help");
		menuBar.add(helpMenu);
		
		if (!isMac) {
			menuItem = new JMenuItem("About "+config.getName()+"...");
			menuItem.setActionCommand(ACTION_ABOUT);
			menuItem.addActionListener(this);
			menuItem.setToolTipText("About "+config.getName()+"...");
			helpMenu.add(menuItem);
		}
		
		menuItem = new JMenuItem(config.getName()+" help...");
		menuItem.setActionCommand(ACTION_HELP);
		menuItem.addActionListener(this);
		menuItem.setToolTipText("Get "+config.getName()+" help online");
		helpMenu.add(menuItem);

		this.setJMenuBar(menuBar);
	}
	
	
	/**
	 * Dispatches on the action command set in createMenuBar; a command that matches no constant is
	 * ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (cmd.equals(ACTION_NEW_QUERY_TAB)) {
			addQueryPanelTab();
		} else if (cmd.equals(ACTION_ABOUT)) {
			showAboutDialog();
		} else if (cmd.equals(ACTION_EXIT)) {
			exitProgram();
		} else if (cmd.equals(ACTION_MOVE_DERBY)) {
			moveDerby();
		} else if (cmd.equals(ACTION_HELP)) {
			showWebpage(config.getHelpUrl());
		} else if (cmd.equals(ACTION_REFRESH_DATA)) {
			refreshDataFromOnline();
		} else if (cmd.equals(ACTION_TOPCAT)) {
			openTopcat();
		} else if (cmd.equals(ACTION_CREATE_ECLIPTIC_PLANE_COORDS)) {
			double[][] coords = CoordinateUtils.getEclipticPlaneCoords(1.0);
			sendPlaneCoords("Ecliptic plane", coords);
		} else if (cmd.equals(ACTION_CREATE_GALACTIC_PLANE_COORDS)) {
			double[][] coords = CoordinateUtils.getGalacticPlaneCoords(1.0);
			sendPlaneCoords("Galactic plane", coords);
		} else if (cmd.equals(ACTION_MANAGE_CONNECTIONS)) {
			connectionManager.showPopup();
		} else if (cmd.equals(ACTION_ADD_CONNECTION)) {
			connectionManager.addConnection();
		}
	}
	
	/**
	 * Refreshes the manager's data and then runs the version check again, which stays quiet unless
	 * a newer version exists.
	 */
	private void refreshDataFromOnline() {
		connectionManager.refreshDataFromOnline();
		checkForNewVersion(false);
	}
	
	/**
	 * Lets the user pick a target directory. Cancelling does nothing; otherwise the manager's
	 * boolean result decides between the success and failure dialogs.
	 */
	private void moveDerby() {
		JFileChooser dirChooser = new JFileChooser();
		dirChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (dirChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
	
		File destDir = dirChooser.getSelectedFile();
		if (!connectionManager.moveDerby(destDir)) {
			JOptionPane.showMessageDialog(this,
					"Failed to move Derby database to\n\n" + destDir.getPath(),
					"Error", JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this,
					"Successfully moved Derby database to\n\n" + destDir.getPath(),
					"Derby moved", JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	/**
	 * Writes the coordinates to a VOTable file and then sends its URL via SAMP; a failure at
	 * either step shows a dialog and stops.
	 */
	private void sendPlaneCoords(String title, double[][] coords) {
		URL url;
		try {
			url = SOAPResultsConverter.saveCoordsAsVOTable(coords, title);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this,
					"Unable to create "+title+" coordinates",
					"Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			sampCommunicator.sendTable(null, url, title, title);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this,
					"Unable to send "+title+" coordinates via SAMP",
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Handles table.load.votable: a table already open in a tab with the same tableID is only
	 * brought to the front instead of being loaded twice.
	 */
	private void tableSelection(final Message msg) {
		// Ensure we're not already dealing with this tableID
		int tabIndex = findTabWithThisTableID(sampCommunicator.getTableID(msg));
		
		if (tabIndex < 0) {
			addQueryPanelTab(msg);
		} else {
			// move to this panel
			tabbedPane.setSelectedIndex(tabIndex);
		}
	}
	
	/**
	 * Handles table.select.rowList: it opens the table in a new tab if needed, passes the
	 * message's row list to that tab's QueryPanel and selects the tab. If the tab could not be
	 * created (-1), nothing is selected.
	 */
	private void rowSelection(Message msg) {
		// Ensure we're not already dealing with this tableID
		int tabIndex = findTabWithThisTableID(sampCommunicator.getTableID(msg));
		
		// if we're not already showing this table, create a new tab
		if (tabIndex < 0) {
			tabIndex = addQueryPanelTab(msg);
		}
		if (tabIndex < 0)
			return;	// couldn't create this tab
		
		// get table from this tabbed panel
		QueryPanel queryPanel = (QueryPanel) tabbedPane.getComponentAt(tabIndex);
		queryPanel.selectTheseRows(sampCommunicator.getRowSelectionList(msg));
		
		// move to this panel
		tabbedPane.setSelectedIndex(tabIndex);
	}

	/**
	 * One handler per SAMP MType; each passes the message to the matching method and returns null
	 * as the call's response.
	 */
	private MessageHandler[] createMessageHandlers() {
		return new MessageHandler[] {
			new AbstractMessageHandler("table.select.rowList") {
				public Map<?, ?> processCall(HubConnection conn,
											 String senderId,
											 Message msg)
						throws Exception {
					rowSelection(msg);
					return null;
				}
			},

			new AbstractMessageHandler("table.load.votable") {
				public Map<?, ?> processCall(HubConnection conn,
											 String senderId,
											 Message msg)
						throws Exception {
					tableSelection(msg);
					return null;
				}
			},
		};
	}
	
	/**
	 * Responds to a user double-clicking on a cell of a table.
	 */
	public class TableListener extends MouseAdapter {
		
		/**
		 * Column names from the Derby history and service tables; a double-click on one of these
		 * runs a query or adds a connection instead of opening a URL.
		 */
		final private Object DERBY_COL_HISTORY_QUERY		= "QUERY";
		final private Object DERBY_COL_CONNECTION_NAME		= "SERVICE_NAME";
		final private Object DERBY_COL_CONNECTION_DESCRIPTION = "SERVICE_DESCRIPTION";
		final private Object DERBY_COL_CONNECTION_URL		= "SERVICE_URL";
		/**
		 * Must be set through setTable before any double-click arrives, since mousePressed uses it
		 * without a null check.
		 */
		private Table table;
		
		public void setTable(Table table) {
			this.table = table;
		}
		
		public void mousePressed(MouseEvent e) {
			// Only worry about double-click right now
			if (e.getClickCount() != 2)
				return;
			
			Point point = new Point(e.getX(), e.getY());
			int row = table.rowAtPoint(point);
			int col = table.columnAtPoint(point);
			
			// col is which actual column was selected, and selectedCol is which
			// column is selected (eg if one is dragged to the beginning of table)
			int selectedCol = table.getSelectedColumn();
			String colName = table.getColumnName(selectedCol);
			
			// The column name used for these tests comes from selectedCol, while the row and the
			// cell value come from the click point.
			if (table.getDatabaseConnection().getName().equals("Derby")) {
				if (colName.equals(DERBY_COL_HISTORY_QUERY)) {
					runHistoricQuery(row, col);
				} else if ((colName.equals(DERBY_COL_CONNECTION_DESCRIPTION)) ||
							colName.equals(DERBY_COL_CONNECTION_NAME) ||
							colName.equals(DERBY_COL_CONNECTION_URL)) {
					// Add a new connection
					String urlStr = table.getValue(row, "SERVICE_URL");
					String name = table.getValue(row, "SERVICE_NAME");
					String description = table.getValue(row, "SERVICE_DESCRIPTION");
					String type = table.getValue(row, "SERVICE_TYPE");
					connectionManager.addConnection(name, description, urlStr, type);
				}
			} else {
				// Check if this looks like a URL: if so, show the web page
				try {
					String value = (String)table.getValueAt(row, col);
					if (value != null && value.startsWith("http://"))
						showWebpage(value);
				} catch (ClassCastException ex) {}
				
			}
		}
		
		public void mouseReleased(MouseEvent e) {}
		
		/**
		 * Needs the row's CONN, DATABASE and QUERY values, and any null among them aborts
		 * silently. The connection is looked up by name and the query opens in a tab titled
		 * "Historic query", where a missing or disconnected connection gets an error dialog.
		 */
		private void runHistoricQuery(int row, int selectedCol) {
			String connectionName = table.getValue(row, "CONN");
			if (connectionName == null)
				return;
			
			String database = table.getValue(row, "DATABASE");
			if (database == null)
				return;
			
			String query = table.getValue(row, "QUERY");
			if (query == null)
				return;
			
			DbConnection connection = connectionManager.getConnectionWithThisName(connectionName);
			addQueryPanelTab(connection, "Historic query", query, database);
		}
	}
	
	
	public void stateChanged(ChangeEvent e) {
	}

	/**
	 * The update button runs the version check with informIfUpToDate set, so the user always gets
	 * a reply, even when offline or already up to date.
	 */
	private void showAboutDialog() {
		JButton updateButton = new JButton("Check for new version");
		updateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				checkForNewVersion(true);
			}
		});
		new AboutDialog(this, config, updateButton);
	}

	/**
	 * The tab title joins the connection name and the given title with ": ", so connection "Main"
	 * and title "Stars" give "Main: Stars".
	 */
	public void runPlugInQuery(DbConnection connection, String title, String query, String database) {
		addQueryPanelTab(connection, connection.getName()+": "+title, query, database);
	}
	
	/**
	 * Starts with the config bundled on the classpath; readConfig treats this path, which does not
	 * start with "http", as a resource.
	 */
	public static void main(String[] args) {
		new VODb("/vodb/settings/configs/VODb.xml");
	}
	


}
