/*
 * Checks SAMP in both directions with a second HubConnector in this JVM that registers as
 * "Receiver" and subscribes only to table.load.votable. Each call it gets is stored in received,
 * and the sent tables are read back from their url parameter with StarTableFactory. The other way,
 * callAndWait sends table.load.votable and table.select.rowList to the program and waits for its
 * reply, so the tabs and selections can be checked at once.
 */
package vodb.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vodb.gui.Gui.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;

import org.astrogrid.samp.Message;
import org.astrogrid.samp.Metadata;
import org.astrogrid.samp.client.AbstractMessageHandler;
import org.astrogrid.samp.client.DefaultClientProfile;
import org.astrogrid.samp.client.HubConnection;
import org.astrogrid.samp.client.HubConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StarTableFactory;
import vodb.gui.query.QueryPanel;

/** SAMP between VODb and a second client standing for TOPCAT, through the hub the program starts. */
public class SAMPTest {
	private static VODb vodb;
	private static HubConnector other;
	/**
	 * Handler threads add to this list while the test thread streams over it, so a copy-on-write
	 * list is used; it is cleared between sends so that a lookup finds the newer message.
	 */
	private static List<Message> received = new CopyOnWriteArrayList<Message>();
	
	@BeforeClass
	public static void start() throws Exception {
		vodb = vodb();
		other = new HubConnector(DefaultClientProfile.getProfile());
		Metadata meta = new Metadata();
		meta.setName("Receiver");
		other.declareMetadata(meta);
		other.addMessageHandler(new AbstractMessageHandler("table.load.votable") {
			public Map<?, ?> processCall(HubConnection connection, String senderId, Message message) {
				// Only records the call; the test reads the message later through received(name).
				received.add(message);
				return null;
			}
		});
		// The subscriptions are computed from the handler added above, so the hub routes
		// table.load.votable calls to this client.
		other.declareSubscriptions(other.computeSubscriptions());
		other.setActive(true);
		// waitFor gives the hub up to 60 s to accept this client.
		waitFor("the hub", () -> other.isConnected());
	}
	
	@AfterClass
	public static void stop() {
		other.setActive(false);
	}
	
	/**
	 * Client IDs are given out by the hub, so the program's ID is found by its metadata name.
	 */
	private static String vodbId() throws Exception {
		HubConnection connection = other.getConnection();
		for (String id : connection.getRegisteredClients()) {
			if ("VODb".equals(connection.getMetadata(id).getName())) return id;
		}
		throw new AssertionError("VODb is not registered");
	}
	
	private static Message received(String tableName) throws Exception {
		waitFor("the table " + tableName, () -> received.stream().anyMatch(m -> tableName.equals(m.getParam("name"))));
		return received.stream().filter(m -> tableName.equals(m.getParam("name"))).findFirst().get();
	}
	
	private static int rows(Message message) throws Exception {
		// Passing true asks for random access, so getRowCount gives the real count rather than -1.
		StarTable table = new StarTableFactory(true).makeStarTable((String) message.getParam("url"));
		return (int) table.getRowCount();
	}
	
	@Test
	public void resultIsSentToAChosenClientAndToAll() throws Exception {
		QueryPanel panel = newQueryTab(vodb);
		// The Derby query returns two rows, the count checked against the table sent to Receiver.
		assertEquals("Complete", runQuery(panel, "Derby", "SELECT NAME FROM CONNECTIONS WHERE NAME LIKE 'DES%'"));
		run(() -> find(panel, JComboBox.class, b -> "Choose SAMP client".equals(b.getToolTipText())).setSelectedItem("Receiver"));
		run(() -> button(panel, "Send whole table via SAMP").doClick());
		assertEquals(2, rows(received(panel.getTitle())));
		received.clear();
		// The second send picks the first entry of the client combo instead of Receiver, and the
		// message must carry the panel's table ID.
		run(() -> find(panel, JComboBox.class, b -> "Choose SAMP client".equals(b.getToolTipText())).setSelectedIndex(0));
		run(() -> button(panel, "Send whole table via SAMP").doClick());
		assertEquals(panel.getTableID(), received(panel.getTitle()).getParam("table-id"));
	}
	
