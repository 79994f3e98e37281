/*
 * Exercises how the schema metadata names, links and checks relations and connections, converts
 * default values and orders indexes, mostly on the hand-built schema from TestModel. Each test
 * asks TestModel.schema() for a fresh schema, so additions made in one test do not reach the
 * others. Refusals are checked by adding a bad relation and expecting validateRelations to throw.
 */
package com.bt.platform.domain.model.graph.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SchemaDefinitionTest {

	@Test
	public void relationsAreNamedByDirectionAndFindTheirInverse() {
		// Person holds friends (not inverse) and friendOf (inverse) under the same relation name
		// Person_Person; the out_ or in_ prefix of the stored name follows the inverse flag.
		ClassDefinition person = TestModel.schema().getClassDefinitionBySchemaClassName("Person");
		RelationDefinition friends = person.getRelationDefinition("out_Person_Person");
		RelationDefinition friendOf = person.getRelationDefinition("in_Person_Person");

		assertEquals("friends", friends.getJavaName());
		assertEquals("Person_Person", friends.getRelationName());
		// After validateRelations, the two sides of a bidirectional relation point at each other.
		assertSame(friendOf, friends.getInverseRelation());
		assertSame(friends, friendOf.getInverseRelation());
		assertEquals("in_Person_Person", friends.getInverseName());
		assertSame(person, friends.getReferencedClassDefinition());
		// A relation is also found by its Java name.
		assertSame(friends, person.getRelationDefinition("friends"));
		// Outgoing names follow the order the relations were added in TestModel: friends first,
		// then the jobs connection.
		assertEquals(Arrays.asList("out_Person_Person", "out_WorksAt"), list(person.getOutgoingRelationNames()));
		assertEquals(Arrays.asList("in_Person_Person"), list(person.getIncomingRelationNames()));
		// The both_ prefix selects the same names as the call without a prefix.
		assertEquals(list(person.getRelationNames()), list(person.getRelationNames("both_")));
		// Person_Person is a plain relation, not a connection, so isConnection is false for it.
		assertFalse(person.isConnection("Person_Person"));
	}

	@Test
	public void connectionsAreFoundByTheirEdgeClass() {
		SchemaDefinition schema = TestModel.schema();
		ClassDefinition person = schema.getClassDefinitionBySchemaClassName("Person");
		ClassDefinition company = schema.getClassDefinitionBySchemaClassName("Company");
		EdgeClassDefinition worksAt = (EdgeClassDefinition) schema.getClassDefinitionBySchemaClassName("WorksAt");

		// The edge class gives the relation names of its two ends: out_WorksAt on the Person side
		// and in_WorksAt on the Company side.
		ConnectionDefinition jobs = (ConnectionDefinition) person.getRelationDefinition(worksAt.getOutVertexRelationName());
		ConnectionDefinition staff = (ConnectionDefinition) company.getRelationDefinition(worksAt.getInVertexRelationName());
		assertEquals("jobs", jobs.getJavaName());
		assertEquals("out_WorksAt", jobs.getName());
		assertEquals("in_WorksAt", staff.getName());
		assertSame(worksAt, jobs.getEdgeClassDefinition());
		assertSame(company, jobs.getReferencedClassDefinition());
		assertSame(staff, jobs.getInverseRelation());
		// A connection is found both by its edge class name and by its prefixed name.
		assertTrue(person.isConnection("WorksAt"));
		assertTrue(person.isConnection("out_WorksAt"));

		// a connection with a name of its own is still found as out_/in_ and its edge class
		ClassDefinition other = new ClassDefinition(TestModel.Company.class);
		// Renaming the connection only changes its own name, which still gets the out_ prefix. Its
		// inverse name and the lookup under out_WorksAt still come from the edge class.
		ConnectionDefinition employment = TestModel.connection("employment", "Person", false);
		employment.setName("employment");
		other.addPropertyDefinition(employment);
		assertEquals("out_employment", employment.getName());
		assertEquals("in_WorksAt", employment.getInverseName());
		assertSame(employment, other.getRelationDefinition("out_WorksAt"));
		assertTrue(other.isConnection("employment"));
	}

	@Test
	public void unknownOrWrongReferencesAreRefused() {
		// Three refusals: a reference to a class the schema lacks, a plain relation pointing at an
		// edge class, and a connection whose edge class is a vertex class.
		assertRefused(TestModel.relation(new RelationDefinition(), "boss", "boss", TestModel.Person.class, "Nobody", false),
				"Unknown class Nobody");
		assertRefused(TestModel.relation(new RelationDefinition(), "edge", "edge", TestModel.WorksAt.class, "WorksAt", false),
				"non vertex class WorksAt");
		ConnectionDefinition conn = TestModel.connection("job", "Company", false);
		conn.setEdgeSchemaClassName("Company");
		assertRefused(conn, "needs an edge class");
	}

	@Test
	public void defaultValuesAreConvertedAndIndexesOrderedByKeySize() {
		ClassDefinition person = TestModel.schema().getClassDefinitionBySchemaClassName("Person");
		PropertyDefinition age = person.getPropertyDefinition("age");
		// The string default is converted to the property type, here int, giving Integer 18; a
		// property without a default returns null.
		age.setDefaultValue("18");
		assertEquals(Integer.valueOf(18), age.getDefaultValue().getValue());
		assertEquals(null, person.getPropertyDefinition("name").getDefaultValue());

		// Person.age.0 has two fields and Person.name has one, so the ascending order puts
		// Person.name first and the descending order reverses it.
		person.addIndexDefinition(index("Person.age.0", age, person.getPropertyDefinition("name")));
		person.addIndexDefinition(index("Person.name", person.getPropertyDefinition("name")));
		assertEquals(Arrays.asList("Person.name", "Person.age.0"), list(person.getIndexNamesOrderedByKeySizeAsc()));
		assertEquals(Arrays.asList("Person.age.0", "Person.name"), list(person.getIndexNamesOrderedByKeySizeDesc()));
		// An index keeps its property names in the order they were added.
		assertEquals(Arrays.asList("age", "name"), Arrays.asList(person.getIndexDefinition("Person.age.0").getPropertyNames()));
		assertSame(person, person.getIndexDefinition("Person.name").getClassDefinition());
	}

	@Test
	public void propertyOfAChildClassIsDeclaredThere() {
		// The parent class definition is built on its own, not taken from the schema.
		ClassDefinition employee = new ClassDefinition(Employee.class);
		employee.setParent(new ClassDefinition(TestModel.Person.class));
		PropertyDefinition salary = TestModel.property(new PropertyDefinition(), "salary", int.class);
		salary.setDeclaredClass(Employee.class);
		employee.addPropertyDefinition(salary);
		PropertyDefinition name = TestModel.property(new PropertyDefinition(), "name", String.class);
		name.setDeclaredClass(TestModel.Person.class);
		employee.addPropertyDefinition(name);
		// Per these asserts, a property counts as declared only when its declared class is the
		// class of the definition holding it: salary on Employee is declared, while name from
		// Person is not.
		assertTrue(salary.isDeclared());
		assertFalse(name.isDeclared());
	}

	/**
	 * A test-only subtype of Person, so that a property can be declared on a child class.
	 */
	interface Employee extends TestModel.Person {
	}

	/**
	 * Adds the relation to Person in a fresh schema and expects validateRelations to throw a
	 * RuntimeException whose message contains the given text.
	 */
	private static void assertRefused(RelationDefinition relationDef, String message) {
		SchemaDefinition schema = TestModel.schema();
		schema.getClassDefinitionBySchemaClassName("Person").addPropertyDefinition(relationDef);
		try {
			schema.validateRelations();
			// fail throws an AssertionError, which is an Error, so the catch below does not
			// swallow it.
			fail("accepted " + relationDef);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private static IndexDefinition index(String name, PropertyDefinition... props) {
		IndexDefinition indexDef = new IndexDefinition();
		indexDef.setName(name);
		for (PropertyDefinition prop : props) {
			indexDef.addPropertyDefinition(prop);
		}
		return indexDef;
	}

	/**
	 * Copies the names in iteration order, so assertEquals can compare them with Arrays.asList.
	 */
	private static List<String> list(Iterable<String> names) {
		List<String> list = new java.util.ArrayList<>();
		names.forEach(list::add);
		return list;
	}
}
