/*
 * A checked exception with no fields or constructors of its own.
 */
package vodb.db.panstarrs;

public class TermsException extends Exception
{
	private static final long serialVersionUID = 1L;
}