	@Test
	public void loadedTableOpensATabOnceAndRowsAreSelected() throws Exception {
		File file = File.createTempFile("samp", ".xml");
		try (FileWriter out = new FileWriter(file)) {
			out.write("<VOTABLE version=\"1.1\"><RESOURCE><TABLE><FIELD name=\"n\" datatype=\"int\"/><DATA><TABLEDATA>"
					+ "<TR><TD>10</TD></TR><TR><TD>20</TD></TR><TR><TD>30</TD></TR><TR><TD>40</TD></TR></TABLEDATA></DATA></TABLE></RESOURCE></VOTABLE>");
		}
		Message load = new Message("table.load.votable");
		load.addParam("url", file.toURI().toURL().toString());
		load.addParam("name", "Sent table");
		load.addParam("table-id", "sent-1");
		JTabbedPane tabs = tabs(vodb);
		int count = onEdt(() -> tabs.getTabCount());
		// callAndWait waits up to 30 s for the program's reply, so the new tab can be checked as
		// soon as it returns.
		other.getConnection().callAndWait(vodbId(), load, 30);
		assertEquals(count + 1, (int) onEdt(() -> tabs.getTabCount()));
		QueryPanel panel = onEdt(() -> (QueryPanel) tabs.getSelectedComponent());
		assertEquals("Sent table", onEdt(() -> tabs.getTitleAt(tabs.getSelectedIndex())));
		assertEquals(4, (int) onEdt(() -> table(panel).getRowCount()));
		
		run(() -> tabs.setSelectedIndex(0));
		// With another tab selected, loading the same table-id again must add no tab and must
		// bring the existing panel back to the front.
		other.getConnection().callAndWait(vodbId(), load, 30);
		assertEquals(count + 1, (int) onEdt(() -> tabs.getTabCount()));
		assertEquals(panel, onEdt(() -> tabs.getSelectedComponent()));
		
		Message select = new Message("table.select.rowList");
		select.addParam("url", file.toURI().toURL().toString());
		select.addParam("table-id", "sent-1");
		// Row indices start at 0, so rows 1 and 3 are the cells 20 and 40.
		select.addParam("row-list", Arrays.asList("1", "3"));
		other.getConnection().callAndWait(vodbId(), select, 30);
		assertTrue(Arrays.equals(new int[] {1, 3}, onEdt(() -> table(panel).getSelectedRows())));
		
		// a table not shown yet is loaded first
		select.addParam("table-id", "sent-2");
		select.addParam("name", "Selected table");
		other.getConnection().callAndWait(vodbId(), select, 30);
		assertEquals(count + 2, (int) onEdt(() -> tabs.getTabCount()));
		QueryPanel second = onEdt(() -> (QueryPanel) tabs.getSelectedComponent());
		assertTrue(Arrays.equals(new int[] {1, 3}, onEdt(() -> table(second).getSelectedRows())));
		assertEquals("sent-2", second.getTableID());
	}
	
	@Test
	public void planeCoordinatesReachTheClients() throws Exception {
		run(() -> menuItem(vodb, "File", "Send ecliptic plane coords via SAMP").doClick());
		Message ecliptic = received("Ecliptic plane");
		// Both planes are sent as 360 points.
		assertEquals(360, rows(ecliptic));
		StarTable table = new StarTableFactory(true).makeStarTable((String) ecliptic.getParam("url"));
		// the first point, RA 0, is sent too
		assertEquals(0.0, ((Number) table.getCell(0, 0)).doubleValue(), 0);
		run(() -> menuItem(vodb, "File", "Send galactic plane coords via SAMP").doClick());
		assertEquals(360, rows(received("Galactic plane")));
	}
}
