/*
 * STAND-IN for the Pan-STARRS PSPS SOAP service, which can't be reached here.
 * A small HTTP server answering the SOAP 1.1 operations that vodb.db.panstarrs.PanSTARRSConnection
 * sends, shaped as that client reads them, and doing the work on an embedded H2 database: a
 * catalogue context (PS1_3PI, with a generated Object table) and MyDB for the user's tables.
 * Start: java psps.PSPSServer <port> <user:password> ...   (the program: -Dvodb.panstarrs.url=http://localhost:<port>)
 */
package psps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import uk.ac.starlink.fits.FitsTableWriter;
import uk.ac.starlink.table.Tables;
import uk.ac.starlink.table.jdbc.SequentialResultSetStarTable;

public class PSPSServer {
	public static final String CATALOGUE = "PS1_3PI";
	public static final String MYDB = "MyDB";
	static final int READY = 0, STARTED = 1, CANCELLED = 3, FAILED = 4, FINISHED = 5;

	private final HttpServer server;
	private final String db = "jdbc:h2:mem:psps" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Set<String> acceptedTerms = new HashSet<String>();
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
	private final File outputDir = Files.createTempDirectory("psps").toFile();
	private int nextJobId = 1;
	/** Fast queries running longer than this are stopped. */
	public int fastQueueSeconds = 10;

	/** A queued job: a slow query or an extract to FITS. */
	class Job implements Runnable {
		final String id;
		final String context, sql, extractTable;
		volatile int status = READY;
		String error = "", outputLoc = "";
		Statement statement;

		Job(String context, String sql, String extractTable) {
			this.id = "" + nextJobId++;
			this.context = context;
			this.sql = sql;
			this.extractTable = extractTable;
		}

		public void run() {
			synchronized (this) {
				if (status == CANCELLED) return;
				status = STARTED;
			}
			try (Connection c = connect(context)) {
				synchronized (this) {
					statement = c.createStatement();
				}
				if (extractTable != null) {
					File file = new File(outputDir, id + ".fits");
					try (ResultSet rs = statement.executeQuery("SELECT * FROM \"" + MYDB + "\"." + quote(extractTable));
						 OutputStream out = new FileOutputStream(file)) {
						new FitsTableWriter().writeStarTable(Tables.randomTable(new SequentialResultSetStarTable(rs)), out);
					}
					outputLoc = "http://localhost:" + getPort() + "/output/" + file.getName();
				} else {
					statement.execute(toH2(sql));
				}
				finish(FINISHED);
			} catch (Exception e) {
				error = message(e);
				finish(FAILED);
			}
		}

		synchronized void finish(int end) {
			if (status != CANCELLED) status = end;
		}

		synchronized void cancel() {
			status = CANCELLED;
			try {
				if (statement != null) statement.cancel();
			} catch (SQLException e) {
			}
		}
	}

