/*
 * Installs a JVM-wide java.net Authenticator that answers every password request with one fixed
 * user name and password; installInstance builds the credentials once through createAuthentication
 * and then registers the new instance with setDefault.
 */
package vodb.io;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * An Authenticator that supplies a fixed user name and password.
 */
public class HTTPAuthenticator extends Authenticator
{
  private final PasswordAuthentication authentication_;
  
  /**
   * Private, so installInstance is the only way to create and register one.
   */
  private HTTPAuthenticator(final String username, final String password)
  {
    authentication_ = createAuthentication(username, password);
  }
  
  @Override
  protected PasswordAuthentication getPasswordAuthentication()
  {
    return authentication_;
  }
  
  public static PasswordAuthentication createAuthentication
    (final String username, final String password)
  {
    // A null password throws NullPointerException here, so installInstance stops before replacing
    // the default Authenticator.
    return new PasswordAuthentication(username, password.toCharArray());
  }
  
  public static void installInstance(final String username, final String password)
  {
    HTTPAuthenticator instance = new HTTPAuthenticator(username, password);
    
    if (instance.getPasswordAuthentication() != null)
      setDefault(instance);
  }
}
