package vodb.gui.query;

/**
 * Represents an object which can be the target of the user converting and choosing a query.
 *
 *
 */
public interface QueryBuilderListener {
	public void insertQuery(final String query);
}
