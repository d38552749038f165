/*
 * Exercises TAP connections against the service at DACHS and, for the login case, against an
 * HttpServer the test starts itself. Tests run in name order: a1 adds the connection named
 * "DaCHS", which the b, c and e tests then find through dachs(). d1 adds and removes a connection
 * of its own, "Guarded". b3 also reads the service's job list over plain HTTP to find and check
 * its own job.
 */
package vodb.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vodb.gui.Gui.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import PSQB.QueryBuilder;
import vodb.db.ConnectionManager;
import vodb.db.DbConnection;
import vodb.gui.query.ConstrainedTextField;
import vodb.gui.query.EditorPane;
import vodb.gui.query.QueryPanel;
import vodb.io.HTTPAuthenticator;

/** TAP connections against the DaCHS service at http://localhost:8080/tap. The first test adds it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TAPTest {
	private static final String DACHS = "http://localhost:8080/tap";
	private static VODb vodb;
	
	@BeforeClass
	public static void start() throws Exception {
		vodb = vodb();
	}
	
	/**
	 * Null until a1 has added the connection; it is looked up by name on each call.
	 */
	private static DbConnection dachs() {
		return vodb.connectionManager.getConnectionWithThisName("DaCHS");
	}
	
	/**
	 * Reads the whole response as UTF-8 text; b3 uses it for the job list and the job phase.
	 */
	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
	
	@Test
	public void a1_newConnectionDialogAddsATapConnection() throws Exception {
		JMenuItem item = menuItem(vodb, "File", "New connection...");
		later(() -> item.doClick());
		// The type dialog is accepted with its default choice, which leads to the manual TAP
		// details dialog.
		answer("What type of database connection?", "OK");
		JDialog details = window(JDialog.class, "Manual TAP details");
		run(() -> {
			// The fields are told apart by their component names.
			find(details, ConstrainedTextField.class, f -> "Name".equals(f.getName())).setText("DaCHS");
			find(details, ConstrainedTextField.class, f -> "Description".equals(f.getName())).setText("Local DaCHS");
			find(details, ConstrainedTextField.class, f -> "URL".equals(f.getName())).setText(DACHS);
			button(details, "OK").doClick();
		});
		waitFor("the connection", () -> dachs() != null && dachs().isConnected());
		// The new connection must appear as a label in the main window and as a menu of its own
		// with a Disconnect item.
		assertNotNull(onEdt(() -> find(vodb.getContentPane(), JLabel.class, l -> "DaCHS".equals(l.getText()))));
		assertNotNull(menuItem(vodb, "DaCHS", "Disconnect"));
		// the table set was read from /tables
		assertNotNull(dachs().getSchema("-").findTable("tap_schema.tables"));
	}
	
	@Test
	public void b1_synchronousQueryGivesRows() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		assertEquals("Complete", runQuery(panel, "DaCHS", "SELECT TOP 3 table_name FROM tap_schema.tables", "Queue?", "Synchronous"));
		assertEquals(3, (int) onEdt(() -> table(panel).getRowCount()));
	}
	
	@Test
	public void b2_asynchronousQueryGivesRows() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		// The WHERE clause matches one row, whose value is checked below.
		assertEquals("Complete", runQuery(panel, "DaCHS", "SELECT table_name FROM tap_schema.tables WHERE table_name = 'tap_schema.columns'",
				"Queue?", "Asynchronous"));
		assertEquals("tap_schema.columns", onEdt(() -> table(panel).getValueAt(0, 0)));
	}
	
	@Test
	public void b3_cancelledAsynchronousQueryIsAbortedOnTheServer() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		// A five-way cross join of tap_schema.columns is meant to run long enough for the cancel
		// to find the job still executing.
		type(panel, "DaCHS", "SELECT COUNT(*) FROM tap_schema.columns AS a, tap_schema.columns AS b, tap_schema.columns AS c, tap_schema.columns AS d, tap_schema.columns AS e");
		// DaCHS keeps the jobs of earlier runs: this cancel's job is the one that was not listed before
		String before = get(DACHS + "/async");
		// Captures the ID of each job in the EXECUTING phase; an ID counts as new only if its
		// quoted form was not in the earlier list, so an ID like "ab" is not found inside "abc".
		Pattern executing = Pattern.compile("<uws:jobref id=\"([^\"]+)\"[^>]*><uws:phase>EXECUTING<");
		AtomicReference<String> job = new AtomicReference<String>();
		later(() -> button(panel, "Submit query").doClick());
		answer("Queue?", "Asynchronous");
		waitFor("the job to run", () -> {
			for (Matcher m = executing.matcher(get(DACHS + "/async")); m.find(); ) if (!before.contains('"' + m.group(1) + '"')) job.set(m.group(1));
			return job.get() != null;
		});
		run(() -> button(panel, "Cancel query").doClick());
		// The phase endpoint answers with the bare phase name; trim drops the trailing whitespace.
		waitFor("the abort", () -> "ABORTED".equals(get(DACHS + "/async/" + job.get() + "/phase").trim()));
		assertEquals("Cancelled", onEdt(() -> statusLabel(panel).getText()));
	}
	
	@Test
	public void c1_queryBuilderShowsTheTapSchema() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		run(() -> find(panel, JComboBox.class, b -> "Select a connection".equals(b.getToolTipText())).setSelectedItem(dachs()));
		later(() -> button(panel, "Query builder...").doClick());
		QueryBuilder builder = window(QueryBuilder.class, "Query builder");
		run(() -> find(builder.getContentPane(), JList.class).setSelectedValue("tap_schema.tables", false));
		run(() -> {
			// An assertion that fails inside run reaches the test wrapped in the
			// InvocationTargetException that invokeAndWait throws.
			JCheckBox column = find(builder.getContentPane(), JCheckBox.class, c -> c.getText().contains("table_name ") && c.getText().contains("primary key"));
			assertNotNull(column.getToolTipText());
			column.doClick();
			button(builder.getContentPane(), "Insert").doClick();
		});
		assertEquals("SELECT table_name FROM tap_schema.tables", onEdt(() -> find(panel, EditorPane.class).getText()));
	}
	
	@Test
	public void d1_serviceAnswering401IsAskedForCredentials() throws Exception {
		List<String> authorisations = new CopyOnWriteArrayList<String>();
		String expected = "Basic " + Base64.getEncoder().encodeToString("ann:pw".getBytes());
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each Authorization header as text, "null" when none is sent, and answers 401
		// with a Basic challenge until the header matches ann:pw; then it serves a one-table
		// tableset.
		server.createContext("/tap/tables", ex -> {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			authorisations.add("" + auth);
			if (!expected.equals(auth)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"tap\"");
				ex.sendResponseHeaders(401, -1);
			} else {
				byte[] body = ("<vosi:tableset xmlns:vosi=\"http://www.ivoa.net/xml/VOSITables/v1.0\"><schema><name>s</name>"
						+ "<table><name>s.guarded</name><column><name>a</name></column></table></schema></vosi:tableset>").getBytes();
				ex.sendResponseHeaders(200, body.length);
				try (OutputStream out = ex.getResponseBody()) { out.write(body); }
			}
			ex.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/tap";
			// addTAPConnection opens dialogs, so it runs through later.
			later(() -> vodb.connectionManager.addTAPConnection(url, "Guarded", "A service asking for a login", false));
			// TOPCAT, started in the same program, answers the challenge first with its own dialog
			answer("Authentication", "Cancel");
			// Once the first challenge dialog is cancelled, the program's own login dialog for the
			// connection name must show.
			JDialog login = window(JDialog.class, "Login to Guarded");
			run(() -> {
				find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText("ann");
				find(login, JPasswordField.class).setText("pw");
				button(login, "OK").doClick();
			});
			waitFor("the login", () -> vodb.connectionManager.getConnectionWithThisName("Guarded").isConnected());
			assertTrue(Authenticator.getDefault() instanceof HTTPAuthenticator);
			// The first request carried no credentials, and a later one carried the expected Basic
			// header.
			assertEquals("null", authorisations.get(0));
			assertTrue(authorisations.contains(expected));
		} finally {
			// Removing the connection in finally keeps Guarded out of e1, which checks that it is
			// not reconnected.
			vodb.connectionManager.removeConnection(vodb.connectionManager.getConnectionWithThisName("Guarded"));
			server.stop(0);
		}
	}
	
	@Test
	public void e1_openTapConnectionIsReconnectedAtTheNextStart() throws Exception {
		// the next start makes a new manager, which reconnects to what was open at exit
		ConnectionManager next = onEdt(() -> new ConnectionManager(vodb, vodb));
		// A new manager made as at the next start must reconnect DaCHS, still open from a1, and
		// must not find Guarded, which d1 removed.
		next.reconnectToInterested();
		assertTrue(next.getConnectionWithThisName("DaCHS").isConnected());
		assertTrue(next.getConnectionWithThisName("Guarded") == null);
		next.getDerby().disconnect();
	}
}
