/*
 * Presents a vertical split panel with an SQL editor for a chosen connection and database on top
 * and the result table with its tools underneath. A submitted query is handed to the selected
 * DbConnection, which returns a QueryWorker. A state listener calls queryFinished when that worker
 * is done, and queryFinished loads the result table, records history in Derby and draws a
 * diagnostics pie chart. The queryWorker field is non-null only while a query or Derby write runs,
 * which blocks a second submit and refuses tab closing. disableComponents is re-run after each
 * state change to enable or disable the controls and to swap the submit and cancel buttons. The
 * convenience constructors run the base constructor first and then either load a table from a file
 * or select a connection and database and submit a query.
 */
package vodb.gui.query;

import PSQB.QueryBuilder;

import com.googlecode.charts4j.GCharts;
import com.googlecode.charts4j.PieChart;
import com.googlecode.charts4j.Slice;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import jsyntaxpane.DefaultSyntaxKit;

import org.astrogrid.samp.Client;

import uk.ac.starlink.table.StarTable;
import uk.ac.starlink.table.StarTableFactory;
import uk.ac.starlink.table.gui.StarJTable;
import uk.ac.starlink.table.gui.StarTableModel;
import uk.ac.starlink.util.DataSource;

import vodb.db.ConnectionManager;
import vodb.db.DbConnection;
import vodb.db.Schema;
import vodb.db.derby.DerbyConnection;
import vodb.db.derby.DerbyWriterWorker;
import vodb.gui.Toolbar;
import vodb.gui.VODb;
import vodb.gui.WaitDialog;
import vodb.gui.table.Table;
import vodb.io.FileUtils;
import vodb.io.SAMPComboBoxModel;
import vodb.io.SAMPCommunicator;
import vodb.plot.Histogram;
import vodb.plot.PlotDialog;

/**
 * All toolbar buttons and the connection combo box report to this panel's actionPerformed, which
 * dispatches on the action command strings below. insertQuery is the public entry that replaces
 * the editor text with SQL built elsewhere.
 */
public class QueryPanel extends JSplitPane implements ActionListener,QueryBuilderListener{

	private static final long serialVersionUID = 1L;
	/**
	 * Tabs sit at the bottom, with the SQL editor and the diagnostics chart at the indices given
	 * by TABBED_PANE_SQL and TABBED_PANE_DIAGNOSTICS.
	 */
	private final JTabbedPane tabbedPane= new JTabbedPane(JTabbedPane.BOTTOM);
	private final EditorPane queryTextArea = new EditorPane();
    private final JScrollPane queryScrollPane;
    private final JPanel pieChartPanel = new JPanel();
    private final JLabel pieChartLabel = new JLabel();
	private Table table;
	private JPanel tablePanel;
	private JComboBox connectionComboBox;
	private JComboBox databaseComboBox;
	private JButton submitButton;
	private JButton cancelButton;
	private JButton queryBuilderButton;
	private JButton flagsButton;
	private JButton coordButton;
	private JButton dateButton;
	private JLabel queryTimeLabel=new JLabel("",SwingConstants.CENTER);
	private JLabel queryStatusLabel=new JLabel("",SwingConstants.CENTER);
	private Toolbar topQueryToolbar;
	private JComboBox sampClientComboBox;
	private JButton sampButton;
	private JButton clearTableButton;
	private JButton derbyStoreButton;
	private JButton quickPlotButton;
	private JLabel tableInfoLabel=new JLabel("",SwingConstants.CENTER);
	/**
	 * Each command string must match exactly one branch of actionPerformed, or the button that
	 * carries it does nothing.
	 */
	private final static String ACTION_SUBMIT="submit";
	private final static String ACTION_CANCEL="cancel";
	private final static String ACTION_CLEAR_SELECTION="clear_selection";
	private final static String ACTION_SEND_VIA_SAMP="send_via_samp";
	private final static String ACTION_CONNECTION_CHANGE="connection_change";
	private final static String ACTION_QUERY_BUILDER="query_builder";
	private final static String ACTION_SAVE_TO_DERBY="save_to_derby";
	private final static String ACTION_FLAGS="flag generator";
	private final static String ACTION_INSERT_RA="insert_ra";
	private final static String ACTION_INSERT_DEC="insert_dec";
	private final static String ACTION_INSERT_DATE="insert_date";
	private final static String ACTION_QUICK_PLOT="quick_plot";
	private final static String ACTION_DELETE="delete_rows";
	/**
	 * These indices are used both when adding the tabs and when titling them, so they must follow
	 * the order in which the tabs are added.
	 */
	final int TABBED_PANE_SQL=0;
	final int TABBED_PANE_DIAGNOSTICS=1;
	// shared between the selection listeners and updateTableInfo()
	private int nColsSelected;
	private int nRowsSelected;
	/**
	 * Set by submitQuery and writeToDerby, and cleared in queryFinished; its being non-null is
	 * what marks the tab as busy.
	 */
	private QueryWorker queryWorker;
	private SAMPCommunicator sampCommunicator;
	private DerbyConnection derby;
	/**
	 * Set after a successful SAMP send or when a table is loaded from a file; updateTable resets
	 * it to null.
	 */
	private String tableID;
	private String title;
	/**
	 * Local file that holds the current result. It is deleted before each new query and again on
	 * close.
	 */
	private URL dataFileUrl=null;
	/**
	 * Started together with each worker and cancelled in queryFinished, which also reads its final
	 * time.
	 */
	private Timer timer=null;
	/**
	 * Elapsed time of the last successful query, shown in the chart title and stored in the Derby
	 * history.
	 */
	private String queryTime;
	private ConnectionManager connectionManager;
	
