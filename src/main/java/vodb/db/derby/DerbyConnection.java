package vodb.db.derby;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.derby.drda.NetworkServerControl;

import vodb.db.ConnectionListener;
import vodb.db.ConnectionManager;
import vodb.db.ConnectionMeta;
import vodb.db.DbConnection;
import vodb.db.Schema;
import vodb.db.jdbc.JDBCConnection;
import vodb.io.FileUtils;

/**
 * JDBC connection to the local Derby database, reached through a Derby network server started
 * here. It also stores query history and known connections in its own tables.
 */
public class DerbyConnection extends JDBCConnection
{
	private NetworkServerControl derbyServer;
	private String standardLocation, databaseLocationFile;
	
	public static final String DERBY_DBNAME = "MyDerbyDb";
	
	public DerbyConnection(JFrame parentComponent, ConnectionListener connectionListener)
	{
		super(parentComponent, connectionListener, null, "Derby", "Your local database (Derby)");
		
		try
		{
			derbyServer = new NetworkServerControl();
		    // A null console writer turns off server console output. A start failure is only
		    // logged, and construction continues.
		    derbyServer.start(null);
		    System.out.println("* Derby network server has been started");
		}
	    catch (Exception e)
	    {
	    	System.out.println("* Could NOT start Derby network server");
	    }
	    
		// For example, with working dir /w this gives /w/MyDerbyDb and
		// /w/MyDerbyDb_DerbyLocation.txt.
		standardLocation = FileUtils.getWorkingDirPath() + File.separator + DERBY_DBNAME;
		databaseLocationFile = standardLocation + "_DerbyLocation.txt";

		// Must run after both paths are set, since setUrl reads them through getDbLocation.
		setUrl();
	}
	
	/**
	 * The URL holds the resolved path, so it must be rebuilt whenever the database location
	 * changes.
	 */
	private void setUrl()
	{
		// Point the url at the current database location, creating the database if needed
		connectionMeta.setUrl("jdbc:derby://localhost:1527/"+ getDbLocation()+";create=true");
	}

