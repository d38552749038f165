/*
 * Runs an ADQL query synchronously against a TAP service, wraps the returned table in a
 * StarTableModel and writes it to a temporary VOTable file whose file URL becomes dataFileUrl.
 * Cancellation is only checked after the query returns, between the later steps.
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
import uk.ac.starlink.votable.VOTableWriter;

import vodb.io.FileUtils;

public class TapSynchronousQueryWorker extends TapQueryWorker
{
    public TapSynchronousQueryWorker(URL baseUrl, String dataSetName, String adql, JLabel queryInfoLabel)
    {
        super(baseUrl, dataSetName, adql, queryInfoLabel);
    }

    @Override
    protected String doInBackground()
    {
        setStatus("Running synchronous TAP query");
        
        /* Run the query, with caching set to PREFER_DISK. */
        try {
            // Blocks until the service answers; on an I/O error starTable keeps its earlier value
            // and the error is recorded.
            starTable = tapQuery.executeSync(StoragePolicy.PREFER_DISK, ContentCoding.NONE);
        } catch (IOException e) {
            e.printStackTrace();
            setError("Problem executing synchronous query\n" + e.getMessage());
        }
        
        // Without a result table there is nothing to show, so the worker returns with only the
        // error set.
        if (starTable==null)
            return "";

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
            // dataFileUrl is set only after the stream has closed; if writing fails it keeps its
            // earlier value, but the model built above stays in place.
            dataFileUrl = new File(temporaryFilePath).toURI().toURL();
        } catch (IOException e) {
            System.out.println("* ERROR: could not save TAP synchronous query to file");
            e.printStackTrace();
        }
        
        return "";
    }
}
