/*
 * Shows a window that lists the schema's table names; choosing one rebuilds a panel of tick boxes,
 * one per column, and each tick is written straight into that Column's selected flag. Because the
 * flags live on the schema's Column objects, ticks made earlier show again when the same table is
 * chosen again. Insert reads the chosen table, its ticked columns and the condition text, builds a
 * QueryExpression, passes its text to the listener's insertQuery and disposes the window. The
 * constructor itself makes the window visible.
 */
package PSQB;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import calnerix.sqleonardo.querybuilder.syntax.QueryExpression;
import calnerix.sqleonardo.querybuilder.syntax.QueryTokens;

import vodb.db.Column;
import vodb.db.Schema;
import vodb.db.Table;
import vodb.gui.query.QueryBuilderListener;

/**
 * A window listing the tables of a schema. The columns of the chosen table can be ticked and a
 * condition typed; "Insert" hands the SQL to the listener and closes the window.
 */
public class QueryBuilder extends JFrame implements ActionListener, ListSelectionListener {
	private static final long serialVersionUID = 1L;
	private static final String ACTION_INSERT = "insert";
	private Schema schema;
	private QueryBuilderListener listener;
	private JList tableList;
	/**
	 * A GridLayout with zero rows gives one row per tick box, whatever the column count.
	 */
	private JPanel columnsPanel = new JPanel(new GridLayout(0, 1));
	private JTextField conditionField = new JTextField();
	
	public QueryBuilder(Schema schema, QueryBuilderListener listener, String title) {
		super("Query builder: " + title);
		this.schema = schema;
		this.listener = listener;
		
		Vector<String> names = new Vector<String>();
		for (int i=0; i<schema.getTableCount(); i++) {
			names.add(schema.getTables().get(i).getName());
		}
		tableList = new JList(names);
		tableList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableList.addListSelectionListener(this);
		
		// the columns stay at the top of their pane
		JPanel columnsHolder = new JPanel(new BorderLayout());
		columnsHolder.add(columnsPanel, BorderLayout.NORTH);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tableList), new JScrollPane(columnsHolder));
		splitPane.setDividerLocation(200);
		
		JPanel conditionPanel = new JPanel(new BorderLayout());
		conditionPanel.add(new JLabel("WHERE  "), BorderLayout.WEST);
		conditionPanel.add(conditionField, BorderLayout.CENTER);
		JButton insertButton = new JButton("Insert");
		insertButton.setActionCommand(ACTION_INSERT);
		insertButton.addActionListener(this);
		conditionPanel.add(insertButton, BorderLayout.EAST);
		
		add(splitPane, BorderLayout.CENTER);
		add(conditionPanel, BorderLayout.SOUTH);
		setSize(600, 400);
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	private Table getSelectedTable() {
		// The list holds names only, so the Table is fetched back from the schema by name; null
		// means no row is chosen, and both callers return early on it.
		if (tableList.getSelectedValue() == null) return null;
		return schema.findTable((String) tableList.getSelectedValue());
	}
	
	/** Lists the columns of the chosen table, each with a tick. */
	public void valueChanged(ListSelectionEvent e) {
		// Skips the events sent while the selection is still moving, so the panel is rebuilt once
		// per choice.
		if (e.getValueIsAdjusting()) return;
		columnsPanel.removeAll();
		Table table = getSelectedTable();
		if (table != null) {
			Vector<Column> columns = table.getColumns();
			for (int i=0; i<columns.size(); i++) {
				final Column column = columns.get(i);
				String text = column.getName() + "  (" + column.getType();
				// The unit is added only when it is non-empty, so a column ra of type double with
				// unit deg reads ra  (double, deg), and without a unit ra  (double).
				if (column.getUnit() != null && !column.getUnit().equals("")) text += ", " + column.getUnit();
				text += ")";
				if (column.isPrimaryKey()) text = "<html><b>" + text + "  primary key</b></html>";
				final JCheckBox checkBox = new JCheckBox(text, column.isSelected());
				if (column.getDescription() != null && !column.getDescription().equals("")) checkBox.setToolTipText(column.getDescription());
				checkBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The tick goes straight to the Column, which is what actionPerformed
						// reads later.
						column.setSelected(checkBox.isSelected());
					}
				});
				columnsPanel.add(checkBox);
			}
		}
		// Needed after removeAll and add so the new boxes are laid out and the old ones are
		// cleared from the screen.
		columnsPanel.revalidate();
		columnsPanel.repaint();
	}
	
	/** Builds the SQL of the chosen table, its ticked columns and the condition. */
	public void actionPerformed(ActionEvent e) {
		if (!e.getActionCommand().equals(ACTION_INSERT)) return;
		Table table = getSelectedTable();
		// With no table chosen the click does nothing and the window stays open.
		if (table == null) return;
		
		QueryExpression query = new QueryExpression();
		QueryTokens.Table from = new QueryTokens.Table(table.getName());
		query.from(from);
		Vector<Column> columns = table.getColumns();
		for (int i=0; i<columns.size(); i++) {
			// With nothing ticked the SELECT list stays empty and is written as *; with ra and dec
			// ticked on table Object and condition ra > 10 the text is SELECT ra, dec FROM Object
			// WHERE ra > 10, the unaliased table leaving the column names bare.
			if (columns.get(i).isSelected()) query.select(new QueryTokens.Column(from, columns.get(i).getName()));
		}
		query.where(conditionField.getText());
		listener.insertQuery(query.toString());
		dispose();
	}
}
