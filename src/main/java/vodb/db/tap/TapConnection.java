/*
 * Connects to a TAP service by loading the schema of its first database through TapSchema, which
 * reads the service's tables endpoint. If that load is refused as unauthorised, it asks the user
 * for credentials, installs them as the HTTP authenticator and tries once more. Queries are handed
 * to synchronous or asynchronous TAP workers built on the same base URL.
 */
package vodb.db.tap;

import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JLabel;

import vodb.db.ConnectionException;
import vodb.db.ConnectionListener;
import vodb.db.DbConnection;
import vodb.db.Schema;
import vodb.gui.query.QueryWorker;
import vodb.io.HTTPAuthenticator;

public class TapConnection extends DbConnection
{
    /**
     * True only after a schema load succeeds; cleared by makeDisconnection.
     */
    private boolean connected;
    private URL theUrl;
    /**
     * Set the first time the service refuses access and never reset here.
     */
    private boolean requiresAuthorisation;

    public TapConnection(JFrame mainFrame, ConnectionListener connectionListener, String tetherUrl, String theUrl, String name, String description)
    throws MalformedURLException
    {
        super(mainFrame, connectionListener, "TAP",  theUrl, name, description);
        
        // The same string is given to the superclass and parsed here, so a malformed value makes
        // the constructor throw MalformedURLException.
        this.theUrl = new URL(theUrl);
        connected = false;
        requiresAuthorisation = false;
    }
    
    @Override
	public boolean requiresAuthorisation()
    {
        return requiresAuthorisation;
    }

    @Override
	protected void makeConnection() throws ConnectionException
	{
        /* Now connect to it. */
        try {
            // Loading the first database's schema serves as the connection test.
            getSchema(databases.firstElement());
            connected = true;
        } catch (UnauthorizedException e) {
            /* Access was refused, so pop up a dialog and ask for the user's login details. */
            System.out.println("* ERROR unauthorised to connect to " + getName() + ", asking for username/password");
            requiresAuthorisation = true;
            // If no credentials are obtained, the connection fails without a second attempt.
            if (getCredentials()==false)
                throw new ConnectionException("Could not get user credentials");
            
            /* Now set the authoriser. */
            HTTPAuthenticator.installInstance(username, password);
            
            // The retry runs with the authenticator installed; a second refusal ends with a
            // ConnectionException.
            try {
                getSchema(databases.firstElement());
                connected = true;
            } catch (UnauthorizedException e1) {
                System.out.println("* ERROR still unauthorized to connect to " + getName());
                throw new ConnectionException("Unauthorised Exception");
            } catch (Exception e2){
                e2.printStackTrace();
                throw new ConnectionException(e2.getMessage());
            }
        } catch (Exception e) {
            // Any other failure of the first attempt, such as an unknown host, is wrapped with its
            // message.
            throw new ConnectionException(e.getMessage());
        }
    }
    
    @Override
    protected void makeDisconnection()
    {
        connected = false;
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }
    
    @Override
    protected Schema loadSchema(String databaseName) throws UnauthorizedException,Exception
    {
        // Each call builds a new TapSchema, fetching the table metadata from the service again.
        return new TapSchema(theUrl, databaseName);
    }
    
    @Override
    public boolean canRunSynchronousQueries()
    {
        return true;
    }
    
    @Override
    public boolean canRunAsynchronousQueries()
    {
        return true;
    }
    
    @Override
    public QueryWorker submitSynchronousQuery(String databaseName, String adql, String name, JLabel queryInfoLabel)
    {
        return new TapSynchronousQueryWorker(theUrl, name, adql, queryInfoLabel);
    }
    
    @Override
    public QueryWorker submitAsynchronousQuery(String databaseName, String adql, String name, JLabel queryInfoLabel)
    {
        return new TapAsynchronousQueryWorker(theUrl, name, adql, queryInfoLabel);
    }
}