	// Single quotes are doubled so that values are treated as literals by the SQL query
	private static String escapeQuotes(String value)
	{
		// For example, O'Brien becomes O''Brien. Null stays null, and concatenation then writes
		// the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	@Override
	public boolean requiresAuthorisation()
	{
		return false;
	}
	
	@Override
	protected void postConnectionTasks()
	{
		// Make sure that the history and connections tables exist
		createHistoryTable();
		createConnectionsTable();
	}
	
	@Override
	protected boolean saveUsernameAndPassword(String username, String password)
	{
		// No need to save user details for this connection
		return true;
	}
	
	// If the database file is not in the standard location, return the filepath from
	// that standard location file
	private String getDbLocation()
	{
		// The standard location wins even when a location file also exists.
		if (new File(standardLocation).exists())
		{
			return standardLocation;
		}
		else if (new File(databaseLocationFile).exists())
		{
			FileInputStream fileInputStream = null;
			String alternativeLocation = null;
			try
			{
				fileInputStream = new FileInputStream(databaseLocationFile);
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
				// Only the first line is used. An empty file makes readLine return null, which is
				// returned as the location.
				alternativeLocation = bufferedReader.readLine();
				fileInputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// A location file that can't be read falls back to the standard location.
				return standardLocation;
			}
			return alternativeLocation;
		}
		else
		{
			return standardLocation;
		}
	}
	
	/**
	 * Moves the database directory into destination, keeping its name: /w/MyDerbyDb moved to /d
	 * becomes /d/MyDerbyDb. Reconnects whether or not the move worked, and returns the move
	 * result.
	 */
	public boolean setDbLocation(File destination)
	{
		String oldUrl = getUrlAsString();
		// Disconnect first so the database is not in use while its directory is renamed.
		disconnect();
		// The network server keeps the database booted until it is shut down.
		try { DriverManager.getConnection(getUrlAsString().replace(";create=true", ";shutdown=true")); } catch (SQLException e) {}
		File from = new File(getDbLocation());
		File to = new File(destination, from.getName());
		System.out.println("from "+ from.getPath());
		System.out.println("to "+to.getPath());
		boolean success = from.renameTo(to);
		if (success)
		{
			System.out.println("Derby Db move successful");
			// Write the new location string to a file in the standard place
			try
			{
				// The location file is written only after a successful move. A write failure is
				// only logged, but the move is kept.
				FileOutputStream fileOutputStream = new FileOutputStream(databaseLocationFile);
				PrintStream out = new PrintStream(fileOutputStream);
				out.println(to.getPath());
				fileOutputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			System.out.println("new dbLocation = "+ to.getPath());
		}
		else
		{
			System.out.println("Derby Db move NOT successful");
		}
		// After a move the standard location no longer exists, so the location file is read.
		setUrl();
		// Reconnect
		connect();
		// The moved CONNECTIONS table still marks the old URL interested; the next start must not reopen it.
		if (success) loseInterest(oldUrl);
		return success;
	}
	
	/**
	 * Every statement has its own try, so a "table exists" or "column exists" error is ignored and
	 * later steps still run. This makes the method safe to repeat on every connect.
	 */
	private void createConnectionsTable()
	{
		// Create a table in our DB to keep track of connections
		String sql = "CREATE TABLE CONNECTIONS "+
					 "(URL VARCHAR(1000), USERNAME VARCHAR(100), PASSWORD VARCHAR(100))";
		
		try { execute(sql); } catch (SQLException e) {}
		
		// Upgrade to add name and description to the connections table
		try { execute("ALTER TABLE connections ADD name VARCHAR(100)"); } catch (SQLException e) {}
		try { execute("ALTER TABLE connections ADD description VARCHAR(1000)"); } catch (SQLException e) {}
		try { execute("ALTER TABLE connections ADD type VARCHAR(20)"); } catch (SQLException e) {}
		// The unique URL index makes a second INSERT for the same URL fail, which the
		// insertNewConnection methods rely on to fall back to UPDATE.
		try { execute("CREATE UNIQUE INDEX url_index ON connections(url)"); } catch (SQLException e) {}
		// Now add the "interested" field - to keep track of previous connections
		try { execute("ALTER TABLE connections ADD interested SMALLINT"); } catch (SQLException e) {}
	}
	
	public void insertNewConnection(ConnectionMeta connectionMeta) throws SQLException
	{
		insertNewConnection(connectionMeta.getName(), connectionMeta.getDescription(), connectionMeta.getUrl(), connectionMeta.getType());
	}
	
	/**
	 * On an existing URL only NAME and DESCRIPTION are updated; TYPE is left as stored.
	 */
	public void insertNewConnection(String name, String description, String url, String type) throws SQLException
	{
		String sql = "INSERT INTO CONNECTIONS (NAME, DESCRIPTION, URL, TYPE) VALUES "+
					 "('"+escapeQuotes(name)+"', '"+escapeQuotes(description)+"', '"+escapeQuotes(url)+"', '"+escapeQuotes(type)+"')";
		// If this fails, then maybe the connection has already been logged, so instead update it
		try
		{
			execute(sql);
			System.out.println("* Inserted new connection: "+ name);
		}
		catch (SQLException e)
		{
			sql = "UPDATE CONNECTIONS SET NAME = '"+escapeQuotes(name)+"', DESCRIPTION = '"+escapeQuotes(description)+"' WHERE URL = '"+escapeQuotes(url)+"'";
			try
			{
				execute(sql);
			}
			catch (SQLException e2)
			{
				System.out.println("* Can't insert or update this connection");
				throw e2;
			}
		}
	}
	
	// Record the connection and its user details, marking it as one we're interested in
	public void insertNewConnection(DbConnection databaseConnection) throws SQLException
	{
		String sql = "INSERT INTO CONNECTIONS (URL, NAME, DESCRIPTION, TYPE, USERNAME, PASSWORD, INTERESTED) VALUES "+
					 "('"+escapeQuotes(databaseConnection.getUrlAsString())+"', '"+escapeQuotes(databaseConnection.getName())+"', '"+escapeQuotes(databaseConnection.getDescription())+
					 "', '"+escapeQuotes(databaseConnection.getType())+"', '"+escapeQuotes(databaseConnection.getUsername())+"', '"+escapeQuotes(databaseConnection.getPassword())+"', 1)";
		// If this fails, then maybe the connection has already been logged, so instead update it
		try
		{
			execute(sql);
			System.out.println("* Inserted new connection: "+ databaseConnection.getUrlAsString());
		}
		catch (SQLException e)
		{
			// An existing row keeps its name, description and type; only the user details change,
			// and it is marked interested again.
			sql = "UPDATE CONNECTIONS SET USERNAME = '"+escapeQuotes(databaseConnection.getUsername())+"', PASSWORD = '"+escapeQuotes(databaseConnection.getPassword())+
					"', INTERESTED = 1 WHERE URL = '"+escapeQuotes(databaseConnection.getUrlAsString())+"'";
			try
			{
				execute(sql);
			}
			catch (SQLException e2)
			{
				System.out.println("* ERROR: can't insert or update this connection");
				throw e2;
			}
		}
	}
	
	/**
	 * Returns null on error, and an empty vector when no connections are stored.
	 */
	public Vector<ConnectionMeta> getAvailableConnections()
	{
		Vector<ConnectionMeta> connectionMetas = new Vector<ConnectionMeta>();
		String sql = "SELECT NAME, DESCRIPTION, URL, TYPE FROM CONNECTIONS ORDER BY NAME";
		ResultSet rs = null;
		try
		{
			rs = runQuery(sql);
			while (rs.next())
			{
				connectionMetas.add(new ConnectionMeta(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4)));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("* ERROR: trouble getting available connections from Derby");
			return null;
		}
		return connectionMetas;
	}
	
	public Vector<String> getListOfStoredTables()
	{
		Vector<String> tables = new Vector<String>();
		// TABLETYPE 'T' keeps user tables only, leaving out system tables and views.
		String sql = "SELECT TABLENAME FROM SYS.SYSTABLES WHERE TABLETYPE='T'";
		ResultSet rs = null;
		try
		{
			rs = runQuery(sql);
			while (rs.next())
			{
				tables.add(rs.getString(1));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("* ERROR: trouble getting list of stored tables from Derby");
			return null;
		}
		return tables;
	}
	
	private void createHistoryTable()
	{
		// Create a table in our DB to keep track of history queries
		String sql = "CREATE TABLE HISTORY "+
					 "(QUERYDATE TIMESTAMP, QUERY VARCHAR(4000), NUMROWS INT, QUERYTIME VARCHAR(30), PRIMARY KEY (QUERYDATE))";
		// Don't worry if this fails. It just means that the table was already created
		try { execute(sql); } catch (SQLException e) {}

		// Upgrades to the history table
		try { execute("ALTER TABLE history ADD catalog VARCHAR(100)"); } catch (SQLException e) {}
		try { execute("ALTER TABLE history ADD queue VARCHAR(20)"); } catch (SQLException e) {}
		try { execute("ALTER TABLE history ADD conn VARCHAR(30)"); } catch (SQLException e) {}

		// These run in order, so an old table and a new one end with the same columns: CONN and
		// DATABASE added, CATALOG and QUEUE gone.
		try { execute("ALTER TABLE history DROP catalog"); } catch (SQLException e) {}
		try { execute("ALTER TABLE history ADD database VARCHAR(100)"); } catch (SQLException e) {}
		try { execute("ALTER TABLE history DROP queue"); } catch (SQLException e) {}
	}
	
	/**
	 * Unlike the table setup, an insert failure is passed to the caller.
	 */
	public void insertNewHistoryRecord(String connection, String database, String query, int nRows, String queryTime) throws SQLException
	{
		// Single quotes need to be replaced with two single quotes so that they're treated correctly 
		// by the SQL query
		query = query.replace("'", "''");
		
		String sql = "INSERT INTO HISTORY (QUERYDATE, CONN, DATABASE, QUERY, NUMROWS, QUERYTIME) VALUES "+
					 "(CURRENT_TIMESTAMP, '"+escapeQuotes(connection)+"', '"+escapeQuotes(database)+"', '"+query+"',"+nRows+", '"+escapeQuotes(queryTime)+"')";
		execute(sql);
	}

	public void shutdownNetworkServer()
	{
		try
		{
			derbyServer.shutdown();
		}
		catch (Exception e)
		{
			System.out.println("Could not shut down derby server");
			// If the server wasn't running, then there may be an exception, so ignore it
		}
	}

	public boolean isServerRunning()
	{
		try
		{
			derbyServer.ping();
		}
		catch (Exception e)
		{
			// Ping fails if the server isn't running
			return false;
		}
		return true;
	}

	@Override
	protected Schema loadSchema(String database) throws Exception
	{
		return new DerbySchema(this, database);
	}
	
	public boolean alreadyInterested(String type, String url)
	{
		String sql = "SELECT COUNT(*) FROM CONNECTIONS WHERE TYPE = '"+ escapeQuotes(type) +"' AND URL = '"+ escapeQuotes(url) +"' AND INTERESTED = 1";
		int count = 0;
		try
		{
			count = runCountQuery(sql);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		if (count > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * The row is kept, so it still appears in getAvailableConnections.
	 */
	public void loseInterest(String url)
	{
		String sql = "UPDATE CONNECTIONS SET INTERESTED = 0 WHERE URL = '"+ escapeQuotes(url) +"'";
		try
		{
			execute(sql);
		}
		catch (SQLException e)
		{
			System.out.println("* ERROR problem losing interest in "+ url);
		}
	}
	
	/**
	 * Re-adds every connection marked interested. An exception stops the loop, so later rows are
	 * not reconnected.
	 */
	public void reconnectToInterested(ConnectionManager connectionManager)
	{

		String sql = "SELECT NAME, DESCRIPTION, URL, TYPE FROM CONNECTIONS WHERE INTERESTED = 1";
		ResultSet rs = null;
		
		try
		{
			rs = runQuery(sql);
		}
		catch (Exception e)
		{
			System.out.println("* ERROR: problem querying for previous connection: "+ sql);
			e.printStackTrace();
			return;
		}
		
		String name = null;
		try
		{
			while (rs.next())
			{
				// Kept outside the loop so the error message names the connection that failed.
				name = rs.getString(1);
				connectionManager.addConnection(name, rs.getString(2), rs.getString(3), rs.getString(4), false);
			}
		}
		catch (Exception e)
		{
			System.out.println("* ERROR: problem connecting to: "+ name);
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean isRemovable()
	{
		return false;
	}

	@Override
	public boolean isDisconnectable()
	{
		return false;
	}
}
