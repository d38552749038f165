package calnerix.sqleonardo.querybuilder.syntax;

import java.util.Vector;

/**
 * <p>A query: a SELECT list, a FROM list and an optional WHERE condition,
 * written as <i>SELECT a, b FROM t WHERE c</i>. An empty SELECT list is
 * written as <i>*</i>.</p>
 */
public class QueryExpression {
	private Vector<QueryTokens._Expression> select = new Vector<QueryTokens._Expression>();
	private Vector<QueryTokens._TableReference> from = new Vector<QueryTokens._TableReference>();
	private String where = null;
	
	public void select(QueryTokens._Expression expression) {
		select.add(expression);
	}
	
	public void from(QueryTokens._TableReference table) {
		from.add(table);
	}
	
	/** A null or empty condition leaves the WHERE out. */
	public void where(String condition) {
		where = condition;
	}
	
	public String toString(boolean encodeAlias) {
		StringBuilder s = new StringBuilder("SELECT ");
		if (select.isEmpty()) s.append('*');
		for (int i=0; i<select.size(); i++) {
			if (i > 0) s.append(", ");
			s.append(select.get(i).toString(encodeAlias));
		}
		s.append(" FROM ");
		for (int i=0; i<from.size(); i++) {
			if (i > 0) s.append(", ");
			s.append(from.get(i).toString(encodeAlias));
		}
		if (where != null && !where.trim().equals("")) s.append(" WHERE ").append(where.trim());
		return s.toString();
	}
	
	public String toString() {
		return toString(false);
	}
}
