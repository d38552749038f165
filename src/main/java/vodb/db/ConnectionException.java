/*
 * A checked exception that holds a reason. The reason is not passed to Exception, so getMessage()
 * returns null.
 */
package vodb.db;

public class ConnectionException extends Exception {
  private static final long serialVersionUID = 1L;
  private String reason;

  public ConnectionException(String reason) {
    this.reason = reason;
  }

  public String getReason() {
    return reason;
  }
}
