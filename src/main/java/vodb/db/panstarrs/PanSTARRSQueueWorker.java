/*
 * Base for PSPS query workers, holding the connection that FastQueue uses to send its job and read
 * the results.
 */
package vodb.db.panstarrs;

import javax.swing.JLabel;

import vodb.gui.query.QueryWorker;

public abstract class PanSTARRSQueueWorker extends QueryWorker {

	protected PanSTARRSConnection panSTARRSConnection;
	
	public PanSTARRSQueueWorker(PanSTARRSConnection panSTARRSConnection, String query, String database, String name, JLabel statusLabel) {
		super(query, database, name, statusLabel);
		this.panSTARRSConnection = panSTARRSConnection;
	}
}
