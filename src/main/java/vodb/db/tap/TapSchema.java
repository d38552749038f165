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

/**
 * Reads the table set from the service's "/tables" endpoint, giving one Table per TableMeta with
 * its columns in their listed order.
 */
public class TapSchema extends Schema
{
    protected TapSchema(URL theUrl, String name) throws UnauthorizedException,Exception
    {
        super(name);
        TableMeta t[] = null;

        try {
            URL turl = new URL(theUrl + "/tables");
            t = TableSetSaxHandler.readTables(turl, ContentCoding.NONE);
            
        } catch (UnknownHostException e) {
        	
            // Rethrown unchanged, so a host lookup failure is never reported as unauthorised.
            throw e;
        } catch (Exception e) {
            // A 401 is detected only by searching the exception text for "401 Unauthorized".
            if (e.toString().indexOf("401 Unauthorized")!=-1)
                throw new UnauthorizedException();
            else
                throw e;
        }

        Vector<Column> columns = null;
        ColumnMeta cm[] = null;
        
        for (int i=0; i<t.length; i++)
        {
            columns = new Vector<Column>();
            cm = t[i].getColumns();
            for (int j=0; j<cm.length; j++)
            {
            	columns.add(new Column(cm[j].getName(), cm[j].getDataType(), false, cm[j].isPrimary(), cm[j].getDescription(), cm[j].getUnit()));
            }
            
            tables.add(new Table(t[i].getName(), t[i].getDescription(), columns));
        }
    }
}
