package vodb.io;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.event.ChangeListener;

import org.astrogrid.samp.Client;
import org.astrogrid.samp.Message;
import org.astrogrid.samp.Metadata;
import org.astrogrid.samp.client.ClientProfile;
import org.astrogrid.samp.client.DefaultClientProfile;
import org.astrogrid.samp.client.LogResultHandler;
import org.astrogrid.samp.client.MessageHandler;
import org.astrogrid.samp.client.ResultHandler;
import org.astrogrid.samp.client.SampException;
import org.astrogrid.samp.gui.GuiHubConnector;
import org.astrogrid.samp.gui.MessageTrackerHubConnector;
import org.astrogrid.samp.gui.SubscribedClientListModel;

import vodb.settings.Config;

/**
 * Wraps the AstroGrid implementation of SAMP.
 * Used to send and receive data and messages from the Hub with simpler calls.
 */
public class SAMPCommunicator
{
	    /**
	     * The GuiHubConnector communicates with the Hub.
	     */
	   private final GuiHubConnector guiHubConnector;
	   
	    // Message type constants. 
	    public static final String SAMP_MSG_LOAD_VOTABLE = "table.load.votable";
	    /**
	     * These are the standard SAMP mtypes for table loading and row selection. Other clients
	     * match them exactly.
	     */
	    public static final String SAMP_MSG_LOAD_FITS = "table.load.fits";
        public static final String SAMP_MSG_SELECT_ROWLIST = "table.select.rowList";
	    
	    // Parameter key names. 
	    public static final String SAMP_ARG_URL = "url";
	    public static final String SAMP_ARG_NAME = "name";
	    public static final String SAMP_ARG_TABLEID = "table-id"; 
	    public static final String SAMP_ARG_ROWLIST = "row-list"; 
	    
	    
	    public SAMPCommunicator(MessageHandler[] handlers, Config config)
	    {
	        // The profile comes from the JSAMP default, which locates the hub from the environment
	        // and system properties.
	        final ClientProfile profile = DefaultClientProfile.getProfile();
	        this.guiHubConnector = new MessageTrackerHubConnector(profile);   // Constructs message tracker and connection window
	        
	        // Declare metadata about ourselves.
	        // This is not required, but it is very useful for identification
	        // purposes when watching or interacting with the Hub.     
	        final Metadata meta = new Metadata();
	        meta.setName(config.getName());                    // Seen as client name by clients.
	        meta.setDescriptionText(config.getDescription()); // Seen as client description
	        meta.setDocumentationUrl(config.getHelpUrl());
	        // The icon must be on the classpath. If getResource finds nothing, toString() throws
	        // NullPointerException and construction fails.
	        final URL logoUrl = this.getClass().getResource(config.getTinyIconPath());
	        meta.setIconUrl(logoUrl.toString()); 
	        
	        // The following items are not specifically defined in the SAMP metadata reference,
	        // but they are conventional.
	        meta.put("home.page", config.getHelpUrl()); // Seen as link in client web page.
	        meta.put( "author.name", config.getName() ); // Seen as author in client web page.
	        meta.put("author.affiliation", config.getAffiliation());                       // Seen in client web page.
	        meta.put( "author.email", config.getContactEmail() );   // Seen in client web page.
	        
	        //GuiHubConnector can use this metadata in a simple declareMetadata command
	        guiHubConnector.declareMetadata(meta);     
	
	        // add our message types to the connector
	        for(int i=0; i<handlers.length; i++){
	        	// Handlers must be added before computeSubscriptions(), or their mtypes are not
	        	// subscribed.
	        	guiHubConnector.addMessageHandler(handlers[i]);
	        }

	        // Subscribe to the message types handled by the added handlers.
	        guiHubConnector.declareSubscriptions(guiHubConnector.computeSubscriptions() );
	        
	        // Now all has been set up, it is safe to make ourselves available 
	        // for communication with other clients.
	        guiHubConnector.setActive(true);
	         
	        // If the hub is absent or goes away, the connector retries every 5 seconds.
	        guiHubConnector.setAutoconnect(5);  // Look for hub every 5 seconds.

	        // Attempt an initial connection to the hub.
	        try
			{
				// A failed first attempt is only printed. Autoconnect keeps retrying, so
				// construction still succeeds.
				guiHubConnector.getConnection();
			}
	        catch (SampException e)
			{
				e.printStackTrace();
			}
	    }

	    
	    // Methods used for data or message extraction from messages
	    /**
	     * Return the MessageHandler ComoBox ListModel.
	     * @return a SubscribedClientListModel
	     */
	    public ListModel getComboBoxModel(String mtype){
	    	// The model follows the hub and lists only clients subscribed to mtype, changing as
	    	// clients register or leave.
	    	return new SubscribedClientListModel(guiHubConnector, mtype);
	    }
	    
