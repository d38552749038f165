package vodb.plot;

import java.util.Vector;

/**
 * Labelled bins in the order they were first added, e.g. the time spent in each stage of a query.
 */
public class Histogram {
	private String title;
	private String xAxisLabel;
	private String yAxisLabel;
	private Vector<String> labels = new Vector<String>();
	private Vector<Long> values = new Vector<Long>();
	
	public Histogram(String title, String xAxisLabel, String yAxisLabel) {
		this.title = title;
		this.xAxisLabel = xAxisLabel;
		this.yAxisLabel = yAxisLabel;
	}
	
	/**
	 * Adds the value to the bin with this label; a new label makes a new bin at the end.
	 */
	public void add(String label, long value) {
		int index = labels.indexOf(label);
		if (index < 0) {
			labels.add(label);
			values.add(value);
		} else {
			values.set(index, values.get(index) + value);
		}
	}
	
	public int size() {
		return labels.size();
	}
	
	public String getLabel(int index) {
		return labels.get(index);
	}
	
	public long getValue(int index) {
		return values.get(index);
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getxAxisLabel() {
		return xAxisLabel;
	}
	
	public String getyAxisLabel() {
		return yAxisLabel;
	}
}
