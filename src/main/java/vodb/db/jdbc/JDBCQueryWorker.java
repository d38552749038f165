/*
 * Runs one SQL text against a JDBCConnection in the background. Text that starts with SELECT or
 * WITH takes the query path: the ResultSet is written into a temporary VOTable 1.1 file, that
 * file's URL is stored in dataFileUrl, and the table model is then built. Any other text is simply
 * executed. Progress and failures are reported through setStatus and setError, and a failed query
 * returns before any table is loaded.
 */
package vodb.db.jdbc;

import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import vodb.gui.query.QueryWorker;
import vodb.io.FileUtils;

public class JDBCQueryWorker extends QueryWorker {

	private JDBCConnection jdbcConnection;
	
	public JDBCQueryWorker(JDBCConnection jdbcConnection, String sql, String database, String name, JLabel statusLabel) {
		super(sql, database, name, statusLabel);
		
		this.jdbcConnection = jdbcConnection;
	}
	
	@Override
	protected String doInBackground() {

		// if it is a SELECT statement
		if(Pattern.compile("^(\\s|\\(|--[^\\n]*|/\\*.*?\\*/)*(select|with)\\b", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(sql).find()) {
			// Taken when the text starts with "select" (or "with"), in any case, after any
			// whitespace, opening brackets or comments.
			runQuery();
		}
		
		// if it is any other kind of SQL
		else {
			executeSQL();
		}
		
	    // Results are passed on through dataFileUrl or setError, not through this string.
	    return "";
	}

	private void executeSQL() {
	
		setStatus("Executing query");
		
		try {
			jdbcConnection.execute(sql);
		} catch (SQLException e) {
			setError("Unable to execute sql:\n\n" + e.getMessage());
		}				
	}
	
	
	private void runQuery() {
		
		// Groups thousands with commas for the progress text, so 25000 shows as 25,000.
		DecimalFormat myFormatter = new DecimalFormat("###,###,###");

		String voTablePath = FileUtils.getTemporaryXMLFilePath(FileUtils.FORMAT_VOTABLE);
		
		ResultSet rs=null;

		//====================================
		// RUN QUERY AND CONVERT TO VOTABLE
		//====================================
		try {
			setStatus("Running query");
			Statement stmt = jdbcConnection.getStatement();
			rs = stmt.executeQuery(sql);
			
			setStatus("Downloading results and converting to VOTable");

			// METADATA
			ResultSetMetaData rsmd = rs.getMetaData();
			int numberOfColumns = rsmd.getColumnCount();

			// DEFS/TYPES/ETC.
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = null;
			
			FileWriter fileWriter = new FileWriter(voTablePath);
			writer = factory.createXMLStreamWriter(fileWriter);
			writer.writeStartDocument("1.0");
			writer.writeStartElement("VOTABLE");
			writer.writeAttribute("version", "1.1");
			writer.writeAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
			writer.writeAttribute("xsi:schemaLocation", "http://www.ivoa.net/xml/VOTable/v1.1 http://www.ivoa.net/xml/VOTable/v1.1");
			writer.writeAttribute("xmlns", "http://www.ivoa.net/xml/VOTable/v1.1");

			writer.writeStartElement("RESOURCE");
			writer.writeStartElement("TABLE");
			// The query's name labels the table and is repeated as its description.
			writer.writeAttribute("name", name);

			
			
			writer.writeStartElement("DESCRIPTION");
			writer.writeCharacters(name);
			writer.writeEndElement();
			
			writer.writeStartElement("PARAM");
			writer.writeAttribute("arraysize", "1");
			writer.writeAttribute("datatype", "char");
			writer.writeAttribute("ucd", "meta.bib.author");	
			writer.writeAttribute("name", "Author");
			writer.writeAttribute("value", "P");
			writer.writeEndElement(); // param end
			


			// JDBC columns are numbered from 1, so the loop runs from 1 to numberOfColumns. It
			// writes one FIELD per column, in the same order as the TD cells below.
			for(int i=1; i< numberOfColumns+1; i++) {	
				writer.writeStartElement("FIELD");

				writer.writeAttribute("name", rsmd.getColumnName(i));

				int type = rsmd.getColumnType(i);

				System.out.println(rsmd.getColumnName(i) + "  " + rsmd.getColumnTypeName(i)
						+ " (" + type + ")");


				// TYPES
				// JDBC -> VOTable
				// Textual = char  Binary = unsignedByte, two char
				String voTableType = "unknown";

				// Dates, times and timestamps become char text, and DECIMAL and NUMERIC become
				// double. Any type not listed keeps the datatype 'unknown' and is only logged.
				switch(type) {
				case Types.CHAR:
				case Types.NCHAR:
					voTableType = "char";
					break;
				case Types.TINYINT:
					voTableType = "int";
					break;
				case Types.BIGINT:
					voTableType = "long";
					break;
				case Types.LONGVARCHAR:
					voTableType = "char";
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
					voTableType = "double";
					break;
				case Types.INTEGER:
					voTableType = "int";
					break;
				case Types.SMALLINT:
					voTableType = "int";
					break;
				case Types.FLOAT:
					voTableType = "float";
					break;
				case Types.REAL:
					voTableType = "float";
					break;
				case Types.DOUBLE:
					voTableType = "double";
					break;
				case Types.VARCHAR:
					voTableType = "char";
					break;
				case Types.DATE:
					voTableType = "char";
					break;
				case Types.TIME:
					voTableType = "char";
					break;
				case Types.TIMESTAMP:
					voTableType = "char";
					break;
				case Types.BIT:
				case Types.BOOLEAN:
					voTableType = "boolean";
					break;
				case 100: // vendor-specific type code
					voTableType = "float";
					break;
				default:
					System.out.println("* Unknown TYPE sql = " + rsmd.getColumnTypeName(i) + " (" + type + ") votable = " + voTableType);
				}

				writer.writeAttribute("datatype", voTableType);
				// Text columns vary in length, so arraysize '*' marks them as strings of any
				// length rather than a single character.
				if(voTableType.equals("char")) {
					writer.writeAttribute("arraysize", "*");
				}

				writer.writeEndElement(); // field
			}


			// DATA
			writer.writeStartElement("DATA");
			writer.writeStartElement("TABLEDATA");
			int numOfRows=0;
			// Cancelling stops the reading of rows but still falls through to close the document,
			// so the rows already written form a complete file.
			while (rs.next() && !isCancelled()) {
				writer.writeStartElement("TR");
				for(int i=1; i< numberOfColumns+1; i++) {	
					writer.writeStartElement("TD");
					// Every value is written in its string form, whatever the column type.
					String value = rs.getString(i);
					// SQL NULL is written as an empty cell
					if(value != null) {
						writer.writeCharacters(value);
					}

					writer.writeEndElement(); // td end
				}

				writer.writeEndElement(); // tr end

				numOfRows++;
				// The status is updated every 1000 rows rather than on each row.
				if((numOfRows % 1000) ==0) {
					setStatus(myFormatter.format(numOfRows) + " rows downloaded", false);
				}

			}


			writer.writeEndElement(); // tabledata
			writer.writeEndElement(); // data
			writer.writeEndDocument(); // closes the remaining elements

			// make sure the document is completed
			writer.flush();
			// Closing an XMLStreamWriter does not close the writer underneath it, so the
			// FileWriter is closed separately.
			writer.close();
			fileWriter.close();
			
			// tidy up
			rs.close();
			stmt.close();
			
			File file = new File(voTablePath);
			dataFileUrl = file.toURI().toURL();

		} catch (Exception e) {
			// Any failure, from SQL to XML writing, ends here with an error, and the table is not
			// loaded.
			setError("Query to " + jdbcConnection.getName() + " failed:\n\n" + e.getMessage());
			return;
		}

		setStatus("Loading results into table");

		generateStarTableModel();	
	}	

}
