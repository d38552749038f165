/*
 * Finds the table model's numeric columns once, at construction, and offers them in two combo
 * boxes for the x and y axes. A change in either box only repaints; each paint reads both columns
 * from the model afresh, finds their ranges over the rows where both values are numbers, and
 * scales those points into the panel inside a fixed margin. The dialog is application-modal, so
 * showDialog blocks until it is closed.
 */
package vodb.plot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import uk.ac.starlink.table.gui.StarTableModel;

/**
 * A modal dialog drawing a scatter plot of two numeric columns of a table, chosen in two combo
 * boxes on the toolbar.
 */
public class PlotDialog extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;
	private static final int MARGIN = 60;
	private StarTableModel model;
	/**
	 * Parallel to columnIndices: combo box index i shows columnNames entry i and reads model
	 * column columnIndices entry i.
	 */
	private Vector<String> columnNames = new Vector<String>();
	private Vector<Integer> columnIndices = new Vector<Integer>();
	private JComboBox xComboBox;
	private JComboBox yComboBox;
	private JPanel plotPanel;
	
	public PlotDialog(Component parent, StarTableModel model, String title) {
		super(SwingUtilities.getWindowAncestor(parent), "Quick plot: " + title, ModalityType.APPLICATION_MODAL);
		this.model = model;
		
		// only columns holding numbers can be plotted
		for (int i=0; i<model.getColumnCount(); i++) {
			if (Number.class.isAssignableFrom(model.getStarTable().getColumnInfo(i).getContentClass())) {
				columnNames.add(model.getColumnName(i));
				columnIndices.add(i);
			}
		}
		xComboBox = new JComboBox(columnNames);
		yComboBox = new JComboBox(columnNames);
		// Starts y on the second numeric column so the two axes differ; with a single numeric
		// column both boxes show it.
		if (columnNames.size() > 1) yComboBox.setSelectedIndex(1);
		xComboBox.addActionListener(this);
		yComboBox.addActionListener(this);
		
		Toolbar toolbar = new Toolbar();
		toolbar.addToolbarComponentButtonLeft(xComboBox, "Column along the x axis");
		toolbar.addToolbarComponentButtonLeft(yComboBox, "Column along the y axis");
		
		plotPanel = new JPanel() {
			private static final long serialVersionUID = 1L;
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				paintPlot(g, getWidth(), getHeight());
			}
		};
		plotPanel.setBackground(Color.white);
		
		add(toolbar, BorderLayout.NORTH);
		add(plotPanel, BorderLayout.CENTER);
		setSize(600, 500);
		setLocationRelativeTo(parent);
	}
	
	public void showDialog() {
		setVisible(true);
	}
	
	public void actionPerformed(ActionEvent e) {
		plotPanel.repaint();
	}
	
	/** @return the column's values as doubles, NaN where a cell holds no number */
	private double[] getValues(JComboBox comboBox) {
		double[] values = new double[model.getRowCount()];
		// Maps the combo index back to the model column; a null or non-numeric cell becomes NaN.
		int col = columnIndices.get(comboBox.getSelectedIndex());
		for (int row=0; row<values.length; row++) {
			Object value = model.getValueAt(row, col);
			values[row] = (value instanceof Number) ? ((Number) value).doubleValue() : Double.NaN;
		}
		return values;
	}
	
	private void paintPlot(Graphics g, int width, int height) {
		if (columnNames.size() < 1) {
			g.drawString("No numeric columns to plot", MARGIN, MARGIN);
			return;
		}
		double[] x = getValues(xComboBox);
		double[] y = getValues(yComboBox);
		// Starting from the opposite extremes lets the first usable point set all four bounds; if
		// no row has both values numeric, xMin stays above xMax, which the check below catches.
		double xMin = Double.MAX_VALUE, xMax = -Double.MAX_VALUE, yMin = Double.MAX_VALUE, yMax = -Double.MAX_VALUE;
		for (int i=0; i<x.length; i++) {
			if (Double.isNaN(x[i]) || Double.isNaN(y[i])) continue;
			xMin = Math.min(xMin, x[i]);
			xMax = Math.max(xMax, x[i]);
			yMin = Math.min(yMin, y[i]);
			yMax = Math.max(yMax, y[i]);
		}
		int plotWidth = width - 2 * MARGIN;
		int plotHeight = height - 2 * MARGIN;
		
		// axes, labelled with the column names and their ranges
		g.setColor(Color.black);
		g.drawRect(MARGIN, MARGIN, plotWidth, plotHeight);
		g.drawString((String) xComboBox.getSelectedItem(), width / 2 - 20, height - MARGIN / 3);
		g.drawString((String) yComboBox.getSelectedItem(), 5, MARGIN - 10);
		if (xMin > xMax) {
			g.drawString("No points to plot", MARGIN + 10, MARGIN + 20);
			return;
		}
		g.drawString("" + xMin, MARGIN, height - MARGIN + 15);
		g.drawString("" + xMax, width - MARGIN - 40, height - MARGIN + 15);
		g.drawString("" + yMin, 5, height - MARGIN);
		g.drawString("" + yMax, 5, MARGIN + 10);
		
		// a single value along an axis is drawn in the middle
		double xRange = (xMax > xMin) ? xMax - xMin : 1;
		double yRange = (yMax > yMin) ? yMax - yMin : 1;
		g.setColor(Color.blue);
		for (int i=0; i<x.length; i++) {
			if (Double.isNaN(x[i]) || Double.isNaN(y[i])) continue;
			// With MARGIN 60 and a 600-pixel-wide panel, plotWidth is 480, so for xMin 0 and xMax
			// 10 a value of 5 lands at 60 + 0.5 * 480 = 300.
			int px = MARGIN + (int) ((xMax > xMin ? (x[i] - xMin) / xRange : 0.5) * plotWidth);
			// Screen y grows downward, so the fraction is subtracted from the bottom edge MARGIN +
			// plotHeight, putting yMin at the bottom.
			int py = MARGIN + plotHeight - (int) ((yMax > yMin ? (y[i] - yMin) / yRange : 0.5) * plotHeight);
			g.fillOval(px - 2, py - 2, 4, 4);
		}
	}
}
