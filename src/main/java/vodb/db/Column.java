package vodb.db;

/**
 * One column of a table in a schema: its name, type, unit and description, whether it is part of
 * the primary key, and whether the user has ticked it in the query builder.
 */
public class Column {
	private String name;
	private String type;
	private boolean selected;
	private boolean primaryKey;
	private String description;
	private String unit;
	
	public Column(String name, String type, boolean selected, boolean primaryKey, String description, String unit) {
		this.name = name;
		this.type = type;
		this.selected = selected;
		this.primaryKey = primaryKey;
		this.description = description;
		this.unit = unit;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isPrimaryKey() {
		return primaryKey;
	}
	
	public void setPrimaryKey(boolean primaryKey) {
		this.primaryKey = primaryKey;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getUnit() {
		return unit;
	}
}
