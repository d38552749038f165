/*
 * Turns tabular data into VOTable 1.1 XML files and loads such files back as STIL tables. The
 * three save methods share one pattern: open a file, stream the same VOTABLE, RESOURCE, TABLE,
 * DESCRIPTION and PARAM preamble through a StAX writer, add FIELD elements and TABLEDATA rows,
 * close everything, and return the file's URL. The SOAP-results path goes through
 * saveSOAPResultsAsVOTable, then getStarTableModelFromFile, then deletes the file, so the caller
 * only ever sees a StarTableModel.
 */
package vodb.io;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StarTableFactory;
import uk.ac.starlink.table.TableFormatException;
import uk.ac.starlink.table.gui.StarTableModel;
import uk.ac.starlink.util.DataSource;

import vodb.plot.Histogram;

public class SOAPResultsConverter {

	/**
	 * Builds a VOTable from comma-separated text whose first row is the header. It returns a file
	 * URL that the caller owns; getStarTableModelFromSOAPResults deletes it after use.
	 */
	public static URL saveSOAPResultsAsVOTable(String results, String name) throws IOException, XMLStreamException {
		// takes a raw result string consisting of rows that are delimited by \n and cells that are delimited by a comma, i.e.:
		// id,ra,dec
		// 1,1.334,2.453
		// 2,1.546,2.446

		if( results.startsWith("soap") ) {
			// Results that begin with "soap" are rejected before any file is created.
			throw new IOException();
		}

		// Neither split allows for quoting, so a comma inside a value moves every later cell of
		// that row into the next column.
		String[] rows = results.split("\n");
		String[] columns = rows[0].split(",");
		Vector<String> columnNames = new Vector<String>(columns.length);
		Vector<String> types = new Vector<String>(columns.length);
		
		// The pattern is anchored at the start and needs a bracketed name followed by a colon. For
		// example, "[obj id]:Int64" gives the name "obj id" and the type text "Int64", which maps
		// to long below.
		Pattern pattern = Pattern.compile("^\\[([a-z_A-Z0-9\\s]+)\\]:(.*)");
		for( int i=0; i < columns.length; i++ ) {
			Matcher matcher = pattern.matcher(columns[i]);
			if( matcher.find() ) {
				columnNames.add(matcher.group(1));

				// Integer names up to 32 bits become int, Int64 and bigint become long, and text, date and
				// object names become char. Any prefix "char" (for example "char(10)") also
				// becomes char. An unlisted name is passed through unchanged as the VOTable
				// datatype.
				if( matcher.group(2).equals("Single") ) {
					types.add("float");
				} else if( matcher.group(2).equals("Double") ) {
					types.add("double");
				} else if( matcher.group(2).equals("Byte") ) {
					types.add("int");
				} else if( matcher.group(2).equals("Int16") ) {
					types.add("int");
				} else if( matcher.group(2).equals("Int32") ) {
					types.add("int");
				} else if( matcher.group(2).equals("Int64") ) {
					types.add("long");
				} else if( matcher.group(2).equals("Char") ) {
					types.add("char");
				} else if( matcher.group(2).equals("String") ) {
					types.add("char");
				} else if( matcher.group(2).equals("Object") ) {
					types.add("char");
				} else if( matcher.group(2).equals("DateTime") ) {
					types.add("char");
				} else if( matcher.group(2).equals("varchar") ) {
					types.add("char");
				} else if( matcher.group(2).equals("blob") ) {
					types.add("char");
				} else if( matcher.group(2).startsWith("char") ) {
					types.add("char");
				} else if( matcher.group(2).startsWith("bigint") ) {
					types.add("long");
				} else {
					types.add(matcher.group(2));
				}
			} else {
				// A header cell without the "[name]:Type" form is used whole as the column name,
				// and its cells are kept as text.
				columnNames.add(columns[i]);
				types.add("char");
			}
		}
		

		
		// The rows are streamed straight into this file, so no full XML document is built in
		// memory.
		String voTablePath = FileUtils.getTemporaryXMLFilePath(FileUtils.FORMAT_VOTABLE);
		
		XMLOutputFactory factory=XMLOutputFactory.newInstance();
		XMLStreamWriter writer = null;
		FileWriter fileWriter = new FileWriter(voTablePath);
		writer=factory.createXMLStreamWriter(fileWriter);
		writer.writeStartDocument("1.0");
		writer.writeStartElement("VOTABLE");
		writer.writeAttribute("version", "1.1");
		writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.writeAttribute("xsi:schemaLocation", "http://www.ivoa.net/xml/VOTable/v1.1 http://www.ivoa.net/xml/VOTable/v1.1");
		writer.writeAttribute("xmlns", "http://www.ivoa.net/xml/VOTable/v1.1");
		writer.writeStartElement("RESOURCE");
		writer.writeStartElement("TABLE");
		writer.writeAttribute("name", name);
		// nrows excludes the header row, so input of three lines gives nrows="2".
		writer.writeAttribute("nrows", ""+(rows.length-1));
		writer.writeStartElement("DESCRIPTION");
			writer.writeCharacters("demo.....");
		writer.writeEndElement();
		writer.writeStartElement("PARAM");
		writer.writeAttribute("arraysize", "1");
		writer.writeAttribute("datatype", "char");
		writer.writeAttribute("ucd", "meta.bib.author");
		writer.writeAttribute("name", "Author");
		writer.writeAttribute("value", "P");
		writer.writeEndElement();
		// FIELD order follows the header order, and cell c of each data row is read with the type
		// at index c.
		for( int i=0; i < columnNames.size(); i++ ) {
			writer.writeStartElement("FIELD");
			writer.writeAttribute("name", columnNames.elementAt(i));
			writer.writeAttribute("datatype", types.elementAt(i) );
			// In VOTable, arraysize "*" marks a variable-length char array, so text cells of any
			// length fit.
			if( types.elementAt(i).equals("char") ) {
				writer.writeAttribute("arraysize", "*");
			}
			writer.writeEndElement();
		}
		writer.writeStartElement("DATA");
			writer.writeStartElement("TABLEDATA");
				// The loop starts at 1 to skip the header row.
				for( int r=1; r < rows.length; r++ ) {
					columns = rows[r].split(",");
					// A row element is opened only when the first cell arrives. A row split always
					// yields at least one cell, so each data row still gets a TR.
					boolean haveRowData = false;
					for( int c=0; c < columns.length; c++ ) {
						if( !haveRowData ) {
							writer.writeStartElement("TR");
							haveRowData = true;
						}
						
						String value = columns[c];
						
						// In text columns, double and single quotes are removed, so 'M31' is
						// written as M31. Numeric cells are written as they are.
						if( types.elementAt(c).equals("char")) {
							value = value.replaceAll("\"","");
							value = value.replaceAll("'","");
						}
						
							writer.writeStartElement("TD");
								writer.writeCharacters(value);
							writer.writeEndElement();
					}
					writer.writeEndElement();
				}
			writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
		// Closing the StAX writer does not close the underlying output, so the FileWriter is
		// closed separately afterwards to release the file.
		writer.flush();
		writer.close();
		fileWriter.close();
		
		
		File file = new File(voTablePath);
		URL voTableUrl = file.toURI().toURL();
		
		return voTableUrl;
	}
	
