/*
 * Callbacks through which the manager and each connection report added, removed or changed
 * connections, and ask for plug-in queries or for a removal.
 */
package vodb.db;

public interface ConnectionListener {
	public void connectionStateChanged();
	public void connectionAdded();
	public void connectionRemoved();
	public void runPlugInQuery(DbConnection conn, String title, String query, String database);
	public void removeConnection(DbConnection connection);
}
