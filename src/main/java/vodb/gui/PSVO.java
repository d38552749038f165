/*
 * Entry point for the Pan-STARRS variant: the superclass loads the PSVO configuration, then the
 * Pan-STARRS connection is registered.
 */
package vodb.gui;

import java.awt.HeadlessException;

public class PSVO extends VODb {
	private static final long serialVersionUID = 1L;
	
	public PSVO() throws HeadlessException {
		super("/vodb/settings/configs/PSVO.xml");
		connectionManager.addPanSTARRSConnection(false);
	}

	public static void main(String[] args) {
		new PSVO();
	}
}