	/**
	 * Writes one row per coords entry, taking index 0 as RA and index 1 as Dec. Any further
	 * entries in a row are ignored.
	 */
	public static URL saveCoordsAsVOTable(double[][] coords, String name ) throws XMLStreamException, IOException {
		
		// The file name is the current time in milliseconds with ".xml", placed in the working
		// directory rather than at the temporary path used for SOAP results.
		String voTablePath = FileUtils.getWorkingDirPath()+File.separator+System.currentTimeMillis()+".xml";
		
		XMLOutputFactory factory=XMLOutputFactory.newInstance();
		XMLStreamWriter writer = null;
		FileWriter fileWriter = new FileWriter(voTablePath);
		writer=factory.createXMLStreamWriter(fileWriter);
		writer.writeStartDocument("1.0");
		writer.writeStartElement("VOTABLE");
		writer.writeAttribute("version", "1.1");
		writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.writeAttribute("xsi:schemaLocation", "http://www.ivoa.net/xml/VOTable/v1.1 http://www.ivoa.net/xml/VOTable/v1.1");
		writer.writeAttribute("xmlns", "http://www.ivoa.net/xml/VOTable/v1.1");
		writer.writeStartElement("RESOURCE");
		writer.writeStartElement("TABLE");
		writer.writeAttribute("name", name);
		writer.writeAttribute("nrows", ""+coords.length);
		writer.writeStartElement("DESCRIPTION");
			writer.writeCharacters("demo.....");
		writer.writeEndElement();
		writer.writeStartElement("PARAM");
		writer.writeAttribute("arraysize", "1");
		writer.writeAttribute("datatype", "char");
		writer.writeAttribute("ucd", "meta.bib.author");
		writer.writeAttribute("name", "Author");
		writer.writeAttribute("value", "P");
		writer.writeEndElement();
		// ra and dec
		writer.writeStartElement("FIELD");
		writer.writeAttribute("name", "RA");
		writer.writeAttribute("datatype", "double" );
		writer.writeEndElement();
		writer.writeStartElement("FIELD");
		writer.writeAttribute("name", "Dec");
		writer.writeAttribute("datatype", "double" );
		writer.writeEndElement();
		writer.writeStartElement("DATA");
			writer.writeStartElement("TABLEDATA");
				for( int i=0; i < coords.length; i++ ) {
					writer.writeStartElement("TR");
					writer.writeStartElement("TD");
						// Concatenating with "" gives Double.toString output, for example 1.5
						// becomes "1.5" and 1.0E-5 keeps its exponent form.
						writer.writeCharacters(""+coords[i][0]);
					writer.writeEndElement();
					writer.writeStartElement("TD");
						writer.writeCharacters(""+coords[i][1]);
					writer.writeEndElement();
					
					writer.writeEndElement();
				}
			writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
		writer.close();
		fileWriter.close();
		
		
		File file = new File(voTablePath);
		URL voTableUrl = file.toURI().toURL();
		
		return voTableUrl;
	}
	