	/** To set the query panel */
	public QueryPanel(VODb.TableListener tablePopupListener,SAMPCommunicator sampCommunicator,ConnectionManager connectionManager,String title,String tableID,URL url)
	{
		// The base constructor creates the table first. tableID is assigned after updateTable
		// because updateTable resets it to null.
		this(tablePopupListener,sampCommunicator,connectionManager,title);
		updateTable(getStarTableModelFromFile(url),null);
		this.tableID=tableID;
	}
	
	/** To set the query panel */
	public QueryPanel(VODb.TableListener tablePopupListener,SAMPCommunicator sampCommunicator,ConnectionManager connectionManager,DbConnection connection,String title,String query,String database) 
	{
		this(tablePopupListener,sampCommunicator,connectionManager,title);
		// Selecting a connection fires ACTION_CONNECTION_CHANGE, which refills the database list,
		// so the database can only be selected after this.
		connectionComboBox.setSelectedItem(connection);
		databaseComboBox.setSelectedItem(database);
		queryTextArea.setText(query);
		// With no database given and exactly one available, that one is chosen; with several, the
		// user must pick one and nothing is submitted.
		if(database==null)
		{
			if(databaseComboBox.getItemCount()>1)
			{
				JOptionPane.showMessageDialog(this,"Please choose a database before submitting query","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			databaseComboBox.setSelectedIndex(0);
		}
		else
		{
			// setSelectedItem leaves the old selection in place when the name is not in the list,
			// so this comparison detects a database the connection lacks.
			if(!databaseComboBox.getSelectedItem().equals(database))
			{
				JOptionPane.showMessageDialog(this,"Database '"+database+"' is not available","Error",JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		// The early returns above skip submission but leave the SQL in the editor for the user.
		submitQuery();
	}
	
	public QueryPanel(VODb.TableListener tablePopupListener,SAMPCommunicator sampCommunicator,ConnectionManager connectionManager,String title) 
	{
		super(JSplitPane.VERTICAL_SPLIT);
		this.sampCommunicator=sampCommunicator;
		this.connectionManager=connectionManager;
		// The Derby connection may be null; the enable logic and the history code check for that.
		this.derby=connectionManager.getDerby();
		this.title=title;
		queryWorker=null;
		databaseComboBox = new JComboBox();
		
		connectionComboBox = new JComboBox();
		connectionComboBox.setActionCommand(ACTION_CONNECTION_CHANGE);
		connectionComboBox.addActionListener(this);
		topQueryToolbar=new Toolbar(Toolbar.HORIZONTAL);
		Toolbar sideQueryToolbar=new Toolbar(Toolbar.VERTICAL);
		topQueryToolbar.setFloatable(false);
		sideQueryToolbar.setFloatable(false);
		topQueryToolbar.addComboBox(connectionComboBox, "Select a connection");
		topQueryToolbar.addComboBox(databaseComboBox, "Select a database");
		queryBuilderButton=sideQueryToolbar.addButton(this,"/vodb/images/24_schema.png",ACTION_QUERY_BUILDER,"Query builder...","query builder");
		flagsButton=sideQueryToolbar.addButton(this, "/vodb/images/24_flag.png",ACTION_FLAGS, "Mask generator...","flag generator");
		coordButton=sideQueryToolbar.addButton(this, "/vodb/images/24_angle.png",ACTION_INSERT_RA,"Coordinate converter...", "coord converter");
		dateButton=sideQueryToolbar.addButton(this,"/vodb/images/24_calendar.png",ACTION_INSERT_DATE,"Date converter...", "date converter");
		submitButton=topQueryToolbar.addButton(this,"/vodb/images/24_submit.png",ACTION_SUBMIT,"Submit query","submit");
		// The cancel button is created but not added here; disableComponents swaps it with the
		// submit button while a query runs.
		cancelButton=topQueryToolbar.setupButton(this,"/vodb/images/24_cancel.png",ACTION_CANCEL,"Cancel query","cancel query");
		
		JPanel topQueryPanel=new JPanel(new BorderLayout());
		topQueryPanel.add(topQueryToolbar,BorderLayout.CENTER);
		
		JPanel queryPanel=new JPanel();
		queryPanel.setLayout(new BorderLayout());
		queryPanel.add(topQueryPanel,BorderLayout.NORTH);
		queryPanel.add(sideQueryToolbar,BorderLayout.EAST);
		
		// add label for query time and status underneath
		JPanel queryInfoPanel=new JPanel();
		queryInfoPanel.add(queryTimeLabel);
		queryInfoPanel.add(new JLabel(" : "));
		queryInfoPanel.add(queryStatusLabel);
		queryPanel.add(queryInfoPanel,BorderLayout.SOUTH);
		
        // The syntax kits must be registered before the editor's content type is set to text/sql
        // further down.
        DefaultSyntaxKit.initKit();
		queryScrollPane = new JScrollPane(queryTextArea);
		queryScrollPane.setPreferredSize(new Dimension(450, 180));
	        pieChartPanel.setBackground(Color.white);
		pieChartPanel.add(pieChartLabel);
		JScrollPane diagnosticsScrollPane=new JScrollPane(pieChartPanel);
		tabbedPane.add(queryScrollPane,TABBED_PANE_SQL);
		tabbedPane.setTitleAt(TABBED_PANE_SQL,"SQL");
		tabbedPane.add(diagnosticsScrollPane,TABBED_PANE_DIAGNOSTICS);
		tabbedPane.setTitleAt(TABBED_PANE_DIAGNOSTICS, "Diagnostics");
		
		// Until a query completes, the diagnostics tab shows the error icon with this placeholder
		// text.
		setDiagnosticsPanelErrorMessage("No query diagnostics to display");
		
		queryPanel.add(tabbedPane, BorderLayout.CENTER);
		queryTextArea.setContentType("text/sql");

		setTopComponent(queryPanel);
		// createTablePanel creates the table field, which the popup listener setup just below
		// depends on.
		setBottomComponent(createTablePanel());
		setResizeWeight(0.5);
		
		tablePopupListener.setTable(table);
		table.addMouseListener(tablePopupListener);
		
	
		// This triggers connectionSelected and disableComponents, so every button and combo box
		// must already exist at this point.
		populateConnectionsComboBox();
		
		disableComponents(false);
		setDividerLocation(0.5);
	}

	public void setFocus(){queryTextArea.requestFocusInWindow();queryTextArea.getCaret().setVisible(true);}

	/** Create panel to display result of query */
	private JPanel createTablePanel()
	{
		tablePanel = new JPanel(new BorderLayout());
		// Table subclass whose tooltip is the text of the cell under the mouse; concatenating with
		// an empty string renders a null cell as "null".
		table = new Table(){
			public static final long serialVersionUID=1L;
			//Implement table cell tool tips.
			public String getToolTipText(MouseEvent e) 
			{
				String tip = null;
				Point p = e.getPoint();
				int rowIndex = rowAtPoint(p);
				int colIndex = columnAtPoint(p);
				tip=""+getValueAt(rowIndex, colIndex);
				return tip;
			}
		};
		
		// Allowing row and column selection together gives cell selection, and
		// setCellSelectionEnabled below confirms it.
		table.setColumnSelectionAllowed(true);
		table.setRowSelectionAllowed(true);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		tablePanel.add(createTopTableToolbar(),BorderLayout.NORTH);
		tablePanel.add(createSideTableToolbar(),BorderLayout.EAST);
		tablePanel.add(scrollPane,BorderLayout.CENTER);
		tablePanel.add(tableInfoLabel,BorderLayout.SOUTH);
		// Track how many rows are selected; if there are no rows selected,
		// then set nRowsSelected=0.
		ListSelectionModel rowSM=table.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e)
			{
				// Intermediate events fired while the user drags are skipped, so the count is
				// taken only from the final selection.
				if (e.getValueIsAdjusting()) return;
				ListSelectionModel lsm=(ListSelectionModel)e.getSource();
		    	if( lsm.isSelectionEmpty()){nRowsSelected=0;updateTableInfo();}
		        else{
		    		nRowsSelected=table.getSelectedRowCount();
			    	updateTableInfo();
		        }
			 }
		});
		table.setCellSelectionEnabled(true);
		table.setColumnSelectionAllowed(true);
		ListSelectionModel colSM = table.getColumnModel().getSelectionModel();
		colSM.addListSelectionListener(new ListSelectionListener(){
			public void valueChanged(ListSelectionEvent e)
			{
				// Column counterpart of the row listener; the two counts are shown together by
				// updateTableInfo.
				if (e.getValueIsAdjusting()) return;
				ListSelectionModel lsm=(ListSelectionModel)e.getSource();
		        if (lsm.isSelectionEmpty())nColsSelected=0;
				else{
					nColsSelected=table.getSelectedColumnCount();
					updateTableInfo();
				}
			       
		       }
		});
		
		return(tablePanel);
	}
	
	/** Create a vertical toolbar to sit on the table's right hand side*/
	private Toolbar createSideTableToolbar()
	{
		Toolbar toolbar=new Toolbar(Toolbar.VERTICAL);
		toolbar.setFloatable(false);
		// The buttons are kept in fields so that disableComponents can toggle them as table data
		// appears and disappears.
		clearTableButton=toolbar.addButton(this,"/vodb/images/24_clear.png",ACTION_CLEAR_SELECTION,"Clear selection","clear selection");
		derbyStoreButton=toolbar.addButton(this,"/vodb/images/24_derby.png",ACTION_SAVE_TO_DERBY,"Save table to your Derby database","save to derby");
		quickPlotButton=toolbar.addButton(this,"/vodb/images/24_plot.png",ACTION_QUICK_PLOT,"Quick plot of two columns","quick plot");
		
		return(toolbar);
	}
	
	/** Create a horizontal toolbar for SAMP stuff */
	private Toolbar createTopTableToolbar()
	{
		Toolbar toolbar=new Toolbar(Toolbar.HORIZONTAL);
		toolbar.setFloatable(false);
		// Lists only SAMP clients that accept the table.load.votable message; sendViaSAMP later
		// reads the chosen client from this model.
		sampClientComboBox = new JComboBox(new SAMPComboBoxModel(sampCommunicator.getComboBoxModel("table.load.votable")));
		toolbar.addComboBox(sampClientComboBox, "Choose SAMP client");
		
		sampButton=toolbar.addButton(this, "/vodb/images/24_transmit.png",ACTION_SEND_VIA_SAMP,"Send whole table via SAMP","send via samp");

		
		return(toolbar);
	}
	
	/** Control which control buttons are enabled and which are not depending on whether
	 *  or not a query is running.
	 *  */
	private void disableComponents(boolean runningQuery)
	{
		// The connection may be null when no connections are active, and the flags button check
		// allows for that.
		DbConnection connection=getSelectedConnection();
		boolean haveTableData=false;
		// Table tools count as usable only when the table has at least one row and no query is
		// running.
		if(table == null)
			haveTableData=false;
		else if(table.getRowCount()>0)
			haveTableData=true;
		boolean tableStuffEnabled=haveTableData&&(!runningQuery);
		
		table.setEnabled(tableStuffEnabled);
		
		clearTableButton.setEnabled(tableStuffEnabled);
		// Saving to Derby additionally needs a live Derby connection.
		derbyStoreButton.setEnabled((derby!=null) && derby.isConnected() && tableStuffEnabled);
		sampButton.setEnabled(tableStuffEnabled);
		quickPlotButton.setEnabled(tableStuffEnabled);
		sampClientComboBox.setEnabled(tableStuffEnabled);
		
		connectionComboBox.setEnabled(!runningQuery);
		databaseComboBox.setEnabled(!runningQuery);
		queryTextArea.setEditable(!runningQuery);
		queryBuilderButton.setEnabled(!runningQuery);
		// The mask generator is offered only when the connection reports flags, because
		// actionPerformed passes those flags to it.
		flagsButton.setEnabled(!runningQuery && (connection != null) && connection.hasFlags());
		coordButton.setEnabled(!runningQuery);
		dateButton.setEnabled(!runningQuery);
		cancelButton.setEnabled(runningQuery);
		
		if(runningQuery){
			// Starting a query clears any chart left over from the previous one.
			setDiagnosticsPanelErrorMessage("No query diagnostics to display");
		}
		
		// Swap between the submit button and the cancel button
		if(runningQuery){
			topQueryToolbar.remove(submitButton);
			topQueryToolbar.add(cancelButton);
		}
		else
		{
			topQueryToolbar.remove(cancelButton);
			topQueryToolbar.add(submitButton);
		}
	}


	/** Use a QueryHelper to gather some information from the user and
	 *  then insert it (if the dialog is not cancelled).
	 */
	private void showQueryHelper(QueryHelper queryHelper)
	{
		// A false return means the user cancelled the dialog, so nothing is inserted.
		if(!queryHelper.showDialog())return;
		queryTextArea.insertText(queryHelper.getValue());
	}
	
	
	/** Submit query to the chosen connection/database */
	private void submitQuery()
	{
		// Only one worker per panel is allowed; a running Derby write counts as well.
		if(queryWorker != null)
		{
			JOptionPane.showMessageDialog(this,"A query is already running","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		DbConnection connection=getSelectedConnection();
		if(connection==null)return;
		// toString requires a database to be selected. The result name joins it to the tab title,
		// so database sdss and title Query1 give sdss_Query1.
		String database=databaseComboBox.getSelectedItem().toString();
		String query=queryTextArea.getText();
		String name=database+"_"+title;
		// Clear away old table data
		FileUtils.deleteThisFile(dataFileUrl);
		updateTable(new DefaultTableModel(),connection);
		// Delegate actual query to the appropriate database
		queryWorker=connection.submitQuery(database,query,name,queryStatusLabel);
		if(queryWorker==null)return;
		submitQuery(queryWorker);
	}
	
	/**
	 * Shared by query submission and writeToDerby, so both kinds of work get the same busy state,
	 * timer and completion handling.
	 */
	private void submitQuery(QueryWorker queryWorker)
	{
		if(queryWorker == null)return;
		queryWorker.addPropertyChangeListener(new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent event)
			{
				// DONE is reached on success, error and cancellation alike. SwingWorker sends its
				// state changes on the event thread, so queryFinished can update Swing components
				// directly.
				if ("state".equals(event.getPropertyName())&& SwingWorker.StateValue.DONE == (event.getNewValue())) queryFinished();
			}
		});
		// The listener is attached before execute, so the DONE transition cannot be missed.
		queryWorker.execute();
		timer=new Timer(queryTimeLabel);
		timer.execute();
		// Switches the controls into the running state and swaps the submit button for the cancel
		// button.
		disableComponents(true);
	}
	
   /** Set the panel ready to process a new query */
	private void queryFinished()
    {
	// The timer is stopped first, so the elapsed time stops growing whatever the outcome.
	timer.cancel(true);
	// Error messages can be long, so they are shown in a wrapped, read-only text area inside a
	// 400x200 scroll pane.
	if(queryWorker.isError())
	{
	    JTextArea textArea = new JTextArea();
	    textArea.setText(queryWorker.getErrorMessage());
	    textArea.setLineWrap(true);
	    textArea.setEditable(false);
	    JScrollPane scrollPane = new JScrollPane(textArea);
	    scrollPane.setPreferredSize(new Dimension(400,200));
	    JOptionPane.showMessageDialog(this,scrollPane,"Error",JOptionPane.ERROR_MESSAGE);
	}
	else if(!queryWorker.isCancelled())
	{
	    // A cancelled worker skips this branch, so it produces neither a table nor a history
	    // record.
	    queryTime=timer.getFinalTime();
	    URL localDataFileUrl=queryWorker.getDataFileUrl();
	    // With no data file URL, the table stays empty and dataFileUrl keeps its previous value.
	    if(localDataFileUrl != null)
	    {
		dataFileUrl=localDataFileUrl;
	        StarTableModel starTableModel=queryWorker.getStarTableModel();
	        DbConnection connection=getSelectedConnection();
	        updateTable(starTableModel,connection);
	        if(connection.getName().equals("Derby"))
		{
				// queries on the Derby connection itself are not recorded in the history
	        }	
	        else if((derby != null) && derby.isConnected())
			{	
				// The history row stores the connection name, database, SQL text, row count and
				// elapsed time.
				try{derby.insertNewHistoryRecord(connection.getName(),databaseComboBox.getSelectedItem().toString(),queryTextArea.getText(),starTableModel.getRowCount(),queryTime);}
				// If the above fails, ignore and carry on.
				catch(SQLException e){}
		}
	    }
	}
	// Diagnostics are refreshed for every outcome; a null histogram shows the placeholder message
	// instead of a chart.
	populateDiagnostics(queryWorker.getHistogram());
	// The worker is cleared before the controls are re-enabled, which marks the panel idle so
	// requestClose and submitQuery accept again.
	queryWorker=null;
	disableComponents(false);
	setFocus();
    }

	
	/** Given a URL, create and return a StarTableModel. */
	private StarTableModel getStarTableModelFromFile(URL url)
	{
		// The true argument asks the factory for random-access tables, which the table model reads
		// by row index.
		StarTableFactory starTableFactory = new StarTableFactory(true);
		StarTable starTable = null;
		try {
			DataSource datsrc = DataSource.makeDataSource(url);
			starTable = starTableFactory.makeStarTable(datsrc);
		}
		catch(IOException e)
		{
			JOptionPane.showMessageDialog(this,"Could not create a table from:\n"+url.getPath(),"Error",JOptionPane.ERROR_MESSAGE);
			// On a read failure the user sees the path and the caller receives null.
			return null;
		}
		return new StarTableModel(starTable);
	}
	
	/** Send table via SAMP to the chosen client. */
	private void sendViaSAMP()
	{
		if(sampClientComboBox.getItemCount()<2)
		{
			JOptionPane.showMessageDialog(this,"No SAMP clients connected","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(dataFileUrl==null)
		{
			JOptionPane.showMessageDialog(this,"Unable to send via SAMP: no URL","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		Client client=((SAMPComboBoxModel)sampClientComboBox.getModel()).getClient();
		// The ID is the current time in milliseconds. It is stored only after a successful send,
		// so getTableID reports the last table actually sent.
		String tableID = Long.toString(System.currentTimeMillis());
		
		try{sampCommunicator.sendTable(client,dataFileUrl,title,tableID);}
		catch (IOException e)
		{
			JOptionPane.showMessageDialog(this,"Unable to send via SAMP:\n"+e,"Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		this.tableID=tableID;
	}
	
	/** Make a new table model and update the table with it.
	 *  Also resets table ID. */
	private void updateTable(TableModel tableModel,DbConnection connection)
	{
		// The connection is handed to the table along with the model; passing null is allowed by
		// the file-loading constructor.
		table.setModel(tableModel,connection);
		StarJTable.configureColumnWidths(table,300,800);
		updateTableInfo();
		// New contents no longer match any ID given out earlier, so the ID is cleared.
		tableID=null;
		disableComponents(false);
	}

	// Scroll table so that this row is visible in the table JViewport
	private void scrollTableToThisRow(int row)
	{
		// The table sits inside a JScrollPane, so its parent is the viewport.
		JViewport viewport=(JViewport)table.getParent();
		Rectangle rect=table.getCellRect(row, 0, true);
		Point pt=viewport.getViewPosition();
		// scrollRectToVisible on the viewport works in viewport coordinates, so the view position
		// is subtracted; a cell at y=1600 with the view at y=1000 becomes y=600.
		rect.setLocation(rect.x-pt.x,rect.y-pt.y);
		viewport.scrollRectToVisible(rect);
	}

	/** Select the given rows across all columns and scroll
	 *  to the first of them. */
	public void selectTheseRows(int[] indices)
	{
		// Each index is added as a one-row interval, so existing row selections are kept rather
		// than replaced.
		for(int i=0;i<indices.length;i++)table.addRowSelectionInterval(indices[i],indices[i]);
		table.setColumnSelectionInterval(0,table.getColumnCount()-1);
		scrollTableToThisRow(indices[0]);
	}
	
	/** Return the current tableID */
	public String getTableID(){return(tableID);}

	/** Update the label to show number of rows, columns, etc */
	private void updateTableInfo()
	{
		String message="";
		// Groups digits, so 1234567 is shown as 1,234,567.
		DecimalFormat myFormatter=new DecimalFormat("###,###,###");
		TableModel tableModel=table.getModel();
		int nRowsActual=tableModel.getRowCount();
		int nRowsShown=table.getRowCount();
		boolean partial=false;
		// The table view can show fewer rows than its model holds; only then is the "Showing … out
		// of …" wording used.
		if(nRowsActual>nRowsShown)partial=true;
		if(partial)message+="Showing";
		String rowsActual=myFormatter.format(nRowsActual);
		String rowsShown=myFormatter.format(nRowsShown);
		// For 1500 model rows, 200 shown and 2 columns plus 3 rows selected, the label reads
		// "Showing 200 rows out of 1,500 : 2 cols and 3 rows selected"; a full view of one row
		// gives " 1 row".
		message+=" "+rowsShown+" row";
		if(nRowsShown>1||nRowsShown==0)message+="s";
		if(partial)message+=" out of "+rowsActual;
		if(nColsSelected>0||nRowsSelected>0)message+=" : "+nColsSelected+" cols and "+nRowsSelected+" rows selected";
		tableInfoLabel.setText(message);
	}
	
	/** Process GUI events */
	public void actionPerformed(ActionEvent e)
	{
		// Each command is dispatched by an exact string match against the constants above.
		String cmd=e.getActionCommand();
		if(cmd.equals(ACTION_CONNECTION_CHANGE))
			connectionSelected();
		else if(cmd.equals(ACTION_SUBMIT))
			submitQuery();
		else if(cmd.equals(ACTION_CANCEL))
			cancelQuery();
		else if(cmd.equals(ACTION_FLAGS))
			showQueryHelper(new MaskGenerator(this,queryTextArea.getSelectedText(),getSelectedConnection().getFlags()));
		else if(cmd.equals(ACTION_INSERT_RA))
			showQueryHelper(new CoordConverter(this,queryTextArea.getSelectedText()));
		else if(cmd.equals(ACTION_INSERT_DEC))
			showQueryHelper(new CoordConverter(this,queryTextArea.getSelectedText()));
		else if(cmd.equals(ACTION_INSERT_DATE))
			showQueryHelper(new DateConverter(this,queryTextArea.getSelectedText()));
		else if(cmd.equals(ACTION_QUERY_BUILDER))
			useQueryBuilder();
		else if(cmd.equals(ACTION_CLEAR_SELECTION))
		{table.clearSelection();updateTableInfo();}
		else if(cmd.equals(ACTION_SAVE_TO_DERBY))
			writeToDerby();
		else if(cmd.equals(ACTION_SEND_VIA_SAMP))
			sendViaSAMP();
		else if(cmd.equals(ACTION_QUICK_PLOT))
			quickPlot();
		else if(cmd.equals(ACTION_DELETE))
			deleteRows();
	}
	
	private void deleteRows()
	{
		System.out.println("* Delete rows not yet implemented");
	}
	
	private void quickPlot()
	{
		StarTableModel starTableModel=null;
		try
		{
			// Plotting needs a StarTableModel; between submission and completion the table holds a
			// plain DefaultTableModel instead.
			starTableModel=(StarTableModel)table.getModel();
		}
		catch(ClassCastException e)
		{
			JOptionPane.showMessageDialog(this,"No suitable table to save to Derby database","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		PlotDialog plotDialog=new PlotDialog(this,starTableModel,title);
		plotDialog.showDialog();
	}
	
	private void cancelQuery()
	{
		// Does nothing when no worker is running.
		if(queryWorker == null)return;
		queryWorker.cancel();
	}

	public void populateConnectionsComboBox(){
		// The current selections are captured first, because clearing and refilling the connection
		// list discards them.
		DbConnection selectedConnection=getSelectedConnection();
		String selectedDatabase=(String)databaseComboBox.getSelectedItem();
		connectionComboBox.removeAllItems();
		connectionManager.fillWithActiveConnections(connectionComboBox);
		if(selectedConnection != null)connectionComboBox.setSelectedItem(selectedConnection);
		// Called explicitly so the database list matches the connection now selected, even when
		// the selection did not change.
		connectionSelected();
		// The previous database is restored only if it is still present; setSelectedItem leaves
		// the selection alone otherwise.
		if(selectedDatabase != null)databaseComboBox.setSelectedItem(selectedDatabase); 
	}
	
	/** Fill database combobox for the chosen connection */
	private void connectionSelected()
	{
		// The list is emptied first, so with no connection selected it stays empty.
		databaseComboBox.removeAllItems();
		DbConnection connection=getSelectedConnection();
		if(connection==null)return;
		Vector<String> databases=connection.getDatabases();
		for(int i=0;i<databases.size();i++)
			databaseComboBox.addItem(databases.get(i));
		disableComponents(false);
	}

	/** Write content of table to current host Derby database */
	private void writeToDerby()
	{
		if(!derby.isConnected())
		{
			JOptionPane.showMessageDialog(this,"Not connected to the Derby database","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		StarTableModel starTableModel=null;
		try
		{
			starTableModel=(StarTableModel)table.getModel();
		}
		catch(ClassCastException e)
		{
			JOptionPane.showMessageDialog(this,"No suitable table to save to Derby database","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		if(starTableModel == null)
		{
			JOptionPane.showMessageDialog(this,"No table to save to Derby database","Error",JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Get table name from user and check it
		String regex = "[a-zA-Z]+[a-zA-Z0-9_]*";// table names, schemas, other identifiers should start with a letter
		// The field checks its text against the regex, so a name such as 2stars is rejected while
		// Stars_2 passes.
		ConstrainedTextField tableNameField=new ConstrainedTextField("Table name",regex);
		
		// Cancel or closing the dialog ends the loop. OK with an invalid name asks again, and a
		// valid name starts the write and returns.
		while(JOptionPane.showConfirmDialog(this,tableNameField,"Table name",JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			if(!tableNameField.valueOkay())
			{
				JOptionPane.showMessageDialog(this,"Problem with table name, should conform to\n"+regex,"Error",JOptionPane.ERROR_MESSAGE);
				continue;// ask for the table name again
			}
			// The model's underlying StarTable is what gets written, not the Swing view of it.
			StarTable starTable=starTableModel.getStarTable();
			// The writer takes the queryWorker slot, so the tab counts as busy and completion runs
			// through queryFinished like a query.
			queryWorker=new DerbyWriterWorker(derby,"","MyDerbyDb",starTable,tableNameField.getText(),queryStatusLabel);
			submitQuery(queryWorker);
			return;
		}
	}
	
	/** Get selected connection from the connection combo box */
	private DbConnection getSelectedConnection(){return (DbConnection) connectionComboBox.getSelectedItem();}

	/** Get selected database from the database combo box */
	private String getSelectedDatabase(){return (String)databaseComboBox.getSelectedItem();}
	
	/** Create and show a QueryBuilder using the information from the
	  * currently selected database. */
	private void useQueryBuilder()
	{
		// Final locals so the local worker class below can read them.
		final DbConnection databaseConnection=getSelectedConnection();
		final String database=getSelectedDatabase();
		final WaitDialog waitDialog=new WaitDialog(this,"Getting schema for "+database+" database...");
		// Fetches the schema off the event thread while the wait dialog is shown.
		class SchemaWorker extends SwingWorker<String,Object>
		{
			Schema schema=null;
			public String doInBackground()
			{
				try
				{schema=databaseConnection.getSchema(database);}
				catch(Exception e){e.printStackTrace();}
				return null;
			}
			/**
			 * Disposing the dialog when the fetch ends is what closes it.
			 */
			@Override protected void done() {waitDialog.dispose();}
			public Schema getSchema(){return schema;}
		};
		SchemaWorker schemaWorker=new SchemaWorker();
		schemaWorker.execute();
		waitDialog.setVisible(true);
		// The schema is read once setVisible returns, after the fetch has finished and disposed
		// the dialog.
		Schema schema=schemaWorker.getSchema(); 
		if(schema==null)
		{
			JOptionPane.showMessageDialog(this,"Unable to get a schema for "+databaseConnection.getName()+"."+database,"Error",JOptionPane.ERROR_MESSAGE);	
			return;
		}
		// The builder receives this panel, through which SQL returns via insertQuery.
		new QueryBuilder(schema,this,title);
	}
	
	/** Insert query into text area, usually called by query builder */
	public void insertQuery(String sql){queryTextArea.setText(sql);}

	/** Delete the file corresponding to the data file URL */
	public void close(){FileUtils.deleteThisFile(dataFileUrl);}

	/** Boolean request as to whether the tab should close */
	public boolean requestClose()
	{
		// The tab is not allowed to close while it has a busy query worker.
		if(queryWorker == null)return true;
		JOptionPane.showMessageDialog(this,"This query tab is busy. Please either cancel the query or wait for its completion","Error",JOptionPane.ERROR_MESSAGE);
		return false;
	}
	
	/** Returns the current title of the tab. */
	public String getTitle(){return title;}
	
	/** Set the tab title. */
	public void setTitle(String title){this.title=title;}

	private void populateDiagnostics(Histogram histogram)
	{
		if(histogram==null)
		{
			setDiagnosticsPanelErrorMessage("No query diagnostics to display");
			return;
		}
		
		// Each histogram bin becomes one slice, with its value truncated to an int.
		List<Slice> list = new ArrayList<Slice>();
		for(int i=0;i<histogram.size();i++)
			list.add(Slice.newSlice((int)histogram.getValue(i), histogram.getLabel(i)));
		// Create size for chart based on panel size
		Dimension panelDimensions=pieChartPanel.getSize();
		int xSize=panelDimensions.width;
		int ySize=panelDimensions.height-30;
		// Each side is capped at 1000 pixels before the area limit below is applied.
		if(xSize>1000)xSize=1000;
		if(ySize>1000)ySize=1000;
		// While total number of pixels is >300K, shrink both dimensions
		// Shrinks both sides by 10 until the image is at most 300,000 pixels, the Google Chart API
		// limit. For example, 1000x970 drops to 560x530 (296,800) after 44 steps.
		while(xSize*ySize>300000)
		{
			xSize-=10;
			ySize-=10;
		}
		
		PieChart chart = GCharts.newPieChart(list);
		chart.setTitle("Query diagnostics. Total time: "+queryTime,com.googlecode.charts4j.Color.BLACK,16);
		chart.setSize(xSize, ySize);
		chart.setThreeD(true);
		// The system property vodb.charts.url, when set, replaces the endpoint charts4j uses to
		// build the chart URL.
		if(System.getProperty("vodb.charts.url")!=null)chart.setURLEndpoint(System.getProperty("vodb.charts.url"));
		// Final so the anonymous worker below can read it.
		final String url=chart.toURLString();
		// The chart image is fetched from the URL built by charts4j, away from the event thread. A
		// read failure leaves the error message in place of a chart.
		new SwingWorker<Image,Object>(){
			protected Image doInBackground() throws IOException {return ImageIO.read(new URL(url));}
			protected void done()
			{
				try{pieChartLabel.setIcon(new ImageIcon(get()));}
				catch(Exception e)
				{
					setDiagnosticsPanelErrorMessage("Unable to show diagnostics (requires Internet connection for charts)");
					return;
				}
				// The placeholder text is cleared only on success, so the chart image is shown
				// alone.
				pieChartLabel.setText("");
			}
		}.execute();
	}
	
	/**
	 * Shows an error icon together with the message; it doubles as the idle placeholder for the
	 * diagnostics tab.
	 */
	private void setDiagnosticsPanelErrorMessage(String message)
	{
		pieChartLabel.setIcon(new ImageIcon(getClass().getResource("/vodb/images/32_error.png"),"ERROR"));
		pieChartLabel.setText(message);
	}
}
