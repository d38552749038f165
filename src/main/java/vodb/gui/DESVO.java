/*
 * Entry point for the DES variant: the superclass loads the DESVO XML configuration, then two
 * Oracle JDBC connections are registered with the inherited connection manager.
 */
package vodb.gui;

import java.awt.HeadlessException;

public class DESVO extends VODb {
	private static final long serialVersionUID = 1L;

	public DESVO() throws HeadlessException {
		super("/vodb/settings/configs/DESVO.xml");
        connectionManager.addJDBCConnection("jdbc:oracle:thin:@dbhost-a.example:1521:SURVEYDB1", "DESMunich", "Dark Energy Survey, Munich Db", false);
        connectionManager.addJDBCConnection("jdbc:oracle:thin:@//dbhost-b.example:1521/desoper", "DESIllinois", "Dark Energy Survey, Illinois Db", false);

	}

	public static void main(String[] args) {
		new DESVO();
	}
}
