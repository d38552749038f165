/*
 * Checks the SQL text of a derived table nested in the FROM list of an outer query, and that a
 * plain query built from the same tokens is written unchanged.
 */
package calnerix.sqleonardo.querybuilder.syntax;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DerivedTableTest {
	
	@Test
	public void derivedTableNestsInAQueryFrom() {
		QueryExpression inner = new QueryExpression();
		QueryTokens.Table objects = new QueryTokens.Table("Object");
		inner.from(objects);
		inner.select(new QueryTokens.Column(objects, "ra"));
		inner.select(new QueryTokens.Column(objects, "dec"));
		inner.where("ra > 10");
		
		DerivedTable derived = new DerivedTable();
		derived.from(objects);
		derived.select(new QueryTokens.Column(objects, "ra"));
		derived.where("ra > 10");
		// The space in this alias comes out as an underscore, both after the parentheses and in
		// the column prefix.
		derived.setAlias("near by");
		
		QueryExpression outer = new QueryExpression();
		outer.from(derived);
		outer.select(new QueryTokens.Column(derived, "ra"));
		
		assertEquals("SELECT ra, dec FROM Object WHERE ra > 10", inner.toString());
		assertEquals("SELECT near_by.ra FROM ( SELECT ra FROM Object WHERE ra > 10 ) near_by", outer.toString());
	}
	
	@Test
	public void derivedTableWithoutAliasGetsANumberedOne() {
		DerivedTable derived = new DerivedTable();
		derived.from(new QueryTokens.Table("t"));
		QueryExpression outer = new QueryExpression();
		outer.from(derived);
		// The alias is read back rather than fixed, so only its use in the text is checked.
		String alias = derived.getAlias();
		assertEquals("SELECT * FROM ( SELECT * FROM t ) " + alias, outer.toString());
	}
}
