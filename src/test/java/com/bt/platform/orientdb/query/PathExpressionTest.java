/*
 * Each test creates a path expression against the Person class and evaluates it from alice's
 * record. It then compares the names of the records it reaches, in order. Setup builds five people
 * once for the whole class. Most tests go through names(expression, analyze, params), which
 * creates the expression with PathExpressionFactory, binds the filter's parameters, evaluates and
 * unbinds in a finally block, so no ExpressionContext stays current afterwards. With analyze set,
 * filters are rewritten to start from an index, shown by "INDEX(" in their toString, and the tests
 * require the same records as the plain scan of the relation.
 */
package com.bt.platform.orientdb.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.FilterExpression;
import com.bt.platform.domain.model.graph.Vertex;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.IndexDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.domain.model.graph.metadata.TestModel;
import com.bt.platform.orientdb.query.expressions.ExpressionContext;
import com.bt.platform.orientdb.query.expressions.GroupByExpression;
import com.bt.platform.orientdb.query.expressions.OrderByExpression;
import com.bt.platform.orientdb.query.expressions.PathExpression;
import com.bt.platform.orientdb.query.expressions.PropertyValue;
import com.bt.platform.orientdb.query.gremlin.structure.AbstractElement;
import com.bt.platform.orientdb.query.gremlin.structure.GraphSchema;
import com.bt.platform.orientdb.query.gremlin.structure.SchemaManager;
import com.bt.platform.orientdb.query.gremlin.structure.TestSchema;
import com.bt.platform.orientdb.query.operators.BetweenOperator;
import com.bt.platform.orientdb.query.operators.GreaterThanOperator;
import com.bt.platform.orientdb.query.operators.GreaterThanOrEqualsOperator;
import com.bt.platform.orientdb.query.operators.InOperator;
import com.bt.platform.orientdb.query.operators.LessThanOperator;
import com.bt.platform.orientdb.query.operators.LessThanOrEqualsOperator;
import com.bt.platform.orientdb.query.operators.LikeOperator;
import com.bt.platform.orientdb.query.parser.ParseException;
import com.bt.platform.orientdb.query.parser.PathExpressionParser;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Path expressions parsed by the generated parser and evaluated on the test schema's data in a DataGrid
 * database: alice (40) with the friends bob (35, works at acme), carol (no age) and dave (50); erin (60)
 * is nobody's friend.
 */
public class PathExpressionTest {
	/**
	 * As a class rule the folder is made once before the setup and removed after close(), so every
	 * test shares the one "paths" database inside it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opened once in data() and shared by every test; closed in close().
	 */
	private static ODatabaseDocumentTx db;
	/**
	 * Every expression in this class is created against this class definition, except the
	 * parser-only examples and the separate TestModel schema.
	 */
	private static ClassDefinition person;
	/**
	 * The record each evaluation starts from.
	 */
	private static ODocument alice;

	@BeforeClass
	public static void data() throws Exception {
		// The name "paths" must match the graph looked up on the next line and the storage closed
		// in close().
		db = TestSchema.database(tmp.getRoot(), "paths");
		GraphSchema schema = SchemaManager.getInstance().getGraph("paths").getSchema();
		person = schema.getSchemaDefinition().getClassDefinitionBySchemaClassName("Person");
		// Index 0 is alice; the names and ages arrays line up with these indexes.
		Element[] people = new Element[5];
		String[] names = { "alice", "bob", "carol", "dave", "erin" };
		Integer[] ages = { 40, 35, null, 50, 60 };
		for (int i = 0; i < people.length; i++) {
			people[i] = schema.createElement("Person", names[i]);
		}
		// Indexes 1 to 3 make bob, carol and dave alice's friends in that order, which the
		// position filters and every ordered result rely on; erin at index 4 gets no relation.
		for (int i = 1; i < 4; i++) {
			((Vertex) people[0]).addRelation("friends", people[i]);
		}
		((Vertex) people[1]).addRelation((Edge) schema.createElement("WorksAt", "since", 2020), schema.createElement("Company", "name", "acme"));
		((AbstractElement) people[0]).save();
		// Carol's null is set explicitly, which leaves her with no age for the "not age" filter
		// below.
		for (int i = 0; i < people.length; i++) { // the indexes move each age from the default 18
			((AbstractElement) people[i]).setProperty("age", (Object) ages[i]);
			((AbstractElement) people[i]).save();
		}
		// Kept as the ODocument, the form that evaluate and filter take as their start.
		alice = ((OIdentifiable) people[0]).getRecord();
	}

