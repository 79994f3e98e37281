package com.bt.platform.orientdb.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bt.platform.domain.model.graph.FilterExpression;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.TestModel;
import com.bt.platform.orientdb.query.expressions.ExpressionContext;
import com.bt.platform.orientdb.query.expressions.PathExpression;
import com.bt.platform.orientdb.query.expressions.PropertyValue;
import com.bt.platform.orientdb.query.parser.ParseException;
import com.bt.platform.orientdb.query.parser.PathExpressionParser;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Path expressions parsed by the generated parser and evaluated on records held in memory.
 */
public class PathExpressionTest {
	private static final ClassDefinition PERSON = TestModel.schema().getClassDefinitionBySchemaClassName("Person");

	private final ODocument alice = person("alice", 40);

	@Test
	public void workedExamplesParseToTheirTreesAndParameterCounts() throws ParseException {
		String[][] examples = {
				{ "name", "name", "0" },
				{ "friends[age > ? and name like ?].address.city", "friends[((age > :0) and (name like :1))].address.city", "2" },
				{ "f:friends[not (age < ? or married)]*", "f:friends[(not ((age < :0) or (married)))]*", "1" },
				{ "orders[0-2]", "orders[0-2]", "0" },
				{ "orders[1,3]", "orders[1,3]", "0" },
				{ "friends[age between ?-? and status in (?,?)].(name, age order by age desc limit 10)",
						"friends[((age between :0,:1) and (status in :2,:3))].{name,age order by age desc limit 10}", "4" },
				{ "friends[age = :0].friends[age = $f.age]", "friends[(age = :0)].friends[(age = $f.age)]", "1" },
				{ "friends[age = ? and name = :0]", "friends[((age = :0) and (name = :0))]", "1" } };
		for (String[] example : examples) {
			PathExpression pathExpr = new PathExpressionParser(new StringReader(example[0])).parse();
			assertEquals(example[1], pathExpr.toString());
			int count = Integer.parseInt(example[2]);
			try {
				pathExpr.bindParameters(new FilterExpression(example[0], false, new Object[count + 1]));
				fail(example[0]);
			} catch (RuntimeException e) {
				assertEquals("Parameter count mismatch, expected " + count + " got " + (count + 1), e.getMessage());
			}
		}
	}

	@Test
	public void malformedExpressionFailsWithTheParserMessage() {
		try {
			PathExpressionFactory.getInstance().createPathExpression(PERSON, new FilterExpression("friends[age >]", false));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Unable to create PathExpression:friends[age >]", e.getMessage());
			assertTrue(e.getCause() instanceof ParseException);
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Encountered \" \"]\" \"] \"\" at line 1, column 14."));
		}
	}

	@Test
	public void filtersSkipUnsetValuesAndConvertParametersToThePropertyType() {
		friends(person("bob", 35), person("carol", null), person("dave", 50));

		assertEquals(Arrays.asList("bob", "dave"), names("friends[age > ?].name", "30"));
		assertEquals(Arrays.asList("bob"), names("friends[age between ?-?]", "30", 40L));
		assertEquals(Arrays.asList("dave"), names("friends[age != ? and age >= ?]", 35, 0));
		assertEquals(Arrays.asList("bob", "carol"), names("friends[age <= ? or not age]", 35.0));
		assertEquals(Arrays.asList(), names("friends[age = ?]", (Object) null));
		assertEquals(Arrays.asList("bob", "dave"), names("friends[name in (?,?) or (name like ? and age < ?)]", "dave", "x", "b%", 99));
	}

	@Test
	public void pathsLeadThroughConnectionsToTheVerticesAtTheOtherEnd() {
		ODocument bob = person("bob", 35);
		ODocument acme = new ODocument().field("name", "acme");
		ODocument job = new ODocument().field("out", bob).field("in", acme).field("since", 2020);
		bob.field("out_WorksAt", new ArrayList<>(Arrays.asList(job)));
		acme.field("in_WorksAt", new ArrayList<>(Arrays.asList(job)));
		friends(bob, person("carol", 25));

		assertEquals(Arrays.asList("acme"), names("friends.jobs.name"));
		assertEquals(Arrays.asList("acme"), names("friends.jobs[name = ?]", "acme"));
		assertEquals(Arrays.asList("bob"), names("friends.jobs.staff"));
		assertEquals(Arrays.asList("bob"), names("friends[jobs]"));
		// out_ follows every relation the class owns
		assertEquals(Arrays.asList("bob", "carol"), names("out_"));
		assertEquals(Arrays.asList("acme"), names("friends.out_"));
	}

	@Test
	public void parametersAreBoundForOneEvaluation() {
		friends(person("bob", 35), person("dave", 50));
		assertEquals(Arrays.asList("bob"), names("friends[age < ?]", 40));
		assertEquals(Arrays.asList("bob", "dave"), names("friends[age < ?]", 60));
		assertNull(ExpressionContext.current());
		try {
			names("friends[age < ?]");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Parameter count mismatch, expected 1 got 0", e.getMessage());
		}
	}

	private void friends(ODocument... friends) {
		alice.field("out_Person_Person", new ArrayList<>(Arrays.asList(friends)));
	}

	private static ODocument person(String name, Integer age) {
		return new ODocument().field("name", name).field("age", age);
	}

	private List<Object> names(String expression, Object... params) {
		FilterExpression filter = new FilterExpression(expression, false, params);
		PathExpression pathExpr = PathExpressionFactory.getInstance().createPathExpression(PERSON, filter);
		pathExpr.bindParameters(filter);
		try {
			Object result = pathExpr.evaluate(alice);
			Object records = result instanceof PropertyValue ? ((PropertyValue) result).getTarget() : result;
			List<Object> names = new ArrayList<>();
			for (OIdentifiable id : (Cursor) records) {
				names.add(((ODocument) id.getRecord()).field("name"));
			}
			return names;
		} finally {
			pathExpr.unbindParameters();
		}
	}
}
