/*
 * Builds the schema's table list from Derby's system catalogue, joining each user table ('T') to
 * its columns and sorting by table name then column position. Consecutive rows with the same table
 * name are gathered into one Table, and each column keeps only its name and type.
 */
package vodb.db.derby;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import vodb.db.Column;
import vodb.db.Schema;
import vodb.db.Table;

public class DerbySchema extends Schema
{
	public DerbySchema(DerbyConnection derbyConnection, String database) throws SQLException
	{
		super(database);
		Statement stmt = derbyConnection.getStatement();
		ResultSet rs = stmt.executeQuery("SELECT TABLENAME, COLUMNNAME, COLUMNDATATYPE FROM SYS.SYSTABLES JOIN SYS.SYSCOLUMNS ON REFERENCEID=TABLEID WHERE TABLETYPE='T' ORDER BY TABLENAME, COLUMNNUMBER");
		String prevTableName = "NULL";
		Vector<Column> columns = null;
		boolean firstTimeIn = true;
		while (rs.next())
		{
			String tableName = rs.getString(1);
			if (!tableName.equals(prevTableName))
			{
				// The first row has no earlier group to close; for rows A.x, A.y, B.z, table A is
				// added when B.z arrives, and B is added after the loop.
				if (!firstTimeIn)
				{
					tables.add(new Table(prevTableName, columns));
				}
				columns = new Vector<Column>();
			}
			String columnName = rs.getString(2);
			String columnType = rs.getString(3);
			columns.add(new Column(columnName, columnType, false, false, "", ""));
			System.out.println(tableName +" "+ columnName +" : "+ columnType);
			prevTableName = tableName;
			firstTimeIn = false;
		}
		// Add the last table read
		if (!firstTimeIn)
		{
			tables.add(new Table(prevTableName, columns));
		}
		rs.close();
		stmt.close();
	}
}
