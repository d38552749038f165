/*
 * STAND-IN for the chart service that charts4j's URLs name (a renderer, which is not rebuilt here).
 * A small HTTP server answering a chart URL with a PNG of the requested size (chs) showing the pie
 * of the chd values (charts4j's extended encoding), with the chl labels and the chtt title.
 * Start: java charts.ChartServer <port>   (the program: -Dvodb.charts.url=http://localhost:<port>/chart)
 */
package charts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class ChartServer {
	private static final String EXTENDED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-.";
	// a plain socket: the JDK's HttpServer refuses the raw '|' that chart URLs carry
	private final ServerSocket server;
	/** The query strings asked for, newest last. */
	public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();

	public ChartServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					chart(socket);
				} catch (IOException e) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** The values of an extended-encoded series, e.g. "e:TNsz" gives 1229 and 2867. */
	static double[] values(String chd) {
		String data = chd.substring(chd.indexOf(':') + 1);
		double[] values = new double[data.length() / 2];
		for (int i = 0; i < values.length; i++) {
			values[i] = EXTENDED.indexOf(data.charAt(2 * i)) * 64 + EXTENDED.indexOf(data.charAt(2 * i + 1));
		}
		return values;
	}

	private void chart(Socket socket) throws IOException {
		// the request line: GET /chart?query HTTP/1.1
		String target = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine().split(" ")[1];
		String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
		requests.add(query == null ? "" : URLDecoder.decode(query, StandardCharsets.UTF_8));
		Map<String, String> p = new HashMap<String, String>();
		if (query != null) for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			p.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String[] size = p.getOrDefault("chs", "300x200").split("x");
		int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
		double[] values = values(p.getOrDefault("chd", "e:"));
		String[] labels = p.getOrDefault("chl", "").split("\\|");

		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		g.setColor(Color.black);
		g.drawString(p.getOrDefault("chtt", ""), 10, 20);
		double total = 0;
		for (double v : values) total += v;
		int diameter = Math.max(10, Math.min(width / 2, height - 50));
		int x = 10, y = 35;
		double angle = 90;
		for (int i = 0; i < values.length; i++) {
			double arc = total > 0 ? 360 * values[i] / total : 0;
			g.setColor(Color.getHSBColor((float) i / values.length, 0.6f, 0.9f));
			g.fillArc(x, y, diameter, diameter, (int) Math.round(angle), (int) Math.round(-arc));
			g.fillRect(x + diameter + 20, y + 20 * i, 12, 12);
			g.setColor(Color.black);
			if (i < labels.length) g.drawString(labels[i], x + diameter + 40, y + 20 * i + 11);
			angle -= arc;
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size() + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		png.writeTo(out);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		ChartServer server = new ChartServer(Integer.parseInt(args[0]));
		System.out.println("* Chart stand-in at http://localhost:" + server.getPort() + "/chart");
		// its thread is a daemon: serve until killed
		Thread.currentThread().join();
	}
}
