/*
 * Drives the VODb window through its menus, dialogs and tables, checking the effect in the Derby
 * database, the connection manager and the files under user.home. The methods run in name order
 * and share one VODb and one Spare connection record added before them, and the later ones rely on
 * the earlier: b1 connects Spare, b2 and b3 query it, c1 and c2 disconnect, remove and re-add it,
 * c3 removes it, e1 moves the Derby database and reconnects it, and f1 checks exit in a separate
 * JVM. Clicks that open a modal dialog go through later, and the dialog is then found with window.
 */
package vodb.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vodb.gui.Gui.*;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import vodb.db.ConnectionManager;
import vodb.db.ConnectionMeta;
import vodb.db.DbConnection;
import vodb.db.derby.DerbyConnection;
import vodb.gui.query.ConstrainedTextField;
import vodb.gui.query.QueryPanel;
import vodb.gui.table.Table;

/** The menu actions, the Derby plug-in queries and the connection jobs of VODb. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionsTest {
	private static VODb vodb;
	private static String spareUrl;
	
	@BeforeClass
	public static void start() throws Exception {
		vodb = vodb();
		// Derby network URL on localhost port 1527 with the database under user.home/.vodb/Spare;
		// create=true lets Derby create it when absent.
		spareUrl = "jdbc:derby://localhost:1527/" + System.getProperty("user.home") + "/.vodb/Spare;create=true";
		// Only records the connection in Derby; it is connected by double-clicking its row in b1.
		derby().insertNewConnection(new ConnectionMeta("Spare", "A spare JDBC database", spareUrl, "JDBC"));
	}
	
	private static DerbyConnection derby() {
		return vodb.connectionManager.getDerby();
	}
	
	private static DbConnection spare() {
		return vodb.connectionManager.getConnectionWithThisName("Spare");
	}
	
	/** Runs a Derby plug-in query from the Derby menu and returns the new tab's panel, once it has rows. */
	private static QueryPanel plugIn(String item, String title) throws Exception {
		run(() -> menuItem(vodb, "Derby", item).doClick());
		JTabbedPane tabs = tabs(vodb);
		QueryPanel panel = onEdt(() -> (QueryPanel) tabs.getSelectedComponent());
		assertEquals(title, onEdt(() -> tabs.getTitleAt(tabs.getSelectedIndex())));
		// The title is checked at once, but the rows arrive later, so the status label and the row
		// count are polled.
		waitFor("the plug-in's rows", () -> "Complete".equals(statusLabel(panel).getText()) && table(panel).getRowCount() > 0);
		return panel;
	}
	
	/** Double-clicks the cell of the row whose column has this value, as the user does. */
	private static void doubleClick(QueryPanel panel, String keyColumn, String key, String column) throws Exception {
		run(() -> {
			Table table = table(panel);
			int row = -1;
			// Keeps the last row whose keyColumn equals key.
			for (int i=0; i<table.getRowCount(); i++) if (key.equals(table.getValue(i, keyColumn))) row = i;
			int col = table.getColumnModel().getColumnIndex(column);
			table.changeSelection(row, col, false, false);
			Rectangle cell = table.getCellRect(row, col, true);
			// A MOUSE_PRESSED with click count 2, 2 pixels inside the cell, follows the selection
			// change so the event lands on the chosen row.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 2, false));
		});
	}
	
	@Test
	public void a1_newQueryTabFromTheMenu() throws Exception {
		JTabbedPane tabs = tabs(vodb);
		int count = onEdt(() -> tabs.getTabCount());
		run(() -> menuItem(vodb, "File", "New query tab").doClick());
		assertEquals(count + 1, (int) onEdt(() -> tabs.getTabCount()));
		assertTrue(onEdt(() -> tabs.getSelectedComponent() instanceof QueryPanel));
	}
	
	@Test
	public void a2_startTopcatKeepsTopcatRunning() throws Exception {
		run(() -> menuItem(vodb, "File", "Start TOPCAT").doClick());
		assertTrue(onEdt(() -> {
			// Matches the showing window by its class name, uk.ac.starlink.topcat.ControlWindow.
			for (Window w : Window.getWindows()) if (w.getClass().getName().equals("uk.ac.starlink.topcat.ControlWindow") && w.isShowing()) return true;
			return false;
		}));
	}
	
	@Test
	public void b1_knownConnectionIsAddedByADoubleClick() throws Exception {
		QueryPanel panel = plugIn("Known connections", "Derby: Connections");
		doubleClick(panel, "SERVICE_NAME", "Spare", "SERVICE_DESCRIPTION");
		waitFor("the connection", () -> spare() != null && spare().isConnected());
		// The new connection carries the URL registered in start.
		assertEquals(spareUrl, spare().getUrl());
	}
	
	@Test
	public void b2_historicQueryIsRerunByADoubleClick() throws Exception {
		QueryPanel first = newQueryTab(vodb);
		assertEquals("Complete", runQuery(first, "Spare", "SELECT TABLENAME FROM SYS.SYSTABLES WHERE TABLENAME LIKE 'SYSC%'"));
		QueryPanel history = plugIn("Query history", "Derby: History");
		// The Spare query just run must be in row 0 of the history.
		assertEquals("Spare", onEdt(() -> table(history).getValue(0, "CONN")));
		doubleClick(history, "CONN", "Spare", "QUERY");
		JTabbedPane tabs = tabs(vodb);
		assertEquals("Historic query", onEdt(() -> tabs.getTitleAt(tabs.getSelectedIndex())));
		QueryPanel rerun = onEdt(() -> (QueryPanel) tabs.getSelectedComponent());
		waitFor("the rerun", () -> "Complete".equals(statusLabel(rerun).getText()) && table(rerun).getRowCount() > 0);
		// Rerunning the historic query must return as many rows as the first run.
		assertEquals(onEdt(() -> table(first).getRowCount()), onEdt(() -> table(rerun).getRowCount()));
	}
	
	@Test
	public void b3_plugInQueryWithAParameter() throws Exception {
		int count = onEdt(() -> tabs(vodb).getTabCount());
		later(() -> menuItem(vodb, "Derby", "History of a connection...").doClick());
		// Closing the parameter dialog without OK must leave the tab count unchanged.
		assertFalse(closeAndLookForDialogs(window(JDialog.class, "History of a connection...")));
		assertEquals(count, (int) onEdt(() -> tabs(vodb).getTabCount()));
		
		later(() -> menuItem(vodb, "Derby", "History of a connection...").doClick());
		JDialog dialog = window(JDialog.class, "History of a connection...");
		run(() -> {
			// The field is picked by its component name, Connection name.
			find(dialog, ConstrainedTextField.class, f -> "Connection name".equals(f.getName())).setText("Spare");
			button(dialog, "OK").doClick();
		});
		JTabbedPane tabs = tabs(vodb);
		waitFor("the tab", () -> "Derby: History of Spare".equals(tabs.getTitleAt(tabs.getSelectedIndex())));
		QueryPanel panel = onEdt(() -> (QueryPanel) tabs.getSelectedComponent());
		waitFor("its rows", () -> "Complete".equals(statusLabel(panel).getText()) && table(panel).getRowCount() > 0);
		// Every row must belong to Spare, so the parameter really filters the history.
		for (int i=0; i<table(panel).getRowCount(); i++) assertEquals("Spare", table(panel).getValue(i, "CONN"));
	}
	
	@Test
	public void c1_disconnectForgetsTheLoginAndConnectComesBack() throws Exception {
		File login = new File(System.getProperty("user.home"), ".vodb/.Spare_login");
		// The login file is made if missing, so its deletion on disconnect can be checked.
		assertTrue(login.createNewFile() || login.exists());
		run(() -> menuItem(vodb, "Spare", "Disconnect").doClick());
		assertFalse(spare().isConnected());
		assertFalse(login.exists());
		// After disconnecting, the Spare menu offers Connect.
		assertNotNull(menuItem(vodb, "Spare", "Connect"));
		run(() -> menuItem(vodb, "Spare", "Connect").doClick());
		assertTrue(spare().isConnected());
	}
	
	@Test
	public void c2_connectionManagerFiltersTicksAndUnticks() throws Exception {
		// unticking removes the connection
		later(() -> menuItem(vodb, "File", "Connection manager...").doClick());
		JDialog dialog = window(JDialog.class, "Connections");
		run(() -> find(dialog, JTextField.class).setText("dark energy"));
		// The count label uses the plural for 2 and the singular for 1, so each lookup matches its
		// own form.
		assertEquals("2 connections", onEdt(() -> find(dialog, JLabel.class, l -> l.getText().endsWith("connections")).getText()));
		run(() -> find(dialog, JTextField.class).setText("spare"));
		assertEquals("1 connection", onEdt(() -> find(dialog, JLabel.class, l -> l.getText().endsWith(" connection")).getText()));
		run(() -> {
			javax.swing.JCheckBox box = find(dialog, vodb.db.ConnectionCheckBox.class);
			assertTrue(box.isSelected());
			box.setSelected(false);
			button(dialog, "OK").doClick();
		});
		waitFor("the removal", () -> spare() == null);
		assertNull(menuItem(vodb, "Spare", "Remove"));
		// not reconnected at the next start
		ConnectionManager next = new ConnectionManager(vodb, vodb);
		// A second ConnectionManager stands for the next start; it must not bring Spare back after
		// it was unticked.
		next.reconnectToInterested();
		assertNull(next.getConnectionWithThisName("Spare"));
		// Disconnects this extra manager's Derby connection.
		next.getDerby().disconnect();
		
		// ticking adds it again
		later(() -> menuItem(vodb, "File", "Connection manager...").doClick());
		JDialog again = window(JDialog.class, "Connections");
		run(() -> {
			find(again, JTextField.class).setText("spare");
			find(again, vodb.db.ConnectionCheckBox.class).setSelected(true);
			button(again, "OK").doClick();
		});
		waitFor("the connection", () -> spare() != null && spare().isConnected());
	}
	
	@Test
	public void c3_removeItemRemovesTheConnection() throws Exception {
		run(() -> menuItem(vodb, "Spare", "Remove").doClick());
		assertNull(spare());
		// Removal also takes the Spare label off the main window.
		assertNull(onEdt(() -> find(vodb.getContentPane(), JLabel.class, l -> "Spare".equals(l.getText()))));
	}
	
	@Test
	public void d1_refreshDataReadsTheConnectionsAgain() throws Exception {
		derby().execute("DELETE FROM CONNECTIONS WHERE NAME = 'DESIllinois'");
		run(() -> menuItem(vodb, "File", "Refresh data").doClick());
		// Refresh must restore the deleted DESIllinois row, so the count is 1 again.
		assertEquals(1, derby().runCountQuery("SELECT COUNT(*) FROM CONNECTIONS WHERE NAME = 'DESIllinois'"));
		int items = onEdt(() -> {
			int n = 0;
			for (int i=0; i<vodb.getJMenuBar().getMenuCount(); i++) {
				javax.swing.JMenu m = vodb.getJMenuBar().getMenu(i);
				if (m != null && "Derby".equals(m.getText())) for (int j=0; j<m.getItemCount(); j++) if (m.getItem(j) != null && "Query history".equals(m.getItem(j).getText())) n++;
			}
			return n;
		});
		// Refresh must not add the Derby menu items a second time: Query history appears exactly
		// once.
		assertEquals(1, items);
	}
	
	@Test
	public void d2_resultIsSavedToDerbyUnderACheckedName() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		assertEquals("Complete", runQuery(panel, "Derby", "SELECT NAME, TYPE FROM CONNECTIONS"));
		int rows = onEdt(() -> table(panel).getRowCount());
		// Clearing the status makes the later wait see Complete from the write, not from the query
		// already finished.
		run(() -> statusLabel(panel).setText(""));
		later(() -> button(panel, "Save table to your Derby database").doClick());
		JDialog name = window(JDialog.class, "Table name");
		run(() -> {
			// 1bad is rejected with an Error dialog, after which the name dialog comes back.
			find(name, ConstrainedTextField.class).setText("1bad");
			button(name, "OK").doClick();
		});
		answer("Error", "OK");
		JDialog again = window(JDialog.class, "Table name");
		run(() -> {
			find(again, ConstrainedTextField.class).setText("saved_rows");
			button(again, "OK").doClick();
		});
		waitFor("the write", () -> "Complete".equals(statusLabel(panel).getText()) && button(panel, "Submit query") != null);
		// Derby folds the unquoted name saved_rows to SAVED_ROWS; the saved table must hold every
		// result row.
		assertEquals(rows, derby().runCountQuery("SELECT COUNT(*) FROM SAVED_ROWS"));
		
		later(() -> button(panel, "Save table to your Derby database").doClick());
		assertFalse(closeAndLookForDialogs(window(JDialog.class, "Table name")));
	}
	
	@Test
	public void e1_moveDerbyKeepsTheHistory() throws Exception {
		// An extra history row gives the move a known count to keep.
		derby().insertNewHistoryRecord("Elsewhere", "db", "SELECT 1", 1, "00:01");
		int history = derby().runCountQuery("SELECT COUNT(*) FROM HISTORY");
		File destination = new File(System.getProperty("user.home"), "moved");
		// Starts from an empty destination directory.
		deleteTree(destination);
		destination.mkdirs();
		later(() -> menuItem(vodb, "File", "Move Derby database...").doClick());
		waitFor("the chooser", () -> {
			for (Window w : Window.getWindows()) if (w.isShowing() && find((java.awt.Container) w, JFileChooser.class) != null) return true;
			return false;
		});
		run(() -> {
			for (Window w : Window.getWindows()) {
				JFileChooser c = w.isShowing() ? find((java.awt.Container) w, JFileChooser.class) : null;
				if (c != null) {
					c.setSelectedFile(destination);
					// approveSelection acts as the chooser's approve button.
					c.approveSelection();
				}
			}
		});
		answer("Derby moved", "OK");
		// The database directory MyDerbyDb must now sit inside the destination.
		assertTrue(new File(destination, "MyDerbyDb").isDirectory());
		assertEquals(history, derby().runCountQuery("SELECT COUNT(*) FROM HISTORY"));
		// the next start, once this one has let go, opens the database where it was moved, and only there
		derby().disconnect();
		ConnectionManager next = onEdt(() -> new ConnectionManager(vodb, vodb));
		next.reconnectToInterested();
		JComboBox<DbConnection> open = new JComboBox<DbConnection>();
		next.fillWithActiveConnections(open);
		int derbies = 0;
		// Counts the open connections named Derby, which must be exactly one.
		for (int i=0; i<open.getItemCount(); i++) if ("Derby".equals(open.getItemAt(i).getName())) derbies++;
		int nextHistory = next.getDerby().runCountQuery("SELECT COUNT(*) FROM HISTORY");
		// The extra manager disconnects everything before the test's own Derby connects again; the
		// asserts follow, so the reconnect happens even when one of them fails.
		next.disconnectAll();
		assertTrue(derby().connect());
		assertEquals(1, derbies);
		assertTrue(next.getDerby().getUrlAsString().contains(destination.getPath()));
		assertEquals(history, nextHistory);
		// The old location under .vodb must be gone.
		assertFalse(new File(System.getProperty("user.home"), ".vodb/MyDerbyDb").exists());
	}
	
	@Test
	public void f1_exitClosesTabsDeletesTheirFilesAndConnections() throws Exception {
		File home = new File(System.getProperty("user.home"), "exit");
		deleteTree(home);
		// Runs ExitMain in a child JVM with the same class path and a fresh user.home, so its
		// files and exit code can be checked apart from this VODb.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-cp", System.getProperty("java.class.path"), ExitMain.class.getName()).redirectErrorStream(true).start();
		StringBuilder output = new StringBuilder();
		String dataFile = null;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			for (String line; (line = in.readLine()) != null; ) {
				output.append(line).append('\n');
				// The prefix DATA FILE followed by a space is 10 characters, so substring(10)
				// keeps the path.
				if (line.startsWith("DATA FILE ")) dataFile = line.substring(10);
			}
		}
		// waitFor returns false if the child has not ended within 60 seconds.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// The child's output is the failure message, so a failed run shows what it printed.
		assertEquals(output.toString(), 0, process.exitValue());
		assertNotNull(output.toString(), dataFile);
		// The data file named by the child must be deleted by the time it exits, and its output
		// must show the Derby connection closed.
		assertFalse(new File(dataFile).exists());
		assertTrue(output.toString().contains("* Closed connection: Derby"));
	}
}
