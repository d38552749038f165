package vodb.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import vodb.gui.query.EditorPane;
import vodb.gui.query.QueryPanel;
import vodb.gui.table.Table;

/**
 * Test helpers: one program for the whole test JVM, started as its main does, and ways to find,
 * press and wait for its components.
 */
public class Gui {
	private static VODb vodb;
	
	/** The program, started once with user.home inside target/ and a fresh ~/.vodb. */
	public static synchronized VODb vodb() throws Exception {
		if (vodb == null) {
			deleteTree(new File(System.getProperty("user.home"), ".vodb"));
			vodb = new VODb("/vodb/settings/configs/VODb.xml");
		}
		return vodb;
	}
	
	public static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) for (File child : children) deleteTree(child);
		file.delete();
	}
	
	public static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		SwingUtilities.invokeAndWait(() -> {
			try { result.set(callable.call()); } catch (Exception e) { error.set(e); }
		});
		if (error.get() != null) throw error.get();
		return result.get();
	}
	
	public static void run(Runnable runnable) throws Exception {
		SwingUtilities.invokeAndWait(runnable);
	}
	
	/** For actions that open a modal dialog: the dialog is then answered from this thread. */
	public static void later(Runnable runnable) {
		SwingUtilities.invokeLater(runnable);
	}
	
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				for (Window w : Window.getWindows()) if (w.isShowing()) System.out.println("SHOWING " + w);
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && test.test((T) child)) return (T) child;
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}
	
	public static <T extends Component> T find(Container root, Class<T> type) {
		return find(root, type, c -> true);
	}
	
	public static AbstractButton button(Container root, String tipOrText) {
		return find(root, AbstractButton.class, b -> tipOrText.equals(b.getToolTipText()) || tipOrText.equals(b.getText()));
	}
	
	/** Waits for a showing window of this type whose title starts with the text. */
	public static <T extends Window> T window(Class<T> type, String title) throws Exception {
		AtomicReference<T> found = new AtomicReference<T>();
		waitFor("window " + title, () -> {
			for (Window w : Window.getWindows()) {
				String t = (w instanceof JDialog) ? ((JDialog) w).getTitle() : (w instanceof java.awt.Frame) ? ((java.awt.Frame) w).getTitle() : "";
				if (type.isInstance(w) && w.isShowing() && t != null && t.startsWith(title)) {
					found.set(type.cast(w));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}
	
	/** Waits for a showing dialog with this title and presses its button. */
	public static void answer(String title, String buttonText) throws Exception {
		JDialog dialog = window(JDialog.class, title);
		run(() -> button(dialog, buttonText).doClick());
	}
	
	/** Closes the dialog by its window control, then tells whether a question or message dialog shows. */
	public static boolean closeAndLookForDialogs(JDialog dialog) throws Exception {
		run(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		run(() -> {});
		return onEdt(() -> {
			for (Window w : Window.getWindows()) if (w instanceof JDialog && w.isShowing() && find((JDialog) w, JOptionPane.class) != null) return true;
			return false;
		});
	}
	
	/** The main tabbed pane of the program: the query tabs and the '+' tab. */
	public static JTabbedPane tabs(VODb vodb) {
		return find(vodb.getContentPane(), JTabbedPane.class, t -> t.getTabPlacement() == JTabbedPane.TOP);
	}
	
	/** Opens a query tab as the user does, by clicking the '+' tab, and returns its panel. */
	public static QueryPanel newQueryTab(VODb vodb) throws Exception {
		JTabbedPane tabs = tabs(vodb);
		return onEdt(() -> {
			tabs.setSelectedIndex(tabs.getTabCount() - 1);
			tabs.dispatchEvent(new java.awt.event.MouseEvent(tabs, java.awt.event.MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, 10, 10, 1, false));
			return (QueryPanel) tabs.getSelectedComponent();
		});
	}
	
	/** The label after " : " under the editor, where the worker writes its status. */
	public static JLabel statusLabel(QueryPanel panel) {
		JLabel colon = find(panel, JLabel.class, l -> " : ".equals(l.getText()));
		Container parent = colon.getParent();
		return (JLabel) parent.getComponent(parent.getComponentCount() - 1);
	}
	
	/** Chooses the connection by name, types the SQL and submits it; then waits for the worker's end. */
	public static String runQuery(QueryPanel panel, String connection, String sql, String... answers) throws Exception {
		type(panel, connection, sql);
		return submit(panel, "Submit query", answers);
	}
	
	/** Chooses the connection by name and types the SQL. */
	public static void type(QueryPanel panel, String connection, String sql) throws Exception {
		run(() -> {
			JComboBox<?> box = find(panel, JComboBox.class, b -> "Select a connection".equals(b.getToolTipText()));
			for (int i=0; i<box.getItemCount(); i++) {
				if (box.getItemAt(i).toString().equals(connection)) box.setSelectedIndex(i);
			}
			find(panel, EditorPane.class).setText(sql);
		});
	}
	
	/** Presses a button of the panel that starts a worker, answers dialogs by button text, and waits. */
	public static String submit(QueryPanel panel, String button, String... answers) throws Exception {
		JLabel status = statusLabel(panel);
		run(() -> status.setText(""));
		later(() -> button(panel, button).doClick());
		for (int i=0; i+1<answers.length; i+=2) answer(answers[i], answers[i+1]);
		waitFor("the query's end", () -> status.getText().matches("Complete|Error|Cancelled") && button(panel, "Submit query") != null);
		return onEdt(() -> status.getText());
	}
	
	/** The item of the program's menu bar, found by the menu's and the item's texts. */
	public static JMenuItem menuItem(VODb vodb, String menu, String item) {
		for (int i=0; i<vodb.getJMenuBar().getMenuCount(); i++) {
			JMenu m = vodb.getJMenuBar().getMenu(i);
			if (m == null || !menu.equals(m.getText())) continue;
			for (int j=0; j<m.getItemCount(); j++) {
				if (m.getItem(j) != null && item.equals(m.getItem(j).getText())) return m.getItem(j);
			}
		}
		return null;
	}
	
	public static Table table(QueryPanel panel) {
		return find(panel, Table.class);
	}
}
