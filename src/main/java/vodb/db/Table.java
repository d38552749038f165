package vodb.db;

import java.util.Vector;

/**
 * One table of a schema, holding its columns in their listed order.
 */
public class Table {
	private String name;
	private String description;
	private Vector<Column> columns;
	
	public Table(String name, Vector<Column> columns) {
		this(name, "", columns);
	}
	
	public Table(String name, String description, Vector<Column> columns) {
		this.name = name;
		this.description = description;
		this.columns = columns;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public Vector<Column> getColumns() {
		return columns;
	}
	
	/**
	 * Marks the column of this name as part of the primary key. An unknown name changes nothing.
	 */
	public void setPrimaryKey(String columnName) {
		for (int i=0; i<columns.size(); i++) {
			if (columns.get(i).getName().equals(columnName)) {
				columns.get(i).setPrimaryKey(true);
			}
		}
	}
}
