/*
 * Drives the program's Pan-STARRS connection end to end against a PSPSServer started in this JVM,
 * whose address reaches the program through the vodb.panstarrs.url system property. The tests run
 * in name order because they share state: a1 logs in and saves the login file, a2 and a3 reuse
 * that connection, and the later tests each open their own query tab on it. Any action that opens
 * a modal dialog is started with later, so this thread can find the dialog, fill it and press its
 * buttons through the Gui helpers. stop removes the connection from the shared program and then
 * stops the server.
 */
package vodb.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vodb.gui.Gui.*;

import java.awt.MediaTracker;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import PSQB.QueryBuilder;
import psps.PSPSServer;
import vodb.db.panstarrs.PanSTARRSConnection;
import vodb.gui.query.ConstrainedTextField;
import vodb.gui.query.EditorPane;
import vodb.gui.query.QueryPanel;
import vodb.gui.query.QueryWorker;
import vodb.io.SOAPResultsConverter;

/** The Pan-STARRS jobs of PSVO, through the PSPS stand-in. The first test logs in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PSVOTest {
	private static VODb vodb;
	private static PSPSServer psps;
	/**
	 * The saved login file, with the user name on the first line and the password on the second.
	 */
	private static File loginFile;
	
	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which getPort reads back; the second argument
		// holds the same user name and password that a1 types.
		psps = new PSPSServer(0, "psvo:secret");
		System.setProperty("vodb.panstarrs.url", "http://localhost:" + psps.getPort());
		vodb = vodb();
		loginFile = new File(System.getProperty("user.home"), ".vodb/.Pan-STARRS_login");
		// Deleting any login left by an earlier run makes a1 a first login, so the login and terms
		// dialogs both appear.
		loginFile.delete();
	}
	
	@AfterClass
	public static void stop() {
		// The shared program outlives this class, so the Pan-STARRS connection is taken out of it
		// before the server it points to stops.
		vodb.connectionManager.removeConnection(panstarrs());
		psps.stop();
	}
	
	private static PanSTARRSConnection panstarrs() {
		// Looked up by name on each call, so it is null until a1 has added the connection; a1's
		// wait checks for that null before it asks isConnected.
		return (PanSTARRSConnection) vodb.connectionManager.getConnectionWithThisName("Pan-STARRS");
	}
	
	/**
	 * Writes the login file in the two-line form that a1 checks, so a2 can put a wrong or a right
	 * password in place before it calls connect.
	 */
	private static void saveLogin(String password) throws Exception {
		try (PrintStream out = new PrintStream(loginFile)) {
			out.println("psvo");
			out.println(password);
		}
	}
	
	/** The error dialog's text, once it is answered. */
	private static String errorText() throws Exception {
		// window waits up to 60 s for the dialog; the text is read before OK is pressed, because
		// pressing OK closes the modal dialog and lets the worker go on.
		JDialog dialog = window(JDialog.class, "Error");
		String text = onEdt(() -> find(dialog, JTextArea.class).getText());
		run(() -> button(dialog, "OK").doClick());
		return text;
	}
	
	@Test
	public void a1_firstLoginAcceptsTheTermsAndSavesTheLogin() throws Exception {
		// as PSVO's start adds it
		later(() -> vodb.connectionManager.addPanSTARRSConnection(false));
		// addPanSTARRSConnection runs on the event thread through later, so the login dialog it
		// opens can be filled in from here.
		JDialog login = window(JDialog.class, "Login to Pan-STARRS");
		run(() -> {
			// JPasswordField extends JTextField, so the user-name field is found as the first text
			// field that is not a password field.
			find(login, JTextField.class, f -> !(f instanceof JPasswordField)).setText("psvo");
			find(login, JPasswordField.class).setText("secret");
			button(login, "OK").doClick();
		});
		JDialog terms = window(JDialog.class, "PSPS Terms and Conditions");
		run(() -> {
			find(terms, JCheckBox.class).setSelected(true);
			button(terms, "OK").doClick();
		});
		waitFor("login", () -> panstarrs() != null && panstarrs().isConnected());
		assertEquals(Arrays.asList("PS1_3PI", "MyDB"), panstarrs().getDatabases());
		// The file keeps the password as plain text, and rw------- gives read and write to the
		// owner only; this permission check needs a POSIX file system.
		assertEquals(Arrays.asList("psvo", "secret"), Files.readAllLines(loginFile.toPath()));
		assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(loginFile.toPath())));
	}
	
	@Test
	public void a2_savedLoginIsReusedAndAWrongOneRefused() throws Exception {
		panstarrs().disconnect();
		// connect is called on this thread, not through later: a login dialog here would block the
		// test, so a true result shows the saved login was used without asking.
		assertTrue(panstarrs().connect());
		assertEquals("psvo", panstarrs().getUsername());
		
		panstarrs().disconnect();
		saveLogin("wrong");
		// A wrong saved password brings an Error dialog, so connect runs through later; the wait
		// then checks that the connection stayed down after the dialog closed.
		later(() -> panstarrs().connect());
		JDialog error = window(JDialog.class, "Error");
		run(() -> button(error, "OK").doClick());
		waitFor("the refusal", () -> !panstarrs().isConnected() && !error.isShowing());
		
		saveLogin("secret");
		assertTrue(panstarrs().connect());
		// the bitmask set is read once, however often the connection connects
		assertEquals(1, panstarrs().getFlags().size());
	}
	
	@Test
	public void a3_newConnectionDialogWarnsOnceOfPanSTARRS() throws Exception {
		// The connection's icon must have finished loading before the New connection dialog is
		// used.
		assertEquals(MediaTracker.COMPLETE, panstarrs().getIcon().getImageLoadStatus());
		JMenuItem item = menuItem(vodb, "File", "New connection...");
		later(() -> item.doClick());
		JDialog type = window(JDialog.class, "What type of database connection?");
		run(() -> {
			find(type, JComboBox.class).setSelectedItem("Pan-STARRS");
			button(type, "OK").doClick();
		});
		// Choosing Pan-STARRS while it is connected shows "Already connected"; closing that dialog
		// by its window control must bring up no further question or message dialog.
		assertFalse(closeAndLookForDialogs(window(JDialog.class, "Already connected")));
	}
	
	@Test
	public void b1_fastQueryGivesRows() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		assertEquals("Complete", runQuery(panel, "Pan-STARRS", "SELECT TOP 5 objID, ra, dec, gMag FROM Object WHERE ra < 90",
				"Queue?", "Synchronous"));
		assertEquals(5, (int) onEdt(() -> table(panel).getRowCount()));
		// TOP 5 gives five rows, and column 1 (ra) must come back as a Double, typed from the
		// result's header rather than left as text.
		assertTrue(onEdt(() -> table(panel).getValueAt(0, 1)) instanceof Double);
	}
	
	@Test
	public void b2_fastQueryErrorsAreShown() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		// Typed and submitted by hand, not with runQuery, so that errorText can read and close the
		// Error dialog the failed query opens.
		type(panel, "Pan-STARRS", "SELECT nosuchcolumn FROM Object");
		later(() -> button(panel, "Submit query").doClick());
		answer("Queue?", "Synchronous");
		String message = errorText();
		// The message must name the bad column but carry no soap:Server fault code, so the user
		// sees only the server's own error.
		assertTrue(message, message.contains("NOSUCHCOLUMN") && !message.contains("soap:Server"));
		
		// A one-second fast-queue limit makes the three-way cross join run over it; finally
		// restores 10 so the later tests are not cut short.
		psps.fastQueueSeconds = 1;
		try {
			type(panel, "Pan-STARRS", "SELECT COUNT(*) FROM Object a, Object b, Object c");
			later(() -> button(panel, "Submit query").doClick());
			answer("Queue?", "Synchronous");
			assertEquals("Query exceeds queue time", errorText());
		} finally {
			psps.fastQueueSeconds = 10;
		}
	}
	
	@Test
	public void b3_everyColumnKeepsItsCells() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		// COUNT(*) has no "[name]:Type" header form
		assertEquals("Complete", runQuery(panel, "Pan-STARRS", "SELECT COUNT(*) FROM Object", "Queue?", "Synchronous"));
		// Compared as text through "" + so the check does not depend on the Java type of the count
		// cell.
		assertEquals("5000", onEdt(() -> "" + table(panel).getValueAt(0, 0)));
		// an empty first cell
		assertEquals("Complete", runQuery(panel, "Pan-STARRS", "SELECT TOP 3 NULL AS x, ra FROM Object", "Queue?", "Synchronous"));
		// Row 2 of the ra column must still parse as a non-negative Double even though the first
		// column of every row is empty.
		assertTrue(onEdt(() -> (Double) table(panel).getValueAt(2, 1) >= 0));
		// 5000000000 is more than the largest int, 2147483647, so the bigint cell must come back
		// as a Long rather than overflow.
		assertEquals(5000000000L, SOAPResultsConverter.getStarTableModelFromSOAPResults("[n]:bigint\n5000000000").getValueAt(0, 0));
	}
	
	@Test
	public void c1_slowQueueGoesThroughFitsAndDropsItsTable() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		assertEquals("Complete", runQuery(panel, "Pan-STARRS", "SELECT objID, ra, dec FROM Object WHERE dec > 80",
				"Queue?", "Asynchronous"));
		// The asynchronous result's row count must equal the server's own count of the same WHERE
		// clause.
		int rows = onEdt(() -> table(panel).getRowCount());
		String count = panstarrs().executeQuickJob("PS1_3PI", "SELECT COUNT(*) FROM Object WHERE dec > 80");
		// executeQuickJob returns a header line and then the value, so element 1 of the split is
		// the count itself.
		assertEquals(count.split("\n")[1], "" + rows);
		assertTrue(rows > 0);
		String tables = panstarrs().executeQuickJob("MyDB", "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'MyDB'");
		// No table may remain in MyDB after the job, which shows its output table was dropped once
		// the result was fetched.
		assertEquals("0", tables.split("\n")[1]);
	}
	
	@Test
	public void c2_slowJobIsCancelledAndItsTabRefusesToClose() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		type(panel, "Pan-STARRS", "SELECT COUNT(*) AS n FROM Object a, Object b, Object c");
		later(() -> button(panel, "Submit query").doClick());
		answer("Queue?", "Asynchronous");
		// The worker is a private field of QueryPanel, read through reflection only to get the
		// asynchronous job ID it holds.
		Field field = QueryPanel.class.getDeclaredField("queryWorker");
		field.setAccessible(true);
		waitFor("the job", () -> field.get(panel) != null && ((QueryWorker) field.get(panel)).getAsynchronousID() != null);
		String jobID = ((QueryWorker) field.get(panel)).getAsynchronousID();
		waitFor("the job to start", () -> panstarrs().getJobStatus(jobID) == 1);
		
		JTabbedPane tabs = tabs(vodb);
		// The tab's close button is the "x" inside its ButtonTabComponent; it is pressed through
		// later because closing a tab with a running job opens an Error dialog.
		later(() -> button((ButtonTabComponent) tabs.getTabComponentAt(tabs.indexOfComponent(panel)), "x").doClick());
		answer("Error", "OK");
		// After the Error dialog the panel must still be in the tabbed pane.
		assertTrue(onEdt(() -> tabs.indexOfComponent(panel) >= 0));
		
		run(() -> button(panel, "Cancel query").doClick());
		waitFor("the cancel", () -> "Cancelled".equals(statusLabel(panel).getText()));
		// The job ID from the worker must report status 3 once cancelled, while an unknown ID must
		// report -1.
		assertEquals(3, panstarrs().getJobStatus(jobID));
		assertEquals(-1, panstarrs().getJobStatus("no such job"));
	}
	
	@Test
	public void d1_queryBuilderShowsThePanSTARRSSchema() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		run(() -> {
			JComboBox<?> box = find(panel, JComboBox.class, b -> "Select a connection".equals(b.getToolTipText()));
			// The connection combo is set with the connection object itself, and the database
			// combo then with PS1_3PI, before the builder opens.
			box.setSelectedItem(panstarrs());
			find(panel, JComboBox.class, b -> "Select a database".equals(b.getToolTipText())).setSelectedItem("PS1_3PI");
		});
		later(() -> button(panel, "Query builder...").doClick());
		QueryBuilder builder = window(QueryBuilder.class, "Query builder");
		run(() -> find(builder.getContentPane(), JList.class).setSelectedValue("OBJECT", false));
		// The builder lists the schema with upper-case names, and the OBJID check box text must
		// show that the column is the primary key.
		assertNotNull(onEdt(() -> find(builder.getContentPane(), JCheckBox.class, c -> c.getText().contains("OBJID") && c.getText().contains("primary key"))));
		run(() -> {
			find(builder.getContentPane(), JCheckBox.class, c -> c.getText().startsWith("RA ")).doClick();
			button(builder.getContentPane(), "Insert").doClick();
		});
		assertEquals("SELECT RA FROM OBJECT", onEdt(() -> find(panel, EditorPane.class).getText()));
	}
	
	@Test
	public void d2_maskGeneratorAgreesInEveryBase() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		run(() -> {
			find(panel, JComboBox.class, b -> "Select a connection".equals(b.getToolTipText())).setSelectedItem(panstarrs());
			// The editor is emptied first so the exact value inserted from the mask generator can
			// be checked.
			find(panel, EditorPane.class).setText("");
		});
		later(() -> button(panel, "Mask generator...").doClick());
		JDialog dialog = window(JDialog.class, "Mask generator");
		run(() -> {
			find(dialog, JCheckBox.class, c -> c.getText().contains("SATURATED")).setSelected(true);
			find(dialog, JCheckBox.class, c -> c.getText().contains("EDGE")).setSelected(true);
		});
		// Ticking SATURATED and EDGE gives binary 1010, which is 10 in decimal and 0xa in
		// hexadecimal; each base field must agree.
		assertEquals("1010", onEdt(() -> find(dialog, ConstrainedTextField.class, f -> "Binary".equals(f.getName())).getText()));
		assertEquals("0xa", onEdt(() -> find(dialog, ConstrainedTextField.class, f -> "Hexadecimal".equals(f.getName())).getText()));
		// Hexadecimal 0x3 is binary 0011, which leaves clear the high bit that EDGE set in 1010,
		// so editing this field must update the check boxes.
		run(() -> find(dialog, ConstrainedTextField.class, f -> "Hexadecimal".equals(f.getName())).setText("0x3"));
		assertTrue(onEdt(() -> find(dialog, JCheckBox.class, c -> c.getText().contains("FAINT")).isSelected()
				&& !find(dialog, JCheckBox.class, c -> c.getText().contains("EDGE")).isSelected()));
		// The "Use this value" button is found inside the Decimal field's component and writes
		// that field's value, 3, into the editor.
		run(() -> button(find(dialog, ConstrainedTextField.class, f -> "Decimal".equals(f.getName())), "Use this value").doClick());
		assertEquals("3", onEdt(() -> find(panel, EditorPane.class).getText()));
	}
	
	@Test
	public void e1_plugInQueryRunsInANewTab() throws Exception {
		JMenuItem cone = menuItem(vodb, "Pan-STARRS", "Cone search...");
		// The cone search comes from the Pan-STARRS menu and opens its dialog, so it is clicked
		// through later.
		later(() -> cone.doClick());
		JDialog dialog = window(JDialog.class, "Cone search...");
		run(() -> {
			find(dialog, ConstrainedTextField.class, f -> "Radius (degrees)".equals(f.getName())).setText("3");
			button(dialog, "OK").doClick();
		});
		answer("Queue?", "Synchronous");
		JTabbedPane tabs = tabs(vodb);
		// The plug-in's query must open in a new tab whose title gives the connection name and the
		// cone's centre, 180.0 and 0.0.
		waitFor("the plug-in's tab", () -> "Pan-STARRS: Cone 180.0 0.0".equals(tabs.getTitleAt(tabs.getSelectedIndex())));
		QueryPanel panel = onEdt(() -> (QueryPanel) tabs.getSelectedComponent());
		waitFor("its rows", () -> "Complete".equals(statusLabel(panel).getText()) && table(panel).getRowCount() > 0);
		String sql = onEdt(() -> find(panel, EditorPane.class).getText());
		// The radius of 3 must appear as a number in the SQL, squared as POWER(3, 2), with no
		// RADIUS placeholder left in it.
		assertTrue(sql, sql.contains("(ra - 180.0)") && sql.contains("POWER(3, 2)"));
		assertFalse(sql.contains("RADIUS"));
	}
}
