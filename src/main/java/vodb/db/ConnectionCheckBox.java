/*
 * A check box whose HTML text shows the connection's icon, its bold name and its description. It
 * keeps the ConnectionMeta, so a ticked box can be traced back to its connection.
 */
package vodb.db;

import javax.swing.JCheckBox;

public class ConnectionCheckBox extends JCheckBox {
	
	private static final long serialVersionUID = 1L;
	private ConnectionMeta connectionMeta;
	
	public ConnectionCheckBox(ConnectionMeta meta) {
		this.connectionMeta = meta;
		
		setBorderPainted(true);
		
		setText("<html>" +
				"<img src=\"" + meta.getIconUrl() + "\" alt=\"database icon\">" +
				"<b><font size=\"5\">" + meta.getName() + "</font></b><br>" +
				meta.getDescription() +
				"</html>");
	}
	
	public ConnectionMeta getConnectionMeta() {
		return connectionMeta;
	}
	
}
