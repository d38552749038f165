/*
 * Checks VODb's About dialog, its new-version check and the diagnostics chart by driving the
 * running window through the Gui helpers. Each test points the program at a local server through a
 * system property and clears that property in finally. The version check is run three times
 * against a small HttpServer: once serving a newer version, once serving the bundled config, and
 * once after the server is stopped. The chart tests use a ChartServer that records the chart
 * requests, and a socket that accepts connections but never replies.
 */
package vodb.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vodb.gui.Gui.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import charts.ChartServer;
import vodb.gui.query.QueryPanel;

/** The About dialog and its version check against the program's web home, and the diagnostics chart. */
public class TetherTest {
	/**
	 * The one window that all tests of this class share, built once by vodb() before any test
	 * runs.
	 */
	private static VODb vodb;
	
	@BeforeClass
	public static void start() throws Exception {
		vodb = vodb();
	}
	
	@Test
	public void aboutShowsTheConfigAndChecksForANewVersion() throws Exception {
		String config;
		// The served config is the bundled one, so that it differs from the bundled copy only
		// where the test replaces the version element.
		try (InputStream in = VODb.class.getResourceAsStream("/vodb/settings/configs/VODb.xml")) {
			config = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// A one-element array lets the handler lambda pick up the body that is swapped in later,
		// since the lambda can only capture an effectively final variable.
		String[] online = { config.replace("<version>1.0</version>", "<version>2.5</version>") };
		// Port 0 asks the operating system for a free port, which is read back with
		// getAddress().getPort() when the URL property is set.
		HttpServer tether = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path is served. The base URL set below ends in /VODb, so the check reaches
		// this handler only by adding the rest of the path to that base.
		tether.createContext("/VODb/settings/configs/VODb.xml", ex -> {
			byte[] body = online[0].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		tether.start();
		try {
			later(() -> menuItem(vodb, "Help", "About VODb...").doClick());
			JDialog about = window(JDialog.class, "About VODb");
			String text = onEdt(() -> find(about, JLabel.class, l -> l.getText() != null && l.getText().startsWith("<html>")).getText());
			assertTrue(text, text.contains("VODb: a client for astronomical databases") && text.contains("Version 1.0") && text.contains("2026-12-17"));
			
			// This is set only after the About text has been checked, and before the first check,
			// so each check in this test goes to the local server.
			System.setProperty("vodb.tether.url", "http://localhost:" + tether.getAddress().getPort() + "/VODb");
			later(() -> button(about, "Check for new version").doClick());
			JDialog offer = window(JDialog.class, "Update VODb?");
			assertNotNull(find(offer, JLabel.class, l -> "New version: 2.5".equals(l.getText())));
			run(() -> button(offer, "No").doClick());
			
			// The served version is now the bundled 1.0 again, so the next check must report that
			// VODb is up to date.
			online[0] = config;
			later(() -> button(about, "Check for new version").doClick());
			answer("Up to date", "OK");
			
			// With the server stopped the next check cannot connect, and the test expects that to
			// show as the Offline? dialog.
			tether.stop(0);
			later(() -> button(about, "Check for new version").doClick());
			answer("Offline?", "OK");
			run(() -> button(about, "OK").doClick());
		} finally {
			// Clearing the property keeps later tests in the same JVM from being sent to a server
			// that is gone.
			System.clearProperty("vodb.tether.url");
			tether.stop(0);
		}
	}
	
	@Test
	public void diagnosticsChartShowsTheQueryStages() throws Exception {
		ChartServer charts = new ChartServer(0);
		System.setProperty("vodb.charts.url", "http://localhost:" + charts.getPort() + "/chart");
		try {
			QueryPanel panel = newQueryTab(vodb);
			// Selects index 1 of the tabbed pane whose tabs sit at the bottom, the view where the
			// chart label is then looked for.
			run(() -> find(panel, JTabbedPane.class, t -> t.getTabPlacement() == JTabbedPane.BOTTOM).setSelectedIndex(1));
			assertEquals("Complete", runQuery(panel, "Derby", "SELECT NAME FROM CONNECTIONS"));
			// An icon wider than 100 pixels tells the chart image apart from small icons on the
			// panel.
			waitFor("the chart", () -> find(panel, JLabel.class, l -> l.getIcon() != null && l.getIcon().getIconWidth() > 100) != null);
			JLabel chart = onEdt(() -> find(panel, JLabel.class, l -> l.getIcon() != null && l.getIcon().getIconWidth() > 100));
			assertEquals("", chart.getText());
			// The newest request belongs to this query. Requests are stored URL-decoded, so the
			// labels show their plain '|' separators.
			String request = charts.requests.get(charts.requests.size() - 1);
			assertTrue(request, request.contains("chl=Running query|Downloading results and converting to VOTable|Loading results into table"));
			// The chs size asked for must equal the icon's size, which ties the shown image to
			// this request.
			assertTrue(request, request.contains("chs=" + chart.getIcon().getIconWidth() + "x" + chart.getIcon().getIconHeight()));
		} finally {
			System.clearProperty("vodb.charts.url");
			charts.stop();
		}
	}
	
	@Test
	public void slowChartServiceLeavesTheWindowFree() throws Exception {
		try (ServerSocket slow = new ServerSocket(0)) {
			new Thread(() -> {
				// Each accepted connection is held for 10 seconds without a reply. Any exception,
				// including the one raised when the socket is closed, ends the loop.
				try { while (true) try (Socket s = slow.accept()) { Thread.sleep(10000); } } catch (Exception e) { }
			}).start();
			System.setProperty("vodb.charts.url", "http://localhost:" + slow.getLocalPort() + "/chart");
			QueryPanel panel = newQueryTab(vodb);
			run(() -> find(panel, JTabbedPane.class, t -> t.getTabPlacement() == JTabbedPane.BOTTOM).setSelectedIndex(1));
			long start = System.currentTimeMillis();
			assertEquals("Complete", runQuery(panel, "Derby", "SELECT NAME FROM CONNECTIONS"));
			// The query must finish in under 5 seconds, half the time a chart connection is held,
			// so the query cannot have waited for the chart.
			assertTrue(System.currentTimeMillis() - start < 5000);
		} finally {
			System.clearProperty("vodb.charts.url");
		}
	}
}
