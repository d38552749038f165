package vodb.gui.query;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingWorker;

import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.gui.StarTableModel;

import vodb.io.SOAPResultsConverter;
import vodb.plot.Histogram;

/**
 * An abstract class that implements methods required by a SwingWorker.
 * Implementations provide query-specific code in the doInBackground() method.
 * when the worker does not invoke this method itself, it can be called using
 * the execute() method (see SwingWorker javadoc).
 * <br><br>
 * The QueryWorker has methods that enable other GUI components to poll the
 * worker thread for status messages, errors, timing information, the results
 * in VOTable format etc.
 */
public abstract class QueryWorker extends SwingWorker<String, Object> {
    
    /** The target database. */
    protected String database;
    
    /** A banner name for this worker. */
    protected String name;
    
    /** The SQL text. */
    protected String sql; 

    /** The path to the data file containing the results. */
    protected URL dataFileUrl;
    
    /** Error message string. */
    private String errorMessage;
    
    /** References to abstracted data container and result types. */
    protected StarTable starTable;
    protected StarTableModel starTableModel;
    
    /** A GUI status bar that is updated by this worker. */
    private JLabel statusLabel;
    
    /** The time when the last status message was posted. */
    private long previousTime = 0;
    
    /** A histogram for timing information. */
    private Histogram histogram;
    
    /** Flag indicating the first time in method. */
    private boolean firstTimeIn;
    
    /** The previous status label set. */
    private String previousLabel;
    
    /** 
	 * The asynchronous identifier, used to maintain a persistent
     * reference to this worker, even when the user may have caused new
     * queries to be submitted.
     */
    protected String asynchronousID;

    
    /**
	 * Constructor.
	 * 
	 * @param sql The SQL string.
	 * @param database The target database.
	 * @param name A banner name for this worker.
	 * @param statusLabel The status bar updated by this worker.
	 */
	public QueryWorker(String sql, String database, String name, JLabel statusLabel) {
		this.sql = sql;
		this.database = database;
		this.name = name;
		this.statusLabel = statusLabel;
		// errorMessage must start null, because isError() treats any non-null value as a failure.
		this.errorMessage = null;
		this.starTable = null;
		this.starTableModel = null;
		this.dataFileUrl = null;
		// The banner name is the histogram title, and each call to setStatus() adds one bar per
		// stage label.
		histogram = new Histogram(name, "Query stage", "Time");
		// No stage has been timed before the first setStatus(), so that call records nothing and
		// only starts the clock.
		firstTimeIn = true;
	}
	
	/**
	 * Constructor.
	 * 
	 * @param sql The SQL string.
	 * @param database The target database.
	 * @param statusLabel The status bar updated by this worker.
	 */
	public QueryWorker(String sql, String database, JLabel statusLabel) {
		// All workers made without a name share the banner and histogram title "noName".
		this(sql, database, "noName", statusLabel);
	}
	
	/**
	 * Set the error text.
	 * 
	 * @param errorMessage The error message text.
	 */
	protected void setError(String errorMessage) {
		// Any non-null text, even an empty string, makes isError() return true from now on.
		this.errorMessage = errorMessage;
	}
    
	/**
	 * Get a StarTableModel model for plugging into a JTable.
	 * 
	 * @return StarTableModel
	 */
    public StarTableModel getStarTableModel() {
    	return(starTableModel);
    }
    
    /**
     * Use StarJava utilities to convert a VOTable from a file
     * into a StarTableModel, suitable for plugging into a JTable.
     * Sets the error message if it fails for some reason.
     */
    protected void generateStarTableModel() {
        // With no data file the model is left as it is (null unless a subclass set it), and no
        // error is recorded.
        if (dataFileUrl != null) {
    	    /*
    	     * Get a StarJava StarTableModel model....
    	     */
        	try {
                starTableModel = SOAPResultsConverter.getStarTableModelFromFile(dataFileUrl);
    	    } catch (IOException e) {
    	    	// Only IOException is caught. The exception text follows a newline in the message.
    	    	setError("Could not create StarTable from VOTable\n" + e);
    	    }
        }
    }
    
	/**
	 * @return true if an error occurred, false otherwise.
	 */
	public boolean isError() {
		if (errorMessage == null) return(false);
		else return(true);
	}
	
	/**
	 * Get the error message.
	 * 
	 * @return error text as String.
	 */
	public String getErrorMessage() {
		return(errorMessage);
	}


	/** (non-Javadoc)
	 * @see javax.swing.SwingWorker#doInBackground()
	 */
	@Override
	protected String doInBackground() throws Exception {
		// The base worker does nothing and returns null. Subclasses put the query here.
		return(null);
	}
	
	/**
	 * This method is called when the worker has completed (whether cancelled
	 * or not).  Updates the GUI status bar to show one of three states:
	 * Cancelled, Error or Complete.
	 */
	@Override
	protected void done() {
		// Cancellation is tested first, so a cancelled worker that also set an error shows
		// "Cancelled". This call also logs the time of the last stage.
		if (isCancelled()) setStatus("Cancelled");
		else if (isError()) setStatus("Error");
		else setStatus("Complete");
		super.done();
	}

	/**
	 * This method receives packets of data back from the worker thread.
	 * 
	 * @param chunks A packet of data.
	 */
	@Override
	protected void process(List<Object> chunks) {
		super.process(chunks);
	}
	
	/**
	 * Get the URL to the VOTable that contains the results.
	 * 
	 * @return URL to VOTable data file.
	 */
	public URL getDataFileUrl() {
		return(dataFileUrl);
	}
	
	/**
	 * Set the status bar label text and notifies the histogram of new
	 * information.
	 * 
	 * @param statusMessage The new text.
	 */
	protected void setStatus(String statusMessage) {
		setStatus(statusMessage, true);
	}
	
	/**
	 * Set the status bar label text and optionally notifies the histogram of
	 * the time spent in the previous stage.
	 * 
	 * @param statusMessage The new text.
	 * @param saveToLog If true will save information in histogram, otherwise
	 *        will not.
	 */
	protected void setStatus(String statusMessage, boolean saveToLog) {
		long currentTime = System.currentTimeMillis();
		
		// The time logged belongs to the previous label. For example, "Querying" set at 1000 ms
		// and the next call at 4500 ms adds 3500 under "Querying".
		if ((firstTimeIn == false) && (saveToLog)) {
			histogram.add(previousLabel, currentTime - previousTime);
			System.out.println("* " + previousLabel);
		}
		statusLabel.setText(statusMessage);
		// The label and time advance even when saveToLog is false, so a skipped stage's time is
		// dropped rather than added to the next stage.
		previousLabel = statusMessage;
		previousTime = currentTime;
		firstTimeIn = false;
	}
	
	
	/**
	 * A more friendly call to the cancel method.
	 */
	public void cancel() {
		// Passing true interrupts the running background thread as well as marking the worker
		// cancelled.
		cancel(true);
	}
	

	/**
	 * Get a reference to the histogram object.
	 * 
	 * @return histogram
	 */
	public Histogram getHistogram() {
		return(histogram);
	}

	/**
	 * @return the asynchronousID
	 */
	public String getAsynchronousID() {
		return asynchronousID;
	}

	/**
	 * @param asynchronousID the asynchronousID to set
	 */
	protected void setAsynchronousID(String asynchronousID) {
		this.asynchronousID = asynchronousID;
	}
	
}
