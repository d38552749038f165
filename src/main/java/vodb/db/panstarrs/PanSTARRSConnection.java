/*
 * Connects to the PSPS service over SOAP and wraps its login and job operations for the rest of
 * the program. Login sends the stored username and password to the auth endpoint, keeps the
 * session id from the reply and then fetches the list of queryable databases. Each jobs request is
 * built fresh with getSoapMessage, carries that session id and a schema group, and travels on a
 * new SOAPConnection that is closed after the call. Most requests then read the text of the reply
 * body's first node. Quick queries are handed to FastQueue workers and queued ones to SlowQueue
 * workers.
 */
package vodb.db.panstarrs;

import java.awt.Dimension;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import vodb.db.ConnectionException;
import vodb.db.ConnectionListener;
import vodb.db.DbConnection;
import vodb.db.Schema;
import vodb.gui.query.QueryWorker;

/**
 * A class enabling us to connect to the PanSTARRS PSPS database.
 */
public class PanSTARRSConnection extends DbConnection {
	
	/**
	 * Integer job states as parsed by getJobStatus from the server reply and named by
	 * getStatusString; ALL and RELEVANT are also named there.
	 */
	public final int JOB_READY = 0;
	public final int JOB_STARTED = 1;
	public final int JOB_CANCELING = 2;
	public final int JOB_CANCELLED = 3;
	public final int JOB_FAILED = 4;
	public final int JOB_FINISHED = 5;
	public final int JOB_ALL = 6;
	public final int JOB_RELEVANT = 7;
	
	/**
	 * Context of the user's own database; deleteMyDBTable runs its statements here.
	 */
	public static final String CAT_MYDB = "MyDB";
	/**
	 * Schema group sent with every job request; only the schema list request asks for ALL instead.
	 */
	public final String PSPS_SCHEMA = "PS1_SCHEMA";
	public final String MYDB_TABLE_PREFIX = "psvo";
	
	/**
	 * Token from the last successful login, sent with every jobs request; makeDisconnection sets
	 * it back to null.
	 */
	private String sessionId;
	
	/**
	 * Gates every jobs request: while false they return null, false or -1 without contacting the
	 * server.
	 */
	private boolean loggedIn = false;
	
	/**
	 * Prefix bound to the service namespace in each envelope; every request element is created
	 * under it.
	 */
	private String NAMESPACE_PREFIX = "tns";

	/**
	 * Endpoint and namespace strings, each the base URL with a fixed path appended, set once in
	 * the constructor.
	 */
	private String AUTH_NAMESPACE;
	private String JOBS_NAMESPACE;
	private String AUTH_URL;
	private String JOBS_URL;
	
	public PanSTARRSConnection(JFrame parentComponent, ConnectionListener connectionListener) {
		// The base URL can be overridden with the vodb.panstarrs.url system property, and the
		// endpoints and namespaces below follow it.
		super(
			parentComponent,
			connectionListener,
			"Pan-STARRS",
			System.getProperty("vodb.panstarrs.url", "https://web01.psps.ifa.hawaii.edu"),
			"Pan-STARRS",
			"The Pan-STARRS database"
		);
		AUTH_URL = getUrl() + "/DFetch/AuthService.cgi";
		JOBS_URL = getUrl() + "/DFetch/JobsService.cgi";
		
		AUTH_NAMESPACE = getUrl() + "/AuthService";
		JOBS_NAMESPACE = getUrl() + "/JobsService";
	}

	@Override
	protected void makeConnection() throws ConnectionException {
		try {
			loginToPSPS();
		} catch (SOAPException e) {
			throw new ConnectionException("SOAP exception when connecting to PSPS");
		} catch (TermsException e) {
			if (!termsAndConditionsDialog()) {
				throw new ConnectionException("Terms and conditions not accepted");
			}
			makeConnection();
		}
	}
	