	public PSPSServer(int port, String... users) throws Exception {
		for (String user : users) {
			String[] parts = user.split(":", 2);
			passwords.put(parts[0], parts[1]);
		}
		createCatalogue();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/DFetch/AuthService.cgi", this::auth);
		server.createContext("/DFetch/JobsService.cgi", this::jobs);
		server.createContext("/output/", this::output);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	Connection connect(String context) throws SQLException {
		Connection c = DriverManager.getConnection(db);
		c.setSchema(context);
		return c;
	}

	/** The catalogue: sources scattered over the sky, with magnitudes and a flags bitmask. */
	private void createCatalogue() throws SQLException {
		try (Connection c = DriverManager.getConnection(db); Statement s = c.createStatement()) {
			s.execute("CREATE SCHEMA \"" + CATALOGUE + "\"");
			s.execute("CREATE SCHEMA \"" + MYDB + "\"");
			s.execute("CREATE TABLE \"" + CATALOGUE + "\".Object (objID BIGINT PRIMARY KEY, ra DOUBLE, dec DOUBLE, "
					+ "flags INT, gMag REAL, rMag REAL, iMag REAL)");
			Random random = new Random(1);
			try (PreparedStatement insert = c.prepareStatement("INSERT INTO \"" + CATALOGUE + "\".Object VALUES (?, ?, ?, ?, ?, ?, ?)")) {
				for (int i = 0; i < 5000; i++) {
					double ra = random.nextDouble() * 360;
					double dec = Math.toDegrees(Math.asin(2 * random.nextDouble() - 1));
					insert.setLong(1, 100000000000L + i);
					insert.setDouble(2, ra);
					insert.setDouble(3, dec);
					insert.setInt(4, random.nextInt(16));
					float g = 14 + random.nextFloat() * 8;
					insert.setFloat(5, g);
					insert.setFloat(6, g - random.nextFloat());
					insert.setFloat(7, g - 1.5f * random.nextFloat());
					insert.addBatch();
				}
				insert.executeBatch();
			}
		}
	}

	/** PSPS takes SQL Server's "SELECT ... INTO t FROM ...": here the new table goes into MyDB. */
	static String toH2(String sql) {
		Matcher m = Pattern.compile("(?is)^\\s*SELECT\\s+(.*?)\\s+INTO\\s+(\\w+)\\s+(FROM\\s.*)$").matcher(sql);
		if (!m.matches()) return sql;
		return "CREATE TABLE \"" + MYDB + "\"." + quote(m.group(2)) + " AS SELECT " + m.group(1) + " " + m.group(3);
	}

	static String quote(String name) {
		return "\"" + name.toUpperCase().replace("\"", "") + "\"";
	}

	static String message(Exception e) {
		return (e.getMessage() == null) ? e.toString() : e.getMessage().split("; SQL statement")[0];
	}

	/** The type names of the PSPS result header. */
	static String typeName(int type) {
		switch (type) {
		case Types.SMALLINT: case Types.TINYINT: return "Int16";
		case Types.INTEGER: return "Int32";
		case Types.BIGINT: return "Int64";
		case Types.REAL: return "Single";
		case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL: return "Double";
		case Types.DATE: case Types.TIMESTAMP: case Types.TIME: return "DateTime";
		default: return "String";
		}
	}

	/** Rows of comma-separated values under a header of "[name]:Type" cells. */
	static String toText(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		StringBuilder text = new StringBuilder();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			text.append(i > 1 ? "," : "").append('[').append(md.getColumnLabel(i)).append("]:").append(typeName(md.getColumnType(i)));
		}
		while (rs.next()) {
			text.append('\n');
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String value = rs.getString(i);
				text.append(i > 1 ? "," : "").append(value == null ? "" : value);
			}
		}
		return text.toString();
	}

	String executeQuickJob(String context, String sql) throws Exception {
		try (Connection c = connect(context); Statement s = c.createStatement()) {
			s.setQueryTimeout(fastQueueSeconds);
			try {
				if (s.execute(toH2(sql))) return toText(s.getResultSet());
				return "[rows]:Int32\n" + s.getUpdateCount();
			} catch (SQLException e) {
				if (e.getErrorCode() == 57014) throw new Exception("Query exceeds queue time");
				throw new Exception("Query failed ---> " + message(e) + " ---> in " + context);
			}
		}
	}

	// ---- SOAP ----

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void fault(HttpExchange ex, String text) throws IOException {
		reply(ex, 500, "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(text) + "</faultstring></soap:Fault>");
	}

	/** An operation's answer whose text is the whole result. */
	private static void answer(HttpExchange ex, String op, String text) throws IOException {
		reply(ex, 200, "<" + op + "Response><" + op + "Result>" + escape(text) + "</" + op + "Result></" + op + "Response>");
	}

	/** The operation's name and its parameters, by local name. */
	private static Map<String, String> read(HttpExchange ex) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		byte[] request = ex.getRequestBody().readAllBytes();
		Element body = (Element) factory.newDocumentBuilder().parse(new ByteArrayInputStream(request))
				.getElementsByTagNameNS("*", "Body").item(0);
		Map<String, String> params = new HashMap<String, String>();
		for (Node op = body.getFirstChild(); op != null; op = op.getNextSibling()) {
			if (op.getNodeType() != Node.ELEMENT_NODE) continue;
			params.put("operation", op.getLocalName());
			for (Node p = op.getFirstChild(); p != null; p = p.getNextSibling()) {
				if (p.getNodeType() == Node.ELEMENT_NODE) params.put(p.getLocalName(), p.getTextContent());
			}
			break;
		}
		return params;
	}

	private void auth(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = read(ex);
			String user = p.get("userid");
			if ("acceptTerms".equals(p.get("operation"))) {
				if ("Y".equals(p.get("answer")) && passwords.containsKey(user)) acceptedTerms.add(user);
				answer(ex, "acceptTerms", "");
			} else if (!"login".equals(p.get("operation"))) {
				fault(ex, "Unknown operation");
			} else if (user == null || !p.get("password").equals(passwords.get(user))) {
				fault(ex, "Login failed: wrong user ID or password");
			} else if (!acceptedTerms.contains(user)) {
				fault(ex, "Terms Error: the terms and conditions have not been accepted");
			} else {
				String session = UUID.randomUUID().toString();
				sessions.add(session);
				answer(ex, "login", session);
			}
		} catch (Exception e) {
			fault(ex, message(e));
		}
	}

	private void jobs(HttpExchange ex) throws IOException {
		try {
			Map<String, String> p = read(ex);
			String op = p.get("operation");
			if (!sessions.contains(p.get("sessionID"))) {
				fault(ex, "Invalid session ID");
			} else if (p.get("schemaGroup") == null) {
				fault(ex, "No schemaGroup given");
			} else if (op.equals("getSchemas")) {
				reply(ex, 200, "<getSchemasResponse><getSchemasResult><Schema><Context>" + CATALOGUE + "</Context></Schema>"
						+ "<Schema><Context>" + MYDB + "</Context></Schema></getSchemasResult></getSchemasResponse>");
			} else if (op.equals("executeQuickJob")) {
				answer(ex, op, executeQuickJob(p.get("context"), p.get("query")));
			} else if (op.equals("submitJob") || op.equals("submitExtractJob")) {
				Job job;
				synchronized (this) {
					job = op.equals("submitJob") ? new Job(p.get("context"), p.get("query"), null) : new Job(MYDB, null, p.get("tableName"));
				}
				jobs.put(job.id, job);
				new Thread(job).start();
				answer(ex, op, job.id);
			} else if (op.equals("getJobStatus")) {
				Job job = jobs.get(p.get("jobID"));
				if (job == null) fault(ex, "No such job");
				else answer(ex, op, "" + job.status);
			} else if (op.equals("cancelJob")) {
				Job job = jobs.get(p.get("jobID"));
				if (job != null) job.cancel();
				answer(ex, op, "");
			} else if (op.equals("getJobs")) {
				Matcher m = Pattern.compile("jobid\\s*:\\s*(\\w+)").matcher(p.get("conditions"));
				Job job = m.find() ? jobs.get(m.group(1)) : null;
				StringBuilder result = new StringBuilder("<getJobsResponse><getJobsResult>");
				if (job != null) result.append("<Job><JobID>" + job.id + "</JobID><Status>" + job.status + "</Status><Error>"
						+ escape(job.error) + "</Error><OutputLoc>" + escape(job.outputLoc) + "</OutputLoc></Job>");
				reply(ex, 200, result.append("</getJobsResult></getJobsResponse>").toString());
			} else {
				fault(ex, "Unknown operation " + op);
			}
		} catch (Exception e) {
			fault(ex, message(e));
		}
	}

	private void output(HttpExchange ex) throws IOException {
		File file = new File(outputDir, new File(ex.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
			return;
		}
		ex.sendResponseHeaders(200, file.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	public static void main(String[] args) throws Exception {
		String[] users = java.util.Arrays.copyOfRange(args, 1, args.length);
		PSPSServer server = new PSPSServer(Integer.parseInt(args[0]), users);
		System.out.println("* PSPS stand-in at http://localhost:" + server.getPort() + " for " + server.passwords.keySet());
	}
}
