/*
 * Writes a StarTable into the local Derby database under the given table name as a background
 * query task.
 */
package vodb.db.derby;

import javax.swing.JLabel;

import uk.ac.starlink.table.StarTable;

import vodb.gui.query.QueryWorker;

public class DerbyWriterWorker extends QueryWorker
{
	private DerbyConnection derby;
	private StarTable starTable;
	private String tableName;
	
	public DerbyWriterWorker(DerbyConnection derby, String sql, String database, StarTable starTable, String tableName, JLabel statusLabel)
	{
		super(sql, database, statusLabel);
		this.derby = derby;
		this.starTable = starTable;
		this.tableName = tableName;
	}
	
	@Override
	protected String doInBackground()
	{
		setStatus("Writing data to local Derby database");
		try
		{
			derby.writeStarTable(starTable, tableName);
		}
		catch (Exception e)
		{
			// A failure is reported through the worker's error text rather than thrown, so the
			// empty result is still returned.
			setError("Unable to write table to Derby:\n\n"+ e.getMessage());
			e.printStackTrace();
		}
		return "";
	}
}
