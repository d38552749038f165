package vodb.io;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.astrogrid.samp.Client;

/**
 * Combo box model over a list of SAMP clients. Entry 0 is "All clients"; the other entries are the
 * names of the clients in the wrapped list, and follow it as clients come and go.
 */
public class SAMPComboBoxModel extends AbstractListModel implements ComboBoxModel, ListDataListener {
	private static final long serialVersionUID = 1L;
	public static final String ALL_CLIENTS = "All clients";
	
	private ListModel clients;
	private Object selectedItem = ALL_CLIENTS;
	
	public SAMPComboBoxModel(ListModel clients) {
		this.clients = clients;
		clients.addListDataListener(this);
	}
	
	public int getSize() {
		return clients.getSize() + 1;
	}
	
	public Object getElementAt(int index) {
		if (index == 0) return ALL_CLIENTS;
		Client client = (Client) clients.getElementAt(index - 1);
		// A client that has not declared a name is shown by its ID
		String name = (client.getMetadata() == null) ? null : client.getMetadata().getName();
		return (name == null) ? client.getId() : name;
	}
	
	public Object getSelectedItem() {
		return selectedItem;
	}
	
	public void setSelectedItem(Object item) {
		selectedItem = item;
		fireContentsChanged(this, -1, -1);
	}
	
	/**
	 * @return the selected client, or null when "All clients" (or nothing) is selected
	 */
	public Client getClient() {
		for (int i=1; i<getSize(); i++) {
			if (getElementAt(i).equals(selectedItem)) return (Client) clients.getElementAt(i - 1);
		}
		return null;
	}
	
	public void intervalAdded(ListDataEvent e) {
		fireIntervalAdded(this, e.getIndex0() + 1, e.getIndex1() + 1);
	}
	
	public void intervalRemoved(ListDataEvent e) {
		fireIntervalRemoved(this, e.getIndex0() + 1, e.getIndex1() + 1);
	}
	
	public void contentsChanged(ListDataEvent e) {
		fireContentsChanged(this, e.getIndex0() + 1, e.getIndex1() + 1);
	}
}
