package vodb.db.panstarrs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;
import javax.xml.soap.SOAPBody;

import vodb.io.FileUtils;

/**
 * Runs a query through the slow queue into a temporary MyDB table, exports that table to FITS,
 * downloads it and loads it locally.
 */
public class SlowQueue extends PanSTARRSQueueWorker
{
	private String jobID = null;

	public SlowQueue(PanSTARRSConnection panSTARRSConnection, String sql, String database, String dataSetName, JLabel queryInfoLabel)
	{
		super(panSTARRSConnection, sql, database, dataSetName, queryInfoLabel);
	}

	public String getJobID()
	{
		return jobID;
	}

	/**
	 * Only the first whitespace-bounded "FROM" or "from" is rewritten, so "SELECT ra FROM t"
	 * becomes "SELECT ra INTO psvo_123 FROM t". A mixed-case "From" is left unchanged.
	 */
	private String rewriteSlowQuery(String sql, String mydbTableName)
	{
		return sql.replaceFirst("\\s(FROM|from)\\s", " INTO " + mydbTableName + " FROM ");
	}

	/**
	 * Polls every 500 ms and prints the status only when it changes. An interrupt returns
	 * JOB_CANCELLED, one of the final states, so the caller stops waiting.
	 */
	private int waitForJob(String message)
	{
		// Starts at -999 so that the first polled status is printed.
		int currentStatus, previousStatus = -999;

		/* Poll until the job reaches one of the final states or a connection error (-1). */
		while ((currentStatus = panSTARRSConnection.getJobStatus(jobID)) != panSTARRSConnection.JOB_FAILED &&
			   currentStatus != panSTARRSConnection.JOB_FINISHED &&
			   currentStatus != panSTARRSConnection.JOB_CANCELLED &&
			   currentStatus != -1)
		{
			if (currentStatus != previousStatus)
				System.out.println("* " + message + " ('" +
					panSTARRSConnection.getStatusString(currentStatus) + "\')");

			previousStatus = currentStatus;

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				System.out.println("* Slow queue waitForJob() sleep interrupted");
				return panSTARRSConnection.JOB_CANCELLED;
			}
		}

		return currentStatus;
	}

	@Override
	public String doInBackground()
	{
		int jobStatus;

		URLConnection urlConnect;
		OutputStream output;
		InputStream input;

		int bytesRead = 0;

		/* Size of the buffer used to download the file. */
		int BUFFER_SIZE = 10000;
		// The download is copied in 10000-byte chunks.
		byte[] buffer = new byte[BUFFER_SIZE];

		// The table name is based on the current time in milliseconds, e.g. "psvo_123".
		String mydbTableName = "psvo_" + System.currentTimeMillis();

		sql = rewriteSlowQuery(sql, mydbTableName);

		setStatus("Submitting query to slow queue");
		if ((jobID = panSTARRSConnection.submitSlowQuery(database, sql)) == null)
		{
			setError("Could not submit query");
			return "";
		}

		setAsynchronousID(jobID);

		setStatus("Running query");
		jobStatus = waitForJob("Running query");
		SOAPBody job = panSTARRSConnection.getJobFull(jobID);
		// Only JOB_FINISHED counts as success; any other final status is reported as an error
		// taken from the job.
		if (jobStatus != panSTARRSConnection.JOB_FINISHED)
		{
			setError(panSTARRSConnection.getJobError(job));
			return "";
		}

		/* Slow job has returned OK. Now dump the MyDB table to FITS. */
		jobID = panSTARRSConnection.dumpMyDBTableToFITS(database, mydbTableName);
		setStatus("Exporting MyDB results to file");
		jobStatus = waitForJob("Exporting MyDB results to file");

		/* Now delete the MyDB table on the server. */
		setStatus("Deleting server MyDB table");
		panSTARRSConnection.deleteMyDBTable(mydbTableName);

		job = panSTARRSConnection.getJobFull(jobID);
		if (jobStatus != panSTARRSConnection.JOB_FINISHED)
		{
			setError(panSTARRSConnection.getJobError(job));
			return "";
		}
		String location = panSTARRSConnection.getJobOutputLocation(job);
		if (location == null)
		{
			setError("Could not obtain file location");
			return "";
		}

		try {
			dataFileUrl = new URL(location);
		} catch (MalformedURLException ex) {
			setError("Malformed URL:\n" + location);
			return "";
		}

		String temporaryFilePath = FileUtils.getTemporaryXMLFilePath(FileUtils.FORMAT_FITS);

		/* Download the FITS file. */
		setStatus("Downloading FITS file");
		try {
			urlConnect = dataFileUrl.openConnection();
			input = urlConnect.getInputStream();
			try {
				output = new FileOutputStream(temporaryFilePath);
				try {
					while ((bytesRead = input.read(buffer)) != -1)
						output.write(buffer, 0, bytesRead);
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					output.close();
				}
			} finally {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			setError("Could not download FITS file");
			return "";
		}

		/* Change the URL to be the local file, then populate the
		 * table model. */
		try {
			dataFileUrl = new File(temporaryFilePath).toURI().toURL();
		} catch (MalformedURLException ex) {
			setError("Malformed URL:\n" + temporaryFilePath);
			return "";
		}

		setStatus("Loading FITS into table");
		// Always returns ""; results are passed on through dataFileUrl and the table model.
		generateStarTableModel();
		return "";
	}

	@Override
	public void cancel()
	{
		/* If there's still a job ID stored then must mean the job is still waiting
		 * to complete, so cancel that. */
		String jobID = getJobID();
		// When no job was ever submitted this returns without reaching super.cancel().
		if (jobID == null)
			return;
		else
		{
			System.out.println("* Cancelling slow queue job: " + jobID);
			panSTARRSConnection.cancelJob(jobID);
		}

		super.cancel();
	}
}
