/*
 * Signals a 401 reply to a TAP tables request; TapConnection catches it to ask for credentials.
 */
package vodb.db.tap;

public class UnauthorizedException extends Exception
{
}
