/*
 * Reads table and column metadata from the TAP service's tables endpoint, the base URL plus
 * /tables. Each table becomes a Table holding Columns with name, type, primary flag, description
 * and unit. A 401 reply becomes UnauthorizedException, so the connection can ask for credentials.
 */
package vodb.db.tap;

import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import uk.ac.starlink.util.ContentCoding;
import uk.ac.starlink.vo.ColumnMeta;
import uk.ac.starlink.vo.TableMeta;
import uk.ac.starlink.vo.TableSetSaxHandler;

import vodb.db.Column;
import vodb.db.Schema;
import vodb.db.Table;

public class TapSchema extends Schema
{
    protected TapSchema(URL theUrl, String name) throws UnauthorizedException,Exception
    {
        super(name);
        TableMeta tableMetas[] = null;

        try {
            URL tablesUrl = new URL(theUrl + "/tables");
            tableMetas = TableSetSaxHandler.readTables(tablesUrl, ContentCoding.NONE);
            
        } catch (UnknownHostException e) {
        	
            // An unknown host is rethrown as it is, ahead of the general handler below.
            throw e;
        } catch (Exception e) {
            // A 401 is detected by searching the exception's text; any other failure is rethrown
            // unchanged.
            if (e.toString().indexOf("401 Unauthorized")!=-1)
                throw new UnauthorizedException();
            else
                throw e;
        }

        Vector<Column> columns = null;
        ColumnMeta columnMetas[] = null;
        
        for (int i=0; i<tableMetas.length; i++)
        {
            columns = new Vector<Column>();
            columnMetas = tableMetas[i].getColumns();
            for (int j=0; j<columnMetas.length; j++)
            {
            	columns.add(new Column(columnMetas[j].getName(), columnMetas[j].getDataType(), false, columnMetas[j].isPrimary(), columnMetas[j].getDescription(), columnMetas[j].getUnit()));
            }
            
            tables.add(new Table(tableMetas[i].getName(), tableMetas[i].getDescription(), columns));
        }
    }
}