	@AfterClass
	public static void close() {
		// The database is closed before its storage, which is found again by the name given in
		// data().
		db.close();
		Orient.instance().getStorage("paths").close(true, false);
		// System properties are JVM-wide, so directMode is cleared instead of being left for later
		// test classes.
		System.clearProperty("directMode");
	}

	@Test
	public void workedExamplesParseToTheirTreesAndParameterCounts() throws ParseException {
		// Each row holds the source, the expected toString of the parsed tree and the count of
		// distinct parameters. Each ? takes the next number, so "? and name = :0" reuses :0 and
		// counts one. A between takes two parameters. A projection in parentheses prints in
		// braces.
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
			// The parser is used directly here, with no class definition behind the names.
			PathExpression pathExpr = new PathExpressionParser(new StringReader(example[0])).parse();
			assertEquals(example[1], pathExpr.toString());
			int count = Integer.parseInt(example[2]);
			try {
				// Binding one value too many must fail, and the message reveals the count the tree
				// expects; for the second row, 3 values against 2 parameters give "expected 2 got
				// 3".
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
			// The factory wraps the parser's exception in a RuntimeException whose message is the
			// prefix plus the source.
			PathExpressionFactory.getInstance().createPathExpression(person, new FilterExpression("friends[age >]", false));
			fail();
		} catch (RuntimeException e) {
			assertEquals("Unable to create PathExpression:friends[age >]", e.getMessage());
			assertTrue(e.getCause() instanceof ParseException);
			// Column 14 is the closing bracket that follows "age >" without a value.
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith("Encountered \" \"]\" \"] \"\" at line 1, column 14."));
		}
	}

	@Test
	public void filterSelectsTheFriendsOlderThanTheParameter() {
		// Bob is 35 and dave 50; carol has no age and so fails the comparison.
		assertEquals(Arrays.asList("bob", "dave"), names("friends[age > ?].name", false, 30));
	}

	@Test
	public void booleanFiltersSkipUnsetValuesAndConvertParametersToThePropertyType() {
		// The string "30" and the long 40 are converted to the age type; only bob's 35 lies
		// between them, while dave's 50 does not.
		assertEquals(Arrays.asList("bob"), names("friends[age between ?-?]", false, "30", 40L));
		// Carol's unset age passes neither test, and bob fails the first, leaving dave.
		assertEquals(Arrays.asList("dave"), names("friends[age != ? and age >= ?]", false, 35, 0));
		// Bob passes "<= 35.0"; carol passes only through "not age", since she has no age.
		assertEquals(Arrays.asList("bob", "carol"), names("friends[age <= ? or not age]", false, 35.0));
		// A null parameter matches nobody, not even carol's unset age.
		assertEquals(Arrays.asList(), names("friends[age = ?]", false, (Object) null));
		// Dave comes from the in list and bob from the like with age below 99; the result keeps
		// the relation's order.
		assertEquals(Arrays.asList("bob", "dave"), names("friends[name in (?,?) or (name like ? and age < ?)]", false, "dave", "x", "b%", 99));
	}

	@Test
	public void arrayIndexFiltersSelectByPosition() {
		// a range ends before its second index
		assertEquals(Arrays.asList("bob"), names("friends[0-1]", false));
		// Positions 1 and 2 are carol and dave; position 3 is past the last friend.
		assertEquals(Arrays.asList("carol", "dave"), names("friends[1-3]", false));
		// A comma list picks exact positions: 0 is bob and 2 is dave.
		assertEquals(Arrays.asList("bob", "dave"), names("friends[0,2]", false));
		// positions past the last friend select nothing
		assertEquals(Arrays.asList("carol", "dave"), names("friends[1-9]", false));
		assertEquals(Arrays.asList("bob"), names("friends[0,7]", false));
	}

	@Test
	public void pathsLeadThroughRelationsAndConnectionsToTheEndRecords() {
		// Only bob has jobs, so one company name comes back.
		assertEquals(Arrays.asList("acme"), names("friends.jobs.name", false));
		assertEquals(Arrays.asList("acme"), names("friends.jobs[name = ?]", false, "acme"));
		// Staff is the inverse of jobs and leads from acme back to bob.
		assertEquals(Arrays.asList("bob"), names("friends.jobs.staff", false));
		// A relation alone as a filter keeps the friends for which it is set.
		assertEquals(Arrays.asList("bob"), names("friends[jobs]", false));
		// Each of the three friends leads back to alice, and the duplicates are kept.
		assertEquals(Arrays.asList("alice", "alice", "alice"), names("friends.friendOf", false));
		// out_ follows every relation the class owns
		assertEquals(Arrays.asList("bob", "carol", "dave"), names("out_", false));
		// Of the friends only bob has an outgoing relation, jobs, which ends at acme.
		assertEquals(Arrays.asList("acme"), names("friends.out_", false));
	}

	@Test
	public void analysedFiltersUseTheIndexAndGiveTheSameResult() {
		// erin is in the index's range, but not a friend
		String[][] cases = { { "friends[age > ?]", "[bob, dave]", "30" }, { "friends[age = ?]", "[bob]", "35" }, { "friends[age = ?]", "[]", "18" },
				{ "friends[age between ?-?]", "[bob, dave]", "30", "70" }, { "friends[age = ? and name = ?]", "[dave]", "50", "dave" },
				// the age index finds nothing after the name index found dave; both indexes of the or find bob
				{ "friends[age > ? and name = ?]", "[]", "99", "dave" }, { "friends[name = ? or age > ?]", "[bob, dave]", "bob", "30" } };
		for (String[] c : cases) {
			// The copy with Object[].class makes the String values usable as the Object varargs of
			// FilterExpression.
			Object[] params = Arrays.copyOfRange(c, 2, c.length, Object[].class);
			String analysed = PathExpressionFactory.getInstance().createPathExpression(person, new FilterExpression(c[0], true, params)).toString();
			// The analysed tree must start from a Person index, or the comparisons below would
			// only test the scan twice.
			assertTrue(analysed, analysed.contains("INDEX(Person."));
			assertEquals(c[0], c[1], names(c[0], true, params).toString());
			assertEquals(c[0], c[1], names(c[0], false, params).toString());
		}
		// from the companies of the index back along the inverse of each relation
		String path = "friends[friendOf.friends.jobs.name = ?]";
		// The inverse path staff.friendOf.friends reverses friends.jobs.name from the Company.name
		// index, and the added "friendOf = $_" condition ties the result to the record being
		// filtered.
		assertEquals("friends[(INDEX(Company.name = [:0]).staff.friendOf.friends and (friendOf = $_))]",
				PathExpressionFactory.getInstance().createPathExpression(person, new FilterExpression(path, true, "acme")).toString());
		// All three friends pass, because each one's friendOf is alice, and alice's friends
		// include bob, who works at acme.
		assertEquals(Arrays.asList("bob", "carol", "dave"), names(path, true, "acme"));
	}

	@Test
	public void parametersAreBoundForOneEvaluation() {
		// The same expression is bound anew on each call: 40 keeps bob, and 60 keeps bob and dave.
		assertEquals(Arrays.asList("bob"), names("friends[age < ?]", false, 40));
		assertEquals(Arrays.asList("bob", "dave"), names("friends[age < ?]", false, 60));
		// After each names call the finally block has unbound, so no context remains on this
		// thread.
		assertNull(ExpressionContext.current());
		try {
			// Without values the binding fails before any evaluation.
			names("friends[age < ?]", false);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Parameter count mismatch, expected 1 got 0", e.getMessage());
		}
	}

	@Test
	public void analysedFiltersScanTheRelationWhenTheirIndexesAreDisabled() {
		FilterExpression filter = new FilterExpression("friends[age > ? and name = ?]", true, 30, "dave");
		PathExpression pathExpr = PathExpressionFactory.getInstance().createPathExpression(person, filter);
		// Bound by hand so that the current ExpressionContext exists to disable its indexes before
		// evaluate.
		pathExpr.bindParameters(filter);
		try {
			ExpressionContext.current().disableAllIndexes();
			// With no index, the scan of alice's friends checks both conditions and finds dave,
			// 50, named dave.
			assertEquals(Arrays.asList("dave"), names(pathExpr.evaluate(alice)));
		} finally {
			// Unbound in finally so a failed assertion does not leave the context current for
			// later tests.
			pathExpr.unbindParameters();
		}
	}

	@Test
	public void anIndexOnAPathIsUsedOnlyWhereEachRelationHasAnInverse() {
		// TestModel.schema() is a separate definition, not the database's, so the index and
		// relation added here change only this test.
		SchemaDefinition schema = TestModel.schema();
		ClassDefinition company = schema.getClassDefinitionBySchemaClassName("Company");
		IndexDefinition byName = new IndexDefinition();
		byName.setName("Company.name");
		byName.addPropertyDefinition(company.getPropertyDefinition("name"));
		company.addIndexDefinition(byName);
		ClassDefinition owner = schema.getClassDefinitionBySchemaClassName("Person");
		RelationDefinition idol = new RelationDefinition(); // Company has no inverse of it
		idol.setName("idol");
		idol.setJavaName("idol");
		idol.setReferencedSchemaClassName("Company");
		owner.addPropertyDefinition(idol);
		// Validation runs after the new relation is added, before any expression is created
		// against the schema.
		schema.validateRelations();
		PathExpressionFactory factory = PathExpressionFactory.getInstance();
		// Jobs has the inverse staff, so the whole path can be reversed and the Company.name index
		// is used.
		assertTrue(factory.createPathExpression(owner, new FilterExpression("friends[jobs.name = ?]", true, "acme")).toString()
				.contains("INDEX(Company.name"));
		// Company has no inverse of idol, so the filter stays as written, with no index.
		assertEquals("friends[(idol.name = :0)]", factory.createPathExpression(owner, new FilterExpression("friends[idol.name = ?]", true, "acme")).toString());
	}

	@Test
	public void recursivePathsStartAgainFromEachTarget() {
		// Each friend leads back to alice, once per friend, so the result is three alices.
		assertEquals(Arrays.asList("alice", "alice", "alice"), names("friends.friendOf*", false));
	}

	@Test
	public void likePatternsMatchSingleCharacters() {
		// A ? in the pattern matches exactly one character, so "b?b" matches bob only.
		assertEquals(Arrays.asList("bob"), names("friends[name like ?]", false, "b?b"));
		// "?a%" needs an a in second place: carol and dave have one, bob does not.
		assertEquals(Arrays.asList("carol", "dave"), names("friends[name like ?]", false, "?a%"));
	}

	@Test
	public void namedTargetsResolveAgainstTheFilteredClass() {
		// nothing names the target f yet, so its age is unset
		assertEquals(Arrays.asList("bob", "dave"), names("friends[age > ? or age = $f.age]", false, 30));
	}

	@Test
	public void inversesOfPropertiesAndRelations() {
		PathExpression pathExpr = PathExpressionFactory.getInstance().createPathExpression(person, new FilterExpression("friends.name", false));
		// The first fragment, friends, has the inverse friendOf; the last, the name property, has
		// none.
		assertEquals("friendOf", pathExpr.getFirstFragment().getInversePathFragment().toString());
		assertNull(pathExpr.getLastFragment().getInversePathFragment());
	}

	@Test
	public void operatorsCompareThePropertyOfASingleRecord() {
		PathExpressionFactory factory = PathExpressionFactory.getInstance();
		// The last fragment evaluated on one record gives alice's age as a PropertyValue, 40,
		// which the operators compare below.
		Object age = factory.createPathExpression(person, new FilterExpression("age", false)).getLastFragment().evaluate(alice);
		Object name = factory.createPathExpression(person, new FilterExpression("name", false)).getLastFragment().evaluate(alice);
		assertTrue((Boolean) new GreaterThanOperator().evaluate(age, 30));
		assertTrue((Boolean) new GreaterThanOrEqualsOperator().evaluate(age, 40));
		assertTrue((Boolean) new LessThanOperator().evaluate(age, 50));
		assertTrue((Boolean) new LessThanOrEqualsOperator().evaluate(age, 40));
		// Between takes its two bounds as an array, and in takes its candidates as an array; 40
		// lies within both.
		assertTrue((Boolean) new BetweenOperator().evaluate(age, new Object[] { 30, 50 }));
		assertTrue((Boolean) new InOperator().evaluate(age, new Object[] { 35, 40 }));
		assertTrue((Boolean) new LikeOperator().evaluate(name, "al%"));
		assertEquals(40, ((PropertyValue) age).evaluateSingleValue());
	}

	@Test
	public void cursorsKeepTheRecordsOfTheirSources() {
		FilterExpression filter = new FilterExpression("friends[age < ?]", false, 40);
		PathExpression pathExpr = PathExpressionFactory.getInstance().createPathExpression(person, filter);
		pathExpr.bindParameters(filter);
		try {
			// dave, the last friend, is filtered out
			Iterator<OIdentifiable> friends = pathExpr.getFirstFragment().getFilterCondition().filter(alice).iterator();
			assertTrue(friends.hasNext());
			friends.next();
			assertFalse(friends.hasNext());
			// A second hasNext after the end must stay false, not advance again.
			assertFalse(friends.hasNext());
		} finally {
			pathExpr.unbindParameters();
		}
		// Record ids that are never loaded: the cursor below only compares identities.
		OIdentifiable a = new ORecordId(9, 0), b = new ORecordId(9, 1);
		Cursor cursor = new Cursor(new FilterCursorDataSource(Arrays.asList(a, b).iterator(), null));
		// Intersecting with a cursor made from b keeps b alone out of a and b.
		cursor.intersect(Cursor.toCursor(b));
		assertEquals(1, cursor.size());
		assertTrue(cursor.contains(b));
		assertEquals(0, new Cursor(new CursorListDataSource()).size());
		// An empty source stays empty with a group-by, an order-by and -1 given as well.
		assertEquals(0, new Cursor(new CursorListDataSource(), null, new GroupByExpression(), new OrderByExpression(), -1).size());
	}

	/**
	 * Unbinding in finally keeps the parameters and the ExpressionContext from outliving this one
	 * evaluation, even when evaluate throws.
	 */
	private List<Object> names(String expression, boolean analyze, Object... params) {
		FilterExpression filter = new FilterExpression(expression, analyze, params);
		PathExpression pathExpr = PathExpressionFactory.getInstance().createPathExpression(person, filter);
		pathExpr.bindParameters(filter);
		try {
			return names(pathExpr.evaluate(alice));
		} finally {
			pathExpr.unbindParameters();
		}
	}

	private List<Object> names(Object result) {
		// A path ending in a property gives a PropertyValue; its target cursor holds the records,
		// so their names are read even when the path ends elsewhere than name.
		Object records = result instanceof PropertyValue ? ((PropertyValue) result).getTarget() : result;
		List<Object> names = new ArrayList<>();
		for (OIdentifiable id : (Cursor) records) {
			// Each id is loaded and its name field read, so the list follows the cursor's order.
			names.add(((ODocument) id.getRecord()).field("name"));
		}
		return names;
	}
}