	    /**
	     * Finds the name parameter for the current Message and returns it.
	     * @return
	     */
	    public String  getTableName(Message msg){
	    	// This returns null if the message has no name, and throws ClassCastException if the
	    	// value is not a String.
	    	return (String)msg.getParam(SAMP_ARG_NAME);
	    }
	    
	    /**
	     * Finds the ID parameter for the current Message and returns it.
	     * 
	     * @return
	     */
	    public String  getTableID(Message msg){
	    	return (String)msg.getParam(SAMP_ARG_TABLEID);
	    }
	    
	    /**
	     * Finds the file URL parameter for the current Message and returns it.
	     * 
	     * @return
	     * @throws MalformedURLException 
	     */
	    public URL getTableURL(Message msg) throws MalformedURLException{
	    	// A missing url parameter passes null to the URL constructor, which throws
	    	// MalformedURLException.
	    	return new URL((String)msg.getParam(SAMP_ARG_URL));
	    }
	    
	    /**
	     * Finds the rowList parameter for the current Message and returns it.
	     * 
	     * @return
	     */
	    public int[] getRowSelectionList(Message msg){
	    	@SuppressWarnings("unchecked")
			final List<String> rowList = (List<String>) msg.getRequiredParam( SAMP_ARG_ROWLIST );
            final int[] irows = new int[rowList.size()];
            for ( int i = 0; i < irows.length; i++ ) {
                // SAMP sends rows as strings. A non-numeric entry throws NumberFormatException and
                // no array is returned.
                irows[ i ] = Integer.parseInt(rowList.get( i ));
            }
            return irows;
	    }
	    
	    public JComponent getClientBox(int height) 
	    { 
	       return guiHubConnector.createClientBox(false, height); 
	    } 
	    
	        
	    /**
	     * Sends an input file from a local path as a table load message.
	     * 
	     * @param client The destination client (if null, send to all)
	     * @param filename The path to the file that is being sent.
	     * @param tableName The name that will be attributed to the table
	     * @param tableID identify the table
	     * @throws IOException if sending fails.
	     */
	    public void sendTable(Client client, String filename, String tableName, String tableID) throws IOException
	    {
	    	File file = new File(filename);
	    	// The file need not exist. This only builds a file: URL, which receivers must be able
	    	// to reach locally.
	    	URL url = file.toURI().toURL();
	    	sendTable(client, url, tableName, tableID);
	    }
	    
	    
	    /**
	     * Sends an input URL as a table load message.  The message type is
	     * chosen from the file extension of the URL.
	     * 
	     * Final message format is
	     * {
	     * 	samp.mtype=table.load.votable
	     *  samp.params= 
	     *  		{ 
	     *  			"url"="http://home.ned.ipac.gov/VOTable/ned1-5arcmin-edit.xml" 
     *                 "name"="Table 1" 
     *                 "table-id"="..." 
	     *  		}
	     * }
	     * 
	     * @param client The destination client (if null, send to all)
	     * @param url The URL to the file that is being sent.
	     * @param tableName The name that will be attributed to the table
	     * @param tableID identify the table
	     */
	    public void sendTable(Client client, URL url, String tableName, String tableID) throws IOException
	    {
	        // Look at the URL to see if it is VOTable or FITS
	    	int fileType = FileUtils.getFileType(url);
	    	// If the extension matches neither format, the message is sent with the literal mtype
	    	// "null".
	    	String sampFileType = "null";
	    	
	    	if(fileType == FileUtils.FORMAT_VOTABLE)
	    		sampFileType = SAMPCommunicator.SAMP_MSG_LOAD_VOTABLE;
	    	else if (fileType == FileUtils.FORMAT_FITS)
	    		sampFileType = SAMPCommunicator.SAMP_MSG_LOAD_FITS;
	    	
	    	// Build message according to SAMP semantics.
	        final Message msg = new Message( sampFileType );

	        // Fill parameters.
	        msg.addParam(SAMP_ARG_URL, url.toString() );
	        msg.addParam(SAMP_ARG_NAME, tableName);
	        msg.addParam(SAMP_ARG_TABLEID, tableID);
	        
	        // Send to the hub --> to all receiving clients
	        final ResultHandler resHandler = new LogResultHandler( Message.asMessage( msg ) );

	        // A null client broadcasts to every client subscribed to this mtype.
	        if(client == null) { // Send to all clients
	        	// A timeout of 0 means the call waits for replies with no limit. The replies are
	        	// only logged.
	        	guiHubConnector.callAll(msg, resHandler, 0);
	        } else { // Send to client
	            guiHubConnector.call(client.getId(),msg, resHandler, 0);
	        }
	    }

    
	    /**
	     * @return true if the hub is still connected.
	     */
	    public boolean isConnected(){
	    	return this.guiHubConnector.isConnected();
	    }
	    
	    /**
	     * Add the specified connection listener.
	     * @param listener ChangeListener
	     */
	    public void addConnectionListener(ChangeListener listener){
	    	this.guiHubConnector.addConnectionListener(listener);
	    }

}
