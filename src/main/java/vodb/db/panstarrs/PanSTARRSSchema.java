/*
 * Builds a schema's table list from two quick jobs on the connection. The first reads each
 * column's table, name and type from INFORMATION_SCHEMA and groups consecutive rows into Table
 * objects. The second reads key constraints and marks primary key columns on tables made in the
 * first pass, found with findTable. Grouping relies on the first query's ORDER BY on table name,
 * so that each table's rows are contiguous.
 */
package vodb.db.panstarrs;

import java.io.IOException;
import java.util.Vector;

import javax.xml.stream.XMLStreamException;

import uk.ac.starlink.table.TableFormatException;
import uk.ac.starlink.table.gui.StarTableModel;

import vodb.db.Column;
import vodb.db.Schema;
import vodb.db.Table;
import vodb.io.SOAPResultsConverter;

public class PanSTARRSSchema extends Schema
{
    private final static String MSSQL_PRIMARY_KEY = "PRIMARY KEY";
    
    public PanSTARRSSchema(PanSTARRSConnection panSTARRSConnection, String name) 
    throws TableFormatException, IOException, XMLStreamException
    {
        super(name);

        String results = panSTARRSConnection.executeQuickJob(name, "SELECT c.TABLE_NAME, c.COLUMN_NAME, c.DATA_TYPE " + 
            "FROM INFORMATION_SCHEMA.COLUMNS c JOIN INFORMATION_SCHEMA.TABLES t " +
            "ON c.TABLE_NAME = t.TABLE_NAME " +
            "ORDER BY t.TABLE_NAME, c.ORDINAL_POSITION");
        StarTableModel tableModel = SOAPResultsConverter.getStarTableModelFromSOAPResults(results);
        // Sentinel compared against the first row's table name; whether a previous table exists to
        // flush is decided by firstTimeIn, not by this value.
        String prevTableName = "NULL";
        Vector<Column> columns = null;
        boolean firstTimeIn = true;
        for (int i=0; i<tableModel.getRowCount(); i++)
        {
            String tableName = (String)tableModel.getValueAt(i, 0);
            // A change of table name closes the previous group: rows A, A, B add table A with two
            // columns when the B row arrives, then start a new list for B.
            if (!tableName.equals(prevTableName))
            {
                if (firstTimeIn==false)
                {
                    /* Add the previous table to the schema's table collection. */
                    tables.add(new Table(prevTableName, columns));
                }

                columns = new Vector<Column>();
            }

            String columnName = (String)tableModel.getValueAt(i, 1);
            String columnType = (String)tableModel.getValueAt(i, 2);
            // Columns start as not primary, with empty description and unit; primary keys are set
            // afterwards from the constraints query.
            columns.add(new Column(columnName, columnType, false, false, "", ""));

            prevTableName = tableName;
            firstTimeIn = false; 
        }

        /* Add the last table as well. */
        if (firstTimeIn==false)
        {
            // Tables are only flushed on a name change, so without this the last table would be
            // lost; an empty result adds no table.
            tables.add(new Table(prevTableName, columns));
        }
    
        // Each row pairs one column with one constraint, so a composite key gives several rows for
        // the same table, and setPrimaryKey is called once per row.
        results = panSTARRSConnection.executeQuickJob(name, "SELECT pk.table_name, column_name, constraint_type " + 
            "FROM information_schema.table_constraints pk " +
            "INNER JOIN information_schema.key_column_usage c " +
            "ON c.table_name = pk.table_name " + 
            "AND c.constraint_name = pk.constraint_name");
        StarTableModel constraintsTableModel = SOAPResultsConverter.getStarTableModelFromSOAPResults(results);

        for (int i=0; i<constraintsTableModel.getRowCount(); i++)
        {
            String tableName = (String)constraintsTableModel.getValueAt(i, 0);
            String columnName = (String)constraintsTableModel.getValueAt(i, 1);
            String constraintType = (String)constraintsTableModel.getValueAt(i, 2);
            // Other constraint types, such as unique or foreign keys, are ignored.
            if (constraintType.equals(MSSQL_PRIMARY_KEY))
            {
                /* Hack to get rid of nulls that are in the DB and therefore particularly problematic! */
                if (tableName!=null && columnName!=null)
                {
                    findTable(tableName).setPrimaryKey(columnName);
                }
            }
        }
    }
}
