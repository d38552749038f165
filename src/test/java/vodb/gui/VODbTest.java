/*
 * Exercises VODb's start-up and the tools of a query tab against the local Derby database, by
 * driving the shared window through the Gui helpers. The start-up test checks that Derby is
 * connected, that its directory exists under the user's home and that it shows in the window and
 * the menu bar. The other tests open a fresh query tab, run SQL and read back the table, Derby
 * itself, the history, the editor text or a painted plot. All tests share one static VODb, and the
 * tables they create (EXECUTED, BUILT, PLOTTED) stay in Derby, so each test uses its own table
 * name.
 */
package vodb.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vodb.gui.Gui.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

import PSQB.QueryBuilder;
import vodb.db.DbConnection;
import vodb.gui.query.ConstrainedTextField;
import vodb.gui.query.EditorPane;
import vodb.gui.query.QueryPanel;
import vodb.plot.PlotDialog;

/** The start of VODb and the jobs of a query tab on the local Derby database. */
public class VODbTest {
	/**
	 * The one window that all tests of this class share, created before any test runs.
	 */
	private static VODb vodb;
	
	@BeforeClass
	public static void start() throws Exception {
		vodb = vodb();
	}
	
	@Test
	public void startShowsTheWindowWithDerbyConnected() throws Exception {
		assertEquals("VODb", vodb.getTitle());
		DbConnection derby = vodb.connectionManager.getConnectionWithThisName("Derby");
		assertTrue(derby.isConnected());
		// The embedded database lives in .vodb/MyDerbyDb under the user's home directory.
		assertTrue(new File(System.getProperty("user.home"), ".vodb/MyDerbyDb").isDirectory());
		assertNotNull(find(vodb.getContentPane(), JLabel.class, l -> "Derby".equals(l.getText())));
		boolean inMenu = false;
		// getMenu(i) can give null for a menu-bar item that is not a JMenu, so each one is checked
		// before its text is read.
		for (int i=0; i<vodb.getJMenuBar().getMenuCount(); i++) {
			if (vodb.getJMenuBar().getMenu(i) != null && "Derby".equals(vodb.getJMenuBar().getMenu(i).getText())) inMenu = true;
		}
		assertTrue(inMenu);
		// the known connections were read into Derby
		assertEquals(3, vodb.connectionManager.getDerby().runCountQuery("SELECT COUNT(DISTINCT NAME) FROM CONNECTIONS WHERE NAME IN ('Pan-STARRS', 'DESMunich', 'DESIllinois')"));
	}
	
