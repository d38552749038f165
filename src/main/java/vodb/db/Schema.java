package vodb.db;

import java.util.Vector;

/**
 * Class Schema stores schema information for a particular database on a particular
 * database host.
 * 
 */

public abstract class Schema {
	
	protected Vector<Table> tables;
	private String databaseName;
	
	/**
	 * Class constructor.
	 * 
	 * @param databaseName The database name this schema represents
	 */	
	protected Schema(String databaseName) {
		// Starts empty. Subclasses fill it with the tables of databaseName.
		this.tables = new Vector<Table>();
		this.databaseName = databaseName;
	}
	
	// Gets the name of the database this schema is associated with
	public String getDatabaseName() {
		return this.databaseName;
	}
	
	/**
	 * Returns all the tables in this schema
	 * 
	 * @return A vector of tables
	 */
	public Vector<Table> getTables() {
		return tables;
	}
	
	/**
	 * Returns the number of tables in this schema
	 * 
	 * @return Number of tables
	 */
	public int getTableCount() {
		return tables.size();
	}
	
	/**
	 * Finds and returns the table with the given name
	 * 
	 * @param name The name of the table
	 * @return A table object, or null if no table was found with the given name in the schema
	 */
	public Table findTable(String name) {
		Table table = null;
		
		// Linear search with a case-sensitive exact match. The first table with the name is
		// returned, or null if there is none.
		for(int i=0; i<tables.size(); i++) {
			if(tables.get(i).getName().equals(name)) {
				table = tables.get(i);
				break;
			}
		}
		
		return table;
	}
	
	
}