	/**
	 * Logs-in to PSPS.
	 */
	public void loginToPSPS() throws SOAPException, TermsException {
		System.out.println("* Connecting to PSPS as user: " + username);

		SOAPMessage soapMessage = getSoapMessage(AUTH_NAMESPACE);

		SOAPBody soapBody = soapMessage.getSOAPBody();

		// The request is a login element holding userid and password children, under the auth
		// namespace.
		SOAPElement loginElement = soapBody.addChildElement("login", NAMESPACE_PREFIX);

		SOAPElement userIdElement = loginElement.addChildElement("userid", NAMESPACE_PREFIX);
		userIdElement.addTextNode(username);
		SOAPElement passwordElement = loginElement.addChildElement("password", NAMESPACE_PREFIX);
		passwordElement.addTextNode(password);

		soapMessage.saveChanges();

		SOAPConnection soapConnection = getSoapConnection();

		SOAPMessage soapMessageReply = soapConnection.call(soapMessage, AUTH_URL);
		SOAPBody replyBody = soapMessageReply.getSOAPBody();

		// The session id is the first text under the first child of the reply's first node; on a
		// server fault this position holds the fault code, which the check below looks for.
		Node loginResponse = replyBody.getFirstChild();
		
		Node sessionIdNode = loginResponse.getFirstChild();
		NodeList childNodes = sessionIdNode.getChildNodes();
		sessionId = childNodes.item(0).getTextContent();

		soapConnection.close();
		
		// A fault leaves the session logged out; a fault whose text contains 'Terms Error' throws
		// TermsException so makeConnection can ask the user to accept the terms.
		if (sessionId.equals("soap:Server")) {
			loggedIn = false;
			if (replyBody.getTextContent().indexOf("Terms Error") != -1) {
				throw new TermsException();
			}
			throw new SOAPException();
		} else {
			loggedIn = true;
			// Fetched only after loggedIn is set, because getAvailableDatabases returns null while
			// disconnected.
			databases = getAvailableDatabases();
		}
	}

	@Override
	public boolean isConnected() {
		return loggedIn;
	}
	