	@Test
	public void selectOnDerbyShowsRows() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		assertEquals("Complete", runQuery(panel, "Derby", "SELECT NAME, TYPE FROM CONNECTIONS WHERE NAME LIKE 'DES%' ORDER BY NAME"));
		// Two names match 'DES%'. Ordered by name, row 0 is DESIllinois and row 1 is DESMunich.
		assertEquals(2, (int) onEdt(() -> table(panel).getRowCount()));
		assertEquals("DESIllinois", onEdt(() -> table(panel).getValue(0, "NAME")));
		assertTrue(onEdt(() -> button(panel, "Quick plot of two columns").isEnabled()));
		// CHAR, DECIMAL and BOOLEAN columns keep their types
		assertEquals("Complete", runQuery(panel, "Derby", "SELECT CAST(NAME AS CHAR(12)) AS C, CAST(1.5 AS DECIMAL(5,2)) AS D, TRUE AS B "
				+ "FROM CONNECTIONS WHERE NAME LIKE 'DES%' ORDER BY NAME"));
		// The expected 1.5 is boxed as a Double, so the DECIMAL cell must hold a Double equal to
		// 1.5, not some other number type.
		assertEquals(1.5, onEdt(() -> table(panel).getValueAt(0, 1)));
		assertEquals(Boolean.TRUE, onEdt(() -> table(panel).getValueAt(0, 2)));
	}
	
	@Test
	public void otherSqlIsExecutedAndAFailureIsShown() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		// Statements that return no rows still end as Complete.
		assertEquals("Complete", runQuery(panel, "Derby", "CREATE TABLE EXECUTED (A INT)"));
		assertEquals("Complete", runQuery(panel, "Derby", "INSERT INTO EXECUTED VALUES (1), (2)"));
		assertEquals(2, vodb.connectionManager.getDerby().runCountQuery("SELECT COUNT(*) FROM EXECUTED"));
		// The rows (1, 2) gain copies with 10 added, 11 and 12, so the count goes from 2 to 4.
		assertEquals("Complete", runQuery(panel, "Derby", "INSERT INTO EXECUTED SELECT A + 10 FROM EXECUTED"));
		assertEquals(4, vodb.connectionManager.getDerby().runCountQuery("SELECT COUNT(*) FROM EXECUTED"));
		// The extra arguments name the dialog title and the button to press that the failure is
		// expected to raise.
		assertEquals("Error", runQuery(panel, "Derby", "INSERT INTO NO_SUCH_TABLE VALUES (1)", "Error", "OK"));
	}
	
	@Test
	public void queryOnAnotherConnectionIsRecordedInHistory() throws Exception {
		// A Derby network URL on port 1527 with create=true, so a Derby network server must be
		// listening there. The database is created under ~/.vodb/Other if it is missing.
		String url = "jdbc:derby://localhost:1527/" + System.getProperty("user.home") + "/.vodb/Other;create=true";
		vodb.connectionManager.addJDBCConnection(url, "Other", "Another JDBC database", false);
		QueryPanel panel = newQueryTab(vodb);
		// Derby's SYS.SYSTABLES lists itself, so this query gives exactly one row.
		assertEquals("Complete", runQuery(panel, "Other", "SELECT TABLENAME FROM SYS.SYSTABLES WHERE TABLENAME = 'SYSTABLES'"));
		assertEquals(1, (int) onEdt(() -> table(panel).getRowCount()));
		// The history is kept in the local Derby, one row per query, with the connection name, the
		// row count and the query text.
		assertEquals(1, vodb.connectionManager.getDerby().runCountQuery(
				"SELECT COUNT(*) FROM HISTORY WHERE CONN = 'Other' AND NUMROWS = 1 AND QUERY LIKE 'SELECT TABLENAME%'"));
	}
	
	@Test
	public void queryBuilderInsertsItsSql() throws Exception {
		// The table is created directly in Derby so that the builder's table list offers it.
		vodb.connectionManager.getDerby().execute("CREATE TABLE BUILT (RA DOUBLE, MAG DOUBLE)");
		QueryPanel panel = newQueryTab(vodb);
		// The editor is emptied first, so that afterwards it holds only what the builder inserted.
		run(() -> find(panel, EditorPane.class).setText(""));
		later(() -> button(panel, "Query builder...").doClick());
		QueryBuilder builder = window(QueryBuilder.class, "Query builder");
		run(() -> find(builder.getContentPane(), JList.class).setSelectedValue("BUILT", false));
		run(() -> {
			// The check box is matched by the start of its text, MAG, which allows more text after
			// the column name.
			find(builder.getContentPane(), JCheckBox.class, c -> c.getText().startsWith("MAG")).doClick();
			find(builder.getContentPane(), JTextField.class).setText("RA > 10");
			button(builder.getContentPane(), "Insert").doClick();
		});
		assertEquals("SELECT MAG FROM BUILT WHERE RA > 10", onEdt(() -> find(panel, EditorPane.class).getText()));
		// After Insert the builder window must no longer be showing.
		assertFalse(builder.isShowing());
	}
	
	/** Sets one field of a converter dialog and inserts another field's value into the SQL. */
	private String convert(String buttonTip, String title, String from, String value, String to) throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		run(() -> find(panel, EditorPane.class).setText(""));
		// The dialog is opened with later and then awaited by title through window.
		later(() -> button(panel, buttonTip).doClick());
		JDialog dialog = window(JDialog.class, title);
		// The fields are found by component name: the from field gets the input and the to field's
		// value is inserted.
		run(() -> find(dialog, ConstrainedTextField.class, f -> from.equals(f.getName())).setText(value));
		run(() -> button(find(dialog, ConstrainedTextField.class, f -> to.equals(f.getName())), "Use this value").doClick());
		return onEdt(() -> find(panel, EditorPane.class).getText());
	}
	
	@Test
	public void coordinateConverterInsertsTheConvertedValue() throws Exception {
		// 180 degrees divided by 15 degrees per hour gives 12 hours, so RA reads 12:00:00.000.
		assertEquals("12:00:00.000", convert("Coordinate converter...", "Coordinate converter", "Degrees", "180", "RA"));
		// -45:30:00 is -(45 + 30/60) = -45.5. Trailing zeros are stripped, so any number of
		// decimals passes.
		assertEquals("-45.5", convert("Coordinate converter...", "Coordinate converter", "Dec", "-45:30:00", "Degrees").replaceAll("0+$", ""));
	}
	
	@Test
	public void dateConverterInsertsTheConvertedValue() throws Exception {
		// JD = MJD + 2400000.5, so 51544 gives 2451544.5.
		assertEquals("2451544.5", convert("Date converter...", "Date converter", "MJD", "51544", "JD").replaceAll("0+$", ""));
		// Only the start, the day and hour, is checked, so the format of the minutes and seconds
		// is left open.
		assertTrue(convert("Date converter...", "Date converter", "JD", "2451545.0", "Date").startsWith("2000-01-01 12"));
	}
	
	@Test
	public void quickPlotDrawsTwoNumericColumns() throws Exception {
		vodb.connectionManager.getDerby().execute("CREATE TABLE PLOTTED (X DOUBLE, Y DOUBLE, NAME VARCHAR(10))");
		vodb.connectionManager.getDerby().execute("INSERT INTO PLOTTED VALUES (0, 0, 'a'), (1, 10, 'b'), (2, 5, 'c')");
		QueryPanel panel = newQueryTab(vodb);
		assertEquals("Complete", runQuery(panel, "Derby", "SELECT X, Y, NAME FROM PLOTTED"));
		later(() -> button(panel, "Quick plot of two columns").doClick());
		PlotDialog plot = window(PlotDialog.class, "Quick plot");
		int blue = onEdt(() -> {
			JComboBox<?> x = find(plot.getContentPane(), JComboBox.class);
			// Only X and Y are offered. The VARCHAR column NAME is left out, so the combo has 2
			// items.
			assertEquals(2, x.getItemCount());
			JPanel canvas = (JPanel) plot.getContentPane().getComponent(1);
			// The canvas is painted into an image of its current size, and then the pixels that
			// are exactly Color.blue are counted.
			BufferedImage image = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
			canvas.paint(image.getGraphics());
			int count = 0;
			for (int i=0; i<image.getWidth(); i++) for (int j=0; j<image.getHeight(); j++) if (image.getRGB(i, j) == Color.blue.getRGB()) count++;
			plot.dispose();
			return count;
		});
		// three points of a few pixels each
		assertTrue(blue > 3 * 4);
	}
	
	@Test
	public void closeButtonClosesTheTab() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		JTabbedPane tabs = tabs(vodb);
		int count = onEdt(() -> tabs.getTabCount());
		// The tab's own component is a ButtonTabComponent, and its "x" button removes the tab.
		run(() -> button((ButtonTabComponent) tabs.getTabComponentAt(tabs.indexOfComponent(panel)), "x").doClick());
		assertEquals(count - 1, (int) onEdt(() -> tabs.getTabCount()));
		// indexOfComponent gives -1 once the panel is no longer in the tabs.
		assertEquals(-1, (int) onEdt(() -> tabs.indexOfComponent(panel)));
	}
}
