package vodb.gui;

import static vodb.gui.Gui.*;

import java.lang.reflect.Field;
import java.net.URL;

import javax.swing.JTabbedPane;

import vodb.gui.query.QueryPanel;

/** For the Exit test, in a process of its own: a query with a result file, then File > Exit. */
public class ExitMain {
	public static void main(String[] args) throws Exception {
		VODb vodb = new VODb("/vodb/settings/configs/VODb.xml");
		QueryPanel panel = newQueryTab(vodb);
		runQuery(panel, "Derby", "SELECT NAME FROM CONNECTIONS");
		Field field = QueryPanel.class.getDeclaredField("dataFileUrl");
		field.setAccessible(true);
		System.out.println("DATA FILE " + ((URL) field.get(panel)).getPath());
		JTabbedPane tabs = tabs(vodb);
		later(() -> menuItem(vodb, "File", "Exit").doClick());
		Thread.sleep(60000);
		System.out.println("Still running " + tabs.getTabCount());
	}
}
