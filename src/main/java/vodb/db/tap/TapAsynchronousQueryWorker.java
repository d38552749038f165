/*
 * Runs an ADQL query as an asynchronous UWS job on a TAP service. It submits and starts the job,
 * waits for its result table, wraps that in a StarTableModel and saves it as a temporary VOTable
 * file whose URL becomes dataFileUrl. The uwsJob field is shared between the background run and
 * cancel, so a cancel can post ABORT to the server-side job.
 */
package vodb.db.tap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.swing.JLabel;

import uk.ac.starlink.table.StoragePolicy;
import uk.ac.starlink.table.gui.StarTableModel;
import uk.ac.starlink.util.ContentCoding;
import uk.ac.starlink.vo.TapQuery;
import uk.ac.starlink.vo.UwsJob;
import uk.ac.starlink.votable.VOTableWriter;

import vodb.io.FileUtils;

public class TapAsynchronousQueryWorker extends TapQueryWorker
{
    /**
     * Null until submitAsync succeeds; while it is null, cancelJob does nothing.
     */
    UwsJob uwsJob;
    
    public TapAsynchronousQueryWorker(URL baseUrl, String dataSetName, String adql, JLabel queryInfoLabel)
    {
        super(baseUrl, dataSetName, adql, queryInfoLabel);
        uwsJob = null;
    }
    
    private void cancelJob()
    {
        if (uwsJob==null)
            return;
            
        try {
            setStatus("Aborting asynchronous TAP query");
            // Posting the ABORT phase asks the server to stop the job; a failure is only reported
            // through setError.
            uwsJob.postPhase("ABORT");
        } catch (IOException e) {
            setError("Unable to abort asynchronous job\n" + e.getMessage());
        }
    }

    /* The wait on the job may not end when interrupted, so the job is aborted here. */
    @Override
    public void cancel()
    {
        cancelJob();
        super.cancel();
    }

    @Override
    protected String doInBackground()
    {
        setStatus("Running asynchronous TAP query");
        
        try {
            uwsJob = tapQuery.submitAsync();
            // The job is flagged for deletion on exit before it is started, so the server-side job
            // is cleaned up once the results have been read.
            uwsJob.setDeleteOnExit(true);
            uwsJob.start();
        } catch (IOException e) {
            setError("Unable to submit asynchronous job\n" + e.getMessage());
            return "";
        }
        
        try {
            // Polls the job every 500 ms and stores the result with disk-preferred storage; on an
            // error starTable stays null, and the method returns early below.
            starTable = TapQuery.waitForResult(uwsJob, ContentCoding.NONE, StoragePolicy.PREFER_DISK, 500);
        } catch (IOException e) {
            setError("Problem waiting for asynchronous job\n" + e.getMessage());
        } catch (InterruptedException e) {
            setError("Problem waiting for asynchronous job\n" + e.getMessage());
            // An interrupt that comes from a cancel also aborts the job on the server, since the
            // local wait alone would not stop it.
            if (isCancelled())
                cancelJob();
        }
        
        if (starTable==null)
            return "";

        // Cancellation is checked between steps, so a cancelled worker neither builds the model
        // nor writes the file.
        if (isCancelled())
            return "";
            
        setStatus("Populating table with TAP results");
        starTableModel = new StarTableModel(starTable);

        if (isCancelled())
            return "";

        /* Now save the results as an XML file on disk. */
        setStatus("Saving VOTable to file");
        VOTableWriter voTableWriter = new VOTableWriter();
        String temporaryFilePath = FileUtils.getTemporaryXMLFilePath(FileUtils.FORMAT_VOTABLE);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(temporaryFilePath);
            voTableWriter.writeStarTable(starTable, fileOutputStream);
            fileOutputStream.close();
            // dataFileUrl is set only after the file is fully written; on an I/O error it keeps
            // its earlier value, while the table model is still kept.
            dataFileUrl = new File(temporaryFilePath).toURI().toURL();
        } catch (IOException e) {
            System.out.println("* ERROR: could not save TAP asynchronous query to file");
            e.printStackTrace();
        }
            
        return "";
    }
}
