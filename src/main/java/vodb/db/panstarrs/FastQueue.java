/*
 * Runs one query against PSPS on a background worker and turns the reply into a table. It sends
 * the SQL through executeQuickJob, saves the returned text as a VOTable file with
 * SOAPResultsConverter, then loads that file with generateStarTableModel, reporting each stage
 * through setStatus. It checks for cancellation between stages, and any failure sets an error
 * message and ends with an empty string.
 */
package vodb.db.panstarrs;

import java.io.IOException;

import javax.swing.JLabel;
import javax.xml.stream.XMLStreamException;

import vodb.io.SOAPResultsConverter;

public class FastQueue extends PanSTARRSQueueWorker {
	
	/**
	 * Set only when the failed reply mentions the queue time limit, so callers can tell this case
	 * apart through isExceededQueueTime.
	 */
	private boolean exceededQueueTime = false;

	public FastQueue(PanSTARRSConnection pspsConnection, String query, String database, String name, JLabel statusLabel) {
		super(pspsConnection, query, database, name, statusLabel);
	}

	@Override
	public String doInBackground() {
		setStatus("Running query and downloading results");
		String results = panSTARRSConnection.executeQuickJob(database, sql);
		if (results == null) {
			setError("Could not submit query");
			return "";
		}
		if (isCancelled()) {
			return "";
		}
		setStatus("Converting results to VOTable");
		try {
			dataFileUrl = SOAPResultsConverter.saveSOAPResultsAsVOTable(results, name);
		} catch (IOException e) {
			// The server message is taken as the text between the first two '--->' markers, e.g.
			// 'a--->Bad column--->b' gives 'Bad column'; otherwise the whole reply becomes the
			// error.
			int firstIndex = results.indexOf("--->")+4;
			int secondIndex = results.indexOf("--->", firstIndex);
			if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
				setError(results.substring(firstIndex, secondIndex));
			} else {
				setError(results);
			}
			// Checked last so this fixed message replaces whichever error was set just above.
			if (results.indexOf("Query exceeds queue time") != -1) {
				exceededQueueTime = true;
				setError("Query exceeds queue time");
			}
			return "";
		} catch (XMLStreamException e) {
			setError("Could not create VOTable file");
			return "";
		}
		if (isCancelled()) {
			return "";
		}
		setStatus("Loading VOTable file into table");
		generateStarTableModel();
		return "";
	}
	
	public boolean isExceededQueueTime() {
		return exceededQueueTime;
	}
}
