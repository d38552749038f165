package calnerix.sqleonardo.querybuilder.syntax;

/**
 *  <p>A derived table is a table derived from another SQL sub query.</p>
 * 
 *  <p>For example:</p>
 *  <p><i>	SELECT (a + b) as ab, c FROM (SELECT d as a, e as b, f as c)</i></p> 
 *  <p><i>	WHERE (ab > 0.3) and (c > 4.5)</i></p> 
 *  <p><i>	ORDER BY c DESC</i></p> 
 *  
 *  <p>The outer query is operating over the "derived" table that is
 *  the result of the inner query. Therefore the FROM will include
 *  a Derived Table, not a normal Table object. If a derived
 *  table is specified, you will also be required to provide 
 *  it with an Alias for referencing in other parts of the query</p>   
 *  
 *  <p>Derived tables are specified by -
 *  <ol>
 *  <li>Initializing a Derived Table</li>
 *  <li>Calling setAlias() and setting an Alias</li>
 *  <li>Adding the derived table to a FROM with
 *  Query.from(derivedTable)</li>
 *  <li>Nesting a sub query inside of the Derived Table</li>
 *  </ol>
 *  </p> 
 * 
 **/ 

public class DerivedTable 
	extends SubQuery 
	implements QueryTokens._TableReference {

	/**
	 * Shared by every DerivedTable, so generated aliases are numbered across all instances, not
	 * per query.
	 */
	private static long counter = 0;  
	
	private String alias;
	
	/**
	 * False for null or empty. Once getAlias() has run, the alias is never null, so this returns
	 * true.
	 */
	public boolean isAliasSet() {
		return (alias == null || alias.equals(""))? false : true;
	}
	
	/**
	 * Fills a missing alias on first use, e.g. "SUBQUERY_3" for the third one generated. Later
	 * calls return the same value.
	 */
	public final String getAlias(){
		if (!isAliasSet()) {
			alias = "SUBQUERY_" + (++counter);
		}
		
		return alias;
	}
	
	/**
	 * Spaces and dots become underscores, so "my.t x" is stored as "my_t_x". Passing null or ""
	 * clears the alias, and the next getAlias() makes a new numbered one.
	 */
	public final void setAlias(String value){
		if (value != null) {
			value = value.replace(' ', '_');
			value = value.replace('.', '_');
		}
		this.alias = value;
	}
	
	public String toString(boolean encodeAlias) {
		// Renders as "( <query> ) <alias>", e.g. "( SELECT ... ) SUBQUERY_1".
		return	super.toString(encodeAlias) + ' ' +	getAlias();
	}
}