	/**
	 * Writes a histogram as a two-column table, with bin labels as text and bin values as long.
	 * Its name and column names come from the histogram's title and axis labels, and it has one
	 * row for each index from 0 to size() - 1.
	 */
	public static URL saveHistogramAsVOTable(Histogram histogram) throws XMLStreamException, IOException {
		
		String voTablePath = FileUtils.getWorkingDirPath()+File.separator+System.currentTimeMillis()+".xml";
		
		XMLOutputFactory factory=XMLOutputFactory.newInstance();
		XMLStreamWriter writer = null;
		FileWriter fileWriter = new FileWriter(voTablePath);
		writer=factory.createXMLStreamWriter(fileWriter);
		writer.writeStartDocument("1.0");
		writer.writeStartElement("VOTABLE");
		writer.writeAttribute("version", "1.1");
		writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.writeAttribute("xsi:schemaLocation", "http://www.ivoa.net/xml/VOTable/v1.1 http://www.ivoa.net/xml/VOTable/v1.1");
		writer.writeAttribute("xmlns", "http://www.ivoa.net/xml/VOTable/v1.1");
		writer.writeStartElement("RESOURCE");
		writer.writeStartElement("TABLE");
		// nrows and the row loop both use histogram.size(), so the declared count matches the rows
		// written.
		writer.writeAttribute("name", histogram.getTitle() );
		writer.writeAttribute("nrows", ""+histogram.size());
		writer.writeStartElement("DESCRIPTION");
			writer.writeCharacters("A histogram");
		writer.writeEndElement();
		writer.writeStartElement("PARAM");
		writer.writeAttribute("arraysize", "1");
		writer.writeAttribute("datatype", "char");
		writer.writeAttribute("ucd", "meta.bib.author");
		writer.writeAttribute("name", "Author");
		writer.writeAttribute("value", "P");
		writer.writeEndElement();
		// bin label and bin value
		writer.writeStartElement("FIELD");
		writer.writeAttribute("name", histogram.getxAxisLabel() );
		writer.writeAttribute("datatype", "char" );
		writer.writeAttribute("arraysize", "*");
		writer.writeEndElement();
		writer.writeStartElement("FIELD");
		writer.writeAttribute("name", histogram.getyAxisLabel() );
		writer.writeAttribute("datatype", "long" );
		writer.writeEndElement();
		writer.writeStartElement("DATA");
			writer.writeStartElement("TABLEDATA");
				for( int i=0; i < histogram.size(); i++ ) {
					writer.writeStartElement("TR");
					writer.writeStartElement("TD");
						// The label is converted with string concatenation, so any label type is
						// written as its string form.
						writer.writeCharacters( ""+histogram.getLabel(i) );
					writer.writeEndElement();
					writer.writeStartElement("TD");
						writer.writeCharacters( ""+histogram.getValue(i) );
					writer.writeEndElement();
					
					writer.writeEndElement();
				}
			writer.writeEndElement();
		writer.writeEndElement();
		writer.writeEndDocument();
		writer.flush();
		writer.close();
		fileWriter.close();
		
		
		File file = new File(voTablePath);
		URL voTableUrl = file.toURI().toURL();
		
		return voTableUrl;
	}

	
	/**
	 * Lets STIL detect the file's format from the data source. The true argument asks the factory
	 * for random-access tables.
	 */
	public static StarTable getStarTableFromFile( URL url ) throws TableFormatException, IOException  {
		StarTableFactory starTableFactory = new StarTableFactory(true);
		DataSource datsrc = DataSource.makeDataSource(url);
		StarTable starTable = starTableFactory.makeStarTable(datsrc);
		return starTable;
	}

	/**
	 * Uses "noname" as the table name.
	 */
	public static StarTableModel getStarTableModelFromSOAPResults(String results) throws TableFormatException, IOException, XMLStreamException {
		return getStarTableModelFromSOAPResults(results,"noname");
	}
	/**
	 * The temporary VOTable is deleted right after the model is built, so the file exists only for
	 * the duration of this call.
	 */
	public static StarTableModel getStarTableModelFromSOAPResults(String results,String name) throws TableFormatException, IOException, XMLStreamException {

		// If writing fails here, the exception propagates and the delete below is never reached.
		URL url = SOAPResultsConverter.saveSOAPResultsAsVOTable(results,name);
		StarTableModel starTableModel = SOAPResultsConverter.getStarTableModelFromFile(url);
		
		FileUtils.deleteThisFile(url);
		
		return starTableModel;
	}
	
	/**
	 * Wraps the loaded table in a Swing table model for display.
	 */
	public static StarTableModel getStarTableModelFromFile( URL url ) throws TableFormatException, IOException {
		StarTable starTable = SOAPResultsConverter.getStarTableFromFile(url);
		return new StarTableModel(starTable);
	}
}
