package calnerix.sqleonardo.querybuilder.syntax;

/**
 * <p>The tokens a query is built from: expressions for the SELECT list
 * and table references for the FROM list.</p>
 */
public interface QueryTokens {
	
	/** Anything that can stand in a SELECT list or a condition. */
	public interface _Expression {
		public String toString(boolean encodeAlias);
	}
	
	/** Anything that can stand in a FROM list: a named table or a derived table. */
	public interface _TableReference {
		public String getAlias();
		public void setAlias(String alias);
		public boolean isAliasSet();
		public String toString(boolean encodeAlias);
	}
	
	/** A table by its name, with an optional alias: "t" or "t a". */
	public class Table implements _TableReference {
		private String name;
		private String alias;
		
		public Table(String name) {
			this.name = name;
		}
		
		public String getAlias() {
			return alias;
		}
		
		public void setAlias(String alias) {
			this.alias = alias;
		}
		
		public boolean isAliasSet() {
			return (alias == null || alias.equals(""))? false : true;
		}
		
		public String toString(boolean encodeAlias) {
			return isAliasSet() ? name + ' ' + alias : name;
		}
		
		public String toString() {
			return toString(false);
		}
	}
	
	/** A column of a table reference: "a.c" where the table has an alias, else "c". */
	public class Column implements _Expression {
		private _TableReference table;
		private String name;
		
		public Column(_TableReference table, String name) {
			this.table = table;
			this.name = name;
		}
		
		public String toString(boolean encodeAlias) {
			return table.isAliasSet() ? table.getAlias() + '.' + name : name;
		}
		
		public String toString() {
			return toString(false);
		}
	}
}
