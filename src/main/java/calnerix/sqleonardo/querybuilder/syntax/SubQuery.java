/*
 * Wraps the SQL of a query expression in parentheses, so that an inner query can stand as one
 * expression; toString() renders it without encoding aliases.
 */
package calnerix.sqleonardo.querybuilder.syntax;

public class SubQuery
	extends QueryExpression 
	implements QueryTokens._Expression {

	public String toString(boolean encodeAlias) {
		StringBuilder s = new StringBuilder("( ");
		s.append(super.toString(encodeAlias)).append(" )");
		return s.toString();
	}
	
	public String toString() {
		return toString(false);
	}
}
