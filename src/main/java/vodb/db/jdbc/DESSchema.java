/*
 * Builds a Schema by reading Oracle's data dictionary through the given connection. The first
 * query lists every column of the tables owned by DES_ADMIN or PIPELINE, sorted by table name, and
 * consecutive rows that share a table name are gathered into one Table. The second query then
 * marks the primary key columns of DES_ADMIN tables on the Tables already built, so it must run
 * after the first.
 */
package vodb.db.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;

import uk.ac.starlink.table.TableFormatException;

import vodb.db.Column;
import vodb.db.Schema;
import vodb.db.Table;

public class DESSchema extends Schema {

	public DESSchema(JDBCConnection desConnection, String database) throws TableFormatException, IOException, XMLStreamException, SQLException {
		super(database);
	
		ResultSet rs=null;
		Statement stmt;
	
		// column defs and data types
		stmt = desConnection.getStatement();
		// Sorting by table name keeps each table's rows together, so the loop below can group
		// columns by watching for a change of name.
		rs = stmt.executeQuery("SELECT table_name, column_name, data_type FROM all_tab_cols WHERE OWNER = 'DES_ADMIN' OR OWNER = 'PIPELINE' ORDER BY TABLE_NAME");
		String prevTableName="NULL";
		Vector<Column> columns=null;
		boolean firstTimeIn = true;
		while(rs.next()) {
			// when see new table name, add previous table to vector
			String tableName = rs.getString(1);
	
			if(!tableName.equals(prevTableName)) {
				// A change of name flushes the columns collected for the previous table; on the
				// first row there is nothing yet to flush.
				if(!firstTimeIn) {
					tables.add(new Table(prevTableName, columns));
				}
				columns = new Vector<Column>();
			}
	
			// instatiate new column object
			String columnName=rs.getString(2);
			String columnType=rs.getString(3);
			columns.add(new Column(columnName, columnType, false, false, "",""));
	
			prevTableName = tableName;
			firstTimeIn=false;
		}
		// add the last table read
		if(!firstTimeIn) {
			// The loop only flushes on a change of name, so the last table is added here; an empty
			// result adds no tables.
			tables.add(new Table(prevTableName, columns));
		}
		rs.close();
		stmt.close();
	
		// primary key constraints
		stmt = desConnection.getStatement();
		rs = stmt.executeQuery("SELECT cols.table_name, cols.column_name FROM all_constraints cons, all_cons_columns cols WHERE cons.constraint_type = 'P' AND cons.constraint_name = cols.constraint_name AND cons.owner = cols.owner AND cons.owner = 'DES_ADMIN'");
		while(rs.next()) {
			String tableName = rs.getString(1);
			String columnName = rs.getString(2);
	
			findTable(tableName).setPrimaryKey(columnName);
		}
		rs.close();
		stmt.close();
	}

}
