package vodb.gui.table;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import vodb.db.DbConnection;

/**
 * A JTable that limits the number of displayed rows and keeps a reference
 * to the database connection that generated its model.
 */
public class Table extends JTable {
	private static final long serialVersionUID = 1L;
	/**
	 * This is the upper bound on rows the view reports, whatever the model holds.
	 */
	private final static int MAX_ROWS = 500000000;
	private DbConnection connection;
	
	/**
	 * Limit the number of rows we display.  The underlying model may hold
	 * more rows but this call limits how many are actually viewed.
	 */
	@Override
	public int getRowCount() {
		int numberRowsUnderlying = super.getRowCount();
		// For example, a model of 600,000,000 rows shows 500,000,000, while 1,000 rows show 1,000.
		if (numberRowsUnderlying < MAX_ROWS) return(numberRowsUnderlying);
		else return(MAX_ROWS);
	}
	
	/**
	 * Calls the usual setModel() method in the parent class and stores
	 * the database connection.
	 * 
	 * @param model The standard TableModel associated with this JTable.
	 * @param connection This database connection that generated this model.
	 */
	public void setModel(TableModel model, DbConnection connection) {
		super.setModel(model);
		// The connection is stored after the model is installed, so listeners fired by setModel()
		// still see the previous connection.
		this.connection = connection;
	}
	
	/**
	 * @return The database connection used for this table, or null if
	 * 		   the connection has not been set.
	 */
	public DbConnection getDatabaseConnection() {
		return(connection);
	}
	
	/**
	 * Query the value of a column in a double-click event generate by a Table.
	 * 
	 * @param row The index of the row.
	 * @param columnName The name of the column.
	 * @return value of the cell in string format, or null if it is not a String.
	 */
	public String getValue(int row, String columnName) {
		// Column lookup uses the view's column model and header names. An unknown name makes
		// getColumnIndex throw IllegalArgumentException.
		int col = this.getColumnModel().getColumnIndex(columnName);
		
		String value = null;
		try {
			// A null cell also yields null, so callers cannot tell an empty cell from a non-String
			// one.
			value = (String) this.getValueAt(row, col);
		} catch (ClassCastException e) {
			return(null);
		}
		return(value);
	}
}