	/**
	 * Show a dialog if the user is logging in for the first time asking them to accept terms and conditions.
	 */
	private boolean termsAndConditionsDialog() {
		JLabel termsLabel = new JLabel("Before logging in for the first time, you must accept the PSPS terms and conditions");  
		final JTextPane textPane = new JTextPane();
		textPane.setContentType("text/html");  
		textPane.setText("TODO");
		textPane.setEditable(false);
		final JScrollPane termsScrollPane = new JScrollPane(textPane);
		termsScrollPane.setPreferredSize(new Dimension(450, 430));
		JCheckBox acceptCheckBox = new JCheckBox("I accept the terms and conditions");
		acceptCheckBox.setSelected(false);
		final Object[] contents = {termsLabel, termsScrollPane, acceptCheckBox};
		
		// Returns true only when the user presses OK, ticks the checkbox and the acceptance
		// request is sent without a SOAPException; every other outcome returns false.
		if (JOptionPane.showConfirmDialog(parentComponent, contents, "PSPS Terms and Conditions", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return false;
		}
		if (acceptCheckBox.isSelected()) {
			try {
				acceptTermsAndConditions();
				return true;
			} catch (SOAPException e) {
				JOptionPane.showMessageDialog(parentComponent, "Problem accepting PSPS terms and conditions", "Error", JOptionPane.ERROR_MESSAGE);
			} 
		}
		return false;
	}
	
	
	@Override
	public boolean requiresAuthorisation() {
		return true;
	}

	/**
	 * Maps a job state code to a lower-case word; any value outside 0 to 7, such as the -1 from
	 * getJobStatus, gives 'unknown'.
	 */
	public String getStatusString(int status) {
		if (status == JOB_READY) {
			return "ready";
		} else if (status == JOB_STARTED) {
			return "started";
		} else if (status == JOB_CANCELING) {
			return "cancelling";
		} else if (status == JOB_CANCELLED) {
			return "cancelled";
		} else if (status == JOB_FAILED) {
			return "failed";
		} else if (status == JOB_FINISHED) {
			return "finished";
		} else if (status == JOB_ALL) {
			return "all";
		} else if (status == JOB_RELEVANT) {
			return "relevant";
		}
		return "unknown";
	}
	
	/**
	 * Get the names of the databases we can query on PSPS, from the SOAP JobsService function 'getSchemas'
	 */
	private Vector<String> getAvailableDatabases() {
		// Null while logged out, whereas an empty list means the request failed or the reply held
		// no contexts.
		if (!isConnected()) {
			return null;
		}
		Vector<String> databases = new Vector<String>();
		try {
			SOAPMessage soapMessage = getSoapMessage(JOBS_NAMESPACE);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement getSchemasElement = soapBody.addChildElement("getSchemas", NAMESPACE_PREFIX);
			
			SOAPElement sessionIdElement = getSchemasElement.addChildElement("sessionID", NAMESPACE_PREFIX);
			sessionIdElement.addTextNode(sessionId);
	
			SOAPElement schemaGroupElement = getSchemasElement.addChildElement("schemaGroup", NAMESPACE_PREFIX);
			// Unlike the job requests, this one asks for schema group ALL rather than PSPS_SCHEMA.
			schemaGroupElement.addTextNode("ALL");
	
			soapMessage.saveChanges();
			
			SOAPConnection soapConnection = getSoapConnection();
			SOAPMessage soapMessageReply = soapConnection.call(soapMessage, JOBS_URL);
			soapConnection.close();
			
			SOAPBody replyBody = soapMessageReply.getSOAPBody();
			
			// Walks the reply four element levels deep and collects the value of each element
			// named Context in reply order, skipping repeats, e.g. contexts MyDB, PS1, MyDB give
			// the list MyDB, PS1.
			Iterator<?> iter1 = replyBody.getChildElements();
			while (iter1.hasNext()) {
				SOAPBodyElement bodyElement = (SOAPBodyElement)iter1.next();
				Iterator<?> iter2 = bodyElement.getChildElements();
				while (iter2.hasNext()) {
					SOAPElement child2 = (SOAPElement)iter2.next();
					Iterator<?> iter3 = child2.getChildElements();
					while (iter3.hasNext()) {
						SOAPElement child3 = (SOAPElement)iter3.next();
						Iterator<?> iter4 = child3.getChildElements();
						while (iter4.hasNext()) {
							SOAPElement child4 = (SOAPElement)iter4.next();
							String content = child4.getValue();
							if (child4.getLocalName().equals("Context") && !databases.contains(content)) {
								databases.add(content);
							}
						}
					}
				}
			}
		} catch (SOAPException e) {
			e.printStackTrace();
		}
		return databases;
	}
	
	/**
	 * Delete the specified table from the MyDB database.
	 */
	public String deleteMyDBTable(String table) {
		// Runs as a quick job in the MyDB context, with the table name appended to the DROP
		// statement unchanged.
		return executeQuickJob(CAT_MYDB, "DROP TABLE " + table);
	}
	
	/**
	 * Submit a 'fast query', which will be executed immediately.
	 * 
	 * @param context the database to run the query in, e.g. "MyDB"
	 * @param query the query statement to be executed.
	 * @return the string of results, or null if the query could not be submitted
	 */
	public String executeQuickJob(String context, String query) {
		if (!isConnected()) {
			return null;
		}
		SOAPBody replyBody = null;
		try {
			SOAPMessage soapMessage = getSoapMessage(JOBS_NAMESPACE);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement operationElement = soapBody.addChildElement("executeQuickJob", NAMESPACE_PREFIX);
			
			SOAPElement sessionIdElement = operationElement.addChildElement("sessionID", NAMESPACE_PREFIX);
			sessionIdElement.addTextNode(sessionId);

			SOAPElement schemaGroupElement = operationElement.addChildElement("schemaGroup", NAMESPACE_PREFIX);
			schemaGroupElement.addTextNode(PSPS_SCHEMA);

			SOAPElement queryElement = operationElement.addChildElement("query", NAMESPACE_PREFIX);
			queryElement.addTextNode(query);
			SOAPElement contextElement = operationElement.addChildElement("context", NAMESPACE_PREFIX);
			contextElement.addTextNode(context);
			SOAPElement tasknameElement = operationElement.addChildElement("taskname", NAMESPACE_PREFIX);
			tasknameElement.addTextNode("PSVO quick query");
			SOAPElement isSystemElement = operationElement.addChildElement("isSystem", NAMESPACE_PREFIX);
			isSystemElement.addTextNode("1");
	
			soapMessage.saveChanges();
			
			SOAPConnection soapConnection = getSoapConnection();
			SOAPMessage soapMessageReply = soapConnection.call(soapMessage, JOBS_URL);
			soapConnection.close();
			
			replyBody = soapMessageReply.getSOAPBody();
		} catch (SOAPException se) {
			System.out.println("PROBLEM " + se);
			return null;
		}
		
		// The whole result arrives as the text of the reply body's first child; when conversion
		// fails, FastQueue searches this same string for the server's error text.
		NodeList replyNodes = replyBody.getChildNodes();
		String results = replyNodes.item(0).getTextContent();
		
		return results;
	}
	
	/**
	 * Submit an extract job that dumps the given table to a FITS file.
	 * 
	 * @param context currently unused
	 * @param tableName name of the existing table to dump.
	 * @return the job ID, or null if the job could not be submitted
	 */
	public String dumpMyDBTableToFITS(String context, String tableName) {
		if (!isConnected()) {
			return null;
		}
		SOAPBody replyBody = null;
		try {
			SOAPMessage soapMessage = getSoapMessage(JOBS_NAMESPACE);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement operationElement = soapBody.addChildElement("submitExtractJob", NAMESPACE_PREFIX);
			
			SOAPElement sessionIdElement = operationElement.addChildElement("sessionID", NAMESPACE_PREFIX);
			sessionIdElement.addTextNode(sessionId);

			SOAPElement schemaGroupElement = operationElement.addChildElement("schemaGroup", NAMESPACE_PREFIX);
			schemaGroupElement.addTextNode(PSPS_SCHEMA);

			SOAPElement tableNameElement = operationElement.addChildElement("tableName", NAMESPACE_PREFIX);
			tableNameElement.addTextNode(tableName);
			SOAPElement typeElement = operationElement.addChildElement("type", NAMESPACE_PREFIX);
			typeElement.addTextNode("FITS");
	
			soapMessage.saveChanges();
			
			SOAPConnection soapConnection = getSoapConnection();
			SOAPMessage soapMessageReply = soapConnection.call(soapMessage, JOBS_URL);
			soapConnection.close();
			
			replyBody = soapMessageReply.getSOAPBody();
		} catch (SOAPException se) {
			System.out.println("PROBLEM " + se);
			return null;
		}
		
		// The job id is the text of the reply body's first node, which later status and attribute
		// lookups take.
		NodeList replyNodes = replyBody.getChildNodes();
		String jobID = replyNodes.item(0).getTextContent();
		
		return jobID;
	}
	
	/**
	 * Submit a query to be executed in the PSPS queue.
	 * @return the job ID if the query was accepted, otherwise null
	 */
	public String submitSlowQuery(String context, String query) {
		if (!isConnected()) {
			return null;
		}
		SOAPBody replyBody = null;
		try {
			SOAPMessage soapMessage = getSoapMessage(JOBS_NAMESPACE);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement operationElement = soapBody.addChildElement("submitJob", NAMESPACE_PREFIX);
			
			SOAPElement sessionIdElement = operationElement.addChildElement("sessionID", NAMESPACE_PREFIX);
			sessionIdElement.addTextNode(sessionId);

			SOAPElement schemaGroupElement = operationElement.addChildElement("schemaGroup", NAMESPACE_PREFIX);
			schemaGroupElement.addTextNode(PSPS_SCHEMA);

			SOAPElement queryElement = operationElement.addChildElement("query", NAMESPACE_PREFIX);
			queryElement.addTextNode(query);
			SOAPElement contextElement = operationElement.addChildElement("context", NAMESPACE_PREFIX);
			contextElement.addTextNode(context);
			SOAPElement tasknameElement = operationElement.addChildElement("taskname", NAMESPACE_PREFIX);
			// Every queued job is sent with these fixed taskname and estimate values.
			tasknameElement.addTextNode("test");
			SOAPElement estimateElement = operationElement.addChildElement("estimate", NAMESPACE_PREFIX);
			estimateElement.addTextNode("10");
	
			soapMessage.saveChanges();
			
			SOAPConnection soapConnection = getSoapConnection();
			SOAPMessage soapMessageReply = soapConnection.call(soapMessage, JOBS_URL);
			soapConnection.close();
			
			replyBody = soapMessageReply.getSOAPBody();
		} catch (SOAPException se) {
			System.out.println("PROBLEM " + se);
			return null;
		}
		
		// This id is the key the caller later passes to getJobStatus, getJobFull and cancelJob.
		NodeList replyNodes = replyBody.getChildNodes();
		String jobID = replyNodes.item(0).getTextContent();
		
		return jobID;
	}
	
	/**
	 * Cancel a currently running PSPS job.
	 * @return true if the cancel request was sent.
	 */
	public boolean cancelJob(String jobID) {
		if (!isConnected()) {
			return false;
		}
		try {
			SOAPMessage soapMessage = getSoapMessage(JOBS_NAMESPACE);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement operationElement = soapBody.addChildElement("cancelJob", NAMESPACE_PREFIX);
			
			SOAPElement sessionIdElement = operationElement.addChildElement("sessionID", NAMESPACE_PREFIX);
			sessionIdElement.addTextNode(sessionId);

			SOAPElement schemaGroupElement = operationElement.addChildElement("schemaGroup", NAMESPACE_PREFIX);
			schemaGroupElement.addTextNode(PSPS_SCHEMA);

			SOAPElement jobIdElement = operationElement.addChildElement("jobID", NAMESPACE_PREFIX);
			jobIdElement.addTextNode(jobID);
	
			soapMessage.saveChanges();
			
			SOAPConnection soapConnection = getSoapConnection();
			// The reply is not read, so true means only that the request was sent, not that the
			// server cancelled the job.
			soapConnection.call(soapMessage, JOBS_URL);
			soapConnection.close();
			
			return true;
		} catch (SOAPException se) {
			System.out.println("PROBLEM " + se);
			return false;
		}
	}
	
	/**
	 * Given a Job ID, use SOAP 'getJobs' to get all the information about a job from PSPS.
	 * 
	 * @return the whole payload from getJobs call, as it needs to be processed to extract job properties.
	 * @see getJobError, getJobOutputLocation
	 */
	public SOAPBody getJobFull(String jobID) {
		if (!isConnected()) {
			return null;
		}
		SOAPBody replyBody = null;
		try {
			SOAPMessage soapMessage = getSoapMessage(JOBS_NAMESPACE);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement operationElement = soapBody.addChildElement("getJobs", NAMESPACE_PREFIX);
			
			SOAPElement sessionIdElement = operationElement.addChildElement("sessionID", NAMESPACE_PREFIX);
			sessionIdElement.addTextNode(sessionId);

			SOAPElement schemaElement = operationElement.addChildElement("schemaGroup", NAMESPACE_PREFIX);
			schemaElement.addTextNode(PSPS_SCHEMA);

			// Selects the job by id, e.g. job id 42 gives the condition 'jobid :42;'.
			SOAPElement elem = operationElement.addChildElement("conditions", NAMESPACE_PREFIX);
			elem.addTextNode("jobid :" + jobID + ";");
	
			soapMessage.saveChanges();
			
			SOAPConnection soapConnection = getSoapConnection();
			SOAPMessage soapMessageReply = soapConnection.call(soapMessage, JOBS_URL);
			soapConnection.close();
			
			replyBody = soapMessageReply.getSOAPBody();
		} catch (SOAPException se) {
			System.out.println("PROBLEM " + se);
			return null;
		}
		
		return replyBody;
	}
	
	/**
	 * Retrieve an error text from a Full SOAP Job object as given by getJobFull.
	 */
	public String getJobError(SOAPBody jobSoapResponse) {
		return getJobAttribute(jobSoapResponse, "Error");
	}
	
	/**
	 * Gives the path of the job output file as SOAP string, given a SOAP response from getJobFull.
	 */
	public String getJobOutputLocation(SOAPBody jobSoapResponse) {
		return getJobAttribute(jobSoapResponse, "OutputLoc");
	}
	
	/**
	 * Searches the reply four element levels deep and returns the value of the first element whose
	 * local name equals attributeName; null when none matches, so a job with no Error element
	 * gives null rather than an empty string.
	 */
	private String getJobAttribute(SOAPBody jobSoapResponse, String attributeName) {
		Iterator<?> iter1 = jobSoapResponse.getChildElements();
		while (iter1.hasNext()) {
			SOAPBodyElement bodyElement = (SOAPBodyElement)iter1.next();
			Iterator<?> iter2 = bodyElement.getChildElements();
			while (iter2.hasNext()) {
				SOAPElement child2 = (SOAPElement)iter2.next();
				Iterator<?> iter3 = child2.getChildElements();
				while (iter3.hasNext()) {
					SOAPElement child3 = (SOAPElement)iter3.next();
					Iterator<?> iter4 = child3.getChildElements();
					while (iter4.hasNext()) {
						SOAPElement child4 = (SOAPElement)iter4.next();
						String name = child4.getLocalName();
						if (name.equals(attributeName)) {
							return child4.getValue();
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Determine the status of a PanSTARRS PSPS job.
	 * @return returns one of the following integers, or -1 on failure:
	 * JOB_READY
	 * JOB_STARTED
	 * JOB_CANCELING
	 * JOB_CANCELLED
	 * JOB_FAILED
	 * JOB_FINISHED
	 * JOB_ALL
	 * JOB_RELEVANT
	 */
	public int getJobStatus(String jobID) {
		if (!isConnected()) {
			return -1;
		}
		SOAPBody replyBody = null;
		try {
			SOAPMessage soapMessage = getSoapMessage(JOBS_NAMESPACE);
			
			SOAPBody soapBody = soapMessage.getSOAPBody();
			
			SOAPElement operationElement = soapBody.addChildElement("getJobStatus", NAMESPACE_PREFIX);
			
			SOAPElement sessionIdElement = operationElement.addChildElement("sessionID", NAMESPACE_PREFIX);
			sessionIdElement.addTextNode(sessionId);

			SOAPElement schemaElement = operationElement.addChildElement("schemaGroup", NAMESPACE_PREFIX);
			schemaElement.addTextNode(PSPS_SCHEMA);

			SOAPElement elem = operationElement.addChildElement("jobID", NAMESPACE_PREFIX);
			elem.addTextNode(jobID);
	
			soapMessage.saveChanges();
			
			SOAPConnection soapConnection = getSoapConnection();
			SOAPMessage soapMessageReply = soapConnection.call(soapMessage, JOBS_URL);
			soapConnection.close();
			
			replyBody = soapMessageReply.getSOAPBody();
		} catch (SOAPException se) {
			System.out.println("PROBLEM " + se);
			return -1;
		}
		
		NodeList replyNodes = replyBody.getChildNodes();
		// The status text is parsed into one of the JOB_ codes; text that is not an integer gives
		// -1, the same value as a send failure or being logged out.
		String status = replyNodes.item(0).getTextContent();
		
		try {
			return Integer.parseInt(status);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * A new connection is created for every request, and each caller closes it after its call
	 * returns.
	 */
	private SOAPConnection getSoapConnection() throws UnsupportedOperationException, SOAPException {
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
		SOAPConnection soapConnection = soapConnectionFactory.createConnection();
		return soapConnection;
	}

	/**
	 * Builds an empty envelope that declares the XML schema and SOAP encoding prefixes plus
	 * NAMESPACE_PREFIX bound to the given service namespace, so callers can add their operation
	 * element straight to the body.
	 */
	private SOAPMessage getSoapMessage(String namespace) throws SOAPException {
		MessageFactory messageFactory = MessageFactory.newInstance();
		SOAPMessage soapMessage = messageFactory.createMessage();
		SOAPPart soapPart = soapMessage.getSOAPPart();

		SOAPEnvelope envelope = soapPart.getEnvelope();
		envelope.addNamespaceDeclaration("xsd","http://www.w3.org/2001/XMLSchema");
		envelope.addNamespaceDeclaration("xsi","http://www.w3.org/2001/XMLSchema-instance");
		envelope.addNamespaceDeclaration("enc","http://schemas.xmlsoap.org/soap/encoding/");
		envelope.addNamespaceDeclaration("env","http://schemas.xmlsoap.org/soap/envelop/");
		envelope.addNamespaceDeclaration(NAMESPACE_PREFIX, namespace);
		envelope.setEncodingStyle("http://schemas.xmlsoap.org/soap/encoding/");
		return soapMessage;
	}

	@Override
	public String getUsername() {
		// Shows a placeholder instead of the stored username while logged out.
		if (isConnected()) {
			return username;
		}
		return "not logged-in";
	}
	
	/**
	 * Sends acceptTerms with answer Y for the current username; the reply is not read, so
	 * acceptance is only confirmed when the retried login no longer raises TermsException.
	 */
	public void acceptTermsAndConditions() throws SOAPException {
		SOAPMessage soapMessage = getSoapMessage(AUTH_NAMESPACE);
		SOAPBody soapBody = soapMessage.getSOAPBody();

		SOAPElement acceptTermsElement = soapBody.addChildElement("acceptTerms", NAMESPACE_PREFIX);

		SOAPElement userIdElement = acceptTermsElement.addChildElement("userid", NAMESPACE_PREFIX);
		userIdElement.addTextNode(username);
		SOAPElement answerElement = acceptTermsElement.addChildElement("answer", NAMESPACE_PREFIX);
		answerElement.addTextNode("Y");

		soapMessage.saveChanges();

		SOAPConnection soapConnection = getSoapConnection();
		soapConnection.call(soapMessage, AUTH_URL);

		soapConnection.close();
	}

	@Override
	protected void makeDisconnection() {
		loggedIn = false;
		sessionId = null;
	}

	@Override
	protected Schema loadSchema(String database) throws Exception {
		// Each schema is built against this connection and the named database context.
		return new PanSTARRSSchema(this, database);
	}


	/*
	 * QUERY STUFF
	 */
	
	@Override
	public boolean canRunSynchronousQueries() {
		return true;
	}

	@Override
	public boolean canRunAsynchronousQueries() {
		return true;
	}

	/**
	 * Synchronous queries run as FastQueue workers, which go through executeQuickJob; asynchronous
	 * ones run as SlowQueue workers.
	 */
	@Override
	public QueryWorker submitSynchronousQuery(String database, String query, String name, JLabel queryInfoLabel) {
		return new FastQueue(this, query, database, name, queryInfoLabel);
	}

	@Override
	public QueryWorker submitAsynchronousQuery(String database, String query, String name, JLabel queryInfoLabel) {
		return new SlowQueue(this, query, database, name, queryInfoLabel);
	}
}
