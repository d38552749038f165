/*
 * Wraps one JDBC connection as a DbConnection. It first tries to connect with the URL alone and,
 * if that fails, retries with user credentials, then takes a single database name from the URL.
 * Once connected, it runs statements and queries for other classes, hands the live connection to
 * STIL through a Connector, writes StarTables into the database, and loads a schema only from
 * Oracle. Queries are run synchronously by creating a JDBCQueryWorker; asynchronous submission is
 * not offered.
 */
package vodb.db.jdbc;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.xml.stream.XMLStreamException;

import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StarTableOutput;
import uk.ac.starlink.table.TableFormatException;
import uk.ac.starlink.table.jdbc.Connector;

import vodb.db.ConnectionException;
import vodb.db.ConnectionListener;
import vodb.db.DbConnection;
import vodb.db.Schema;
import vodb.gui.query.QueryWorker;

public class JDBCConnection extends DbConnection {
	protected Connection connection = null;
	/**
	 * Set once a login with credentials has been attempted, and reported by
	 * requiresAuthorisation().
	 */
	private boolean requiresAuthorisation;
	
	public JDBCConnection(JFrame parentComponent, ConnectionListener connectionListener, String url, String name, String description) {
		super(parentComponent, connectionListener, "JDBC", url, name, description);
		connection = null;
		requiresAuthorisation = false;
	}

	// hook for subclasses, run after the connection has been made
	protected void postConnectionTasks() {
		
		
	}
	
	
	@Override
	protected void makeConnection() throws ConnectionException {
		// A second connect is refused rather than replacing the connection that is already open.
		if(isConnected()) {
			System.out.println("* Can't conect as already connected to " + getUrlAsString());
			throw(new ConnectionException("Already connected"));

		}
		
		//----------------------------------------
		// JDBC
		// - get a connection
		//----------------------------------------
		try {
			connection = DriverManager.getConnection(getUrlAsString());
		}
		catch(SQLException e) {
			
			// try to get credentials
			if(!getCredentials()) {
				throw(new ConnectionException("Could not get user credentials"));
			}

			// Set before the second attempt, so it stays true even when that attempt fails.
			requiresAuthorisation = true;

			try {
				connection = DriverManager.getConnection(getUrlAsString(), username, password);
			}
			catch(SQLException e2) {
				System.out.println("* FAILED to make JDBC connection to " + getUrlAsString());
	            throw(new ConnectionException(e2.getMessage()));
			}
		}
		
		System.out.println("* Made JDBC connection to " + getUrlAsString());
		
		databases = new Vector<String>();
		postConnectionTasks();
		
		//----------------------------------------
		// Generate the database shown in the browser
		//----------------------------------------
	    int indexColon = getUrl().lastIndexOf(":");
	    int indexSlash = getUrl().lastIndexOf("/");
	    int indexEnd = getUrl().lastIndexOf(";");
	    
	    if(indexEnd < 0) {
	    	indexEnd = getUrl().length();
	    }
	    
	    int index = (indexColon > indexSlash) ? indexColon : indexSlash;
	    databases.add(getUrl().substring(index+1, indexEnd));
	    	   
	}

	@Override
	public boolean requiresAuthorisation() {
		return requiresAuthorisation;
	}
	
	public void writeStarTable(StarTable starTable, String tableName) throws TableFormatException, IOException {
	
		StarTableOutput starTableOutput = new StarTableOutput();
	
		String location = getUrlAsString() + "#" + tableName.toUpperCase();
				
		// "(auto)" lets StarTableOutput pick the output handler from the location, which is the
		// connection URL followed by '#' and the upper-cased table name.
		starTableOutput.writeStarTable(starTable, location, "(auto)");
	}
	
	public Statement getStatement() throws SQLException {
		// The statement is scroll-insensitive and read-only. The caller owns it and must close it.
		return connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
	}

	public ResultSet runQuery(String query) throws SQLException, IOException, XMLStreamException {

		if(!isConnected()) {
			connect();
		}
		
		// The statement stays open along with the returned ResultSet. Callers close it through
		// rs.getStatement(), as runCountQuery does.
		Statement stmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

		return stmt.executeQuery(query);
	}
	
	public int runCountQuery(String query) throws SQLException, IOException, XMLStreamException {
		ResultSet rs = runQuery(query);

		// get result
		rs.next();
        int count = rs.getInt(1);
        rs.getStatement().close();
        return count;
	}
	
	public void execute(String sql) throws SQLException {
		
		if(!isConnected()) {
			connect();
		}
	
		Statement s = connection.createStatement();
		s.execute(sql);
		s.close();
	}
	
	public Connector getConnector() {
		// The Connector reads the connection field each time it is asked. It returns whatever
		// connection is current at that moment, which is null before connecting or after
		// disconnecting.
		return new Connector() {
			public Connection getConnection() throws SQLException {
				if(connection == null) {
					System.out.println("NULL conn");
				}
				return connection;
			}
		};
	}
	
    public void printConnectionMetaData() {
        try {
            DatabaseMetaData meta = connection.getMetaData();
            System.out.println(
                    "* JDBC Connection to " + meta.getDatabaseProductName() + " "
                                        + meta.getDatabaseProductVersion() + " "
                    + "with driver " + meta.getDriverName() + " "
                    + meta.getDriverVersion()
                    + "\n" + getUrlAsString());
        }
        catch(SQLException e) {
        	e.printStackTrace();
        }

    }
	
	@Override
	protected void makeDisconnection() {
		if(!isConnected()) {
			return;
		}
		try {
			// With auto-commit off, pending work is committed before the connection is closed so
			// it is not lost.
			if(!connection.getAutoCommit()) connection.commit();
			connection.close();
			connection = null;
		} catch (SQLException e) {
		}
	}

	@Override
	public boolean isConnected() {
		if(connection==null) return false;
		boolean connected = false;
		
		try {
			// An error during the check is printed and reported as not connected.
			connected = !connection.isClosed();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return connected;
	}

	@Override
	protected Schema loadSchema(String database) throws Exception {
		try {
			DatabaseMetaData meta = connection.getMetaData();
			// Only an Oracle database gets a schema, built from Oracle's dictionary views. Other
			// products, and any SQLException, give null.
			if(!meta.getDatabaseProductName().equals("Oracle")) {
				return null;
			}
			return new DESSchema(this, database);
		}
		catch(SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public boolean canRunSynchronousQueries() {
		return true;
	}

	@Override
	public boolean canRunAsynchronousQueries() {
		return false;
	}
	
	@Override
	public QueryWorker submitSynchronousQuery(String database, String query, String name, JLabel queryInfoLabel) {
		return new JDBCQueryWorker(this, query, database, name, queryInfoLabel);
	}
	
	@Override
	public QueryWorker submitAsynchronousQuery(String database, String query, String name, JLabel queryInfoLabel) {
		return null;
	}

}
