/*
 * Builds a small schema by hand: vertex classes Person and Company, an edge class WorksAt with one
 * property, a self relation on Person in both directions, and a WorksAt connection from each side.
 * Every schema() call makes new definitions, so tests can change the result freely. The helpers
 * fill in the fields a definition needs, and validateRelations runs last.
 */
package com.bt.platform.domain.model.graph.metadata;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Vertex;

import java.util.List;
import java.util.Set;

/**
 * The metadata SchemaManager builds from the test schema (src/test/resources/schema), built by hand
 * for the tests that run without the schema loader.
 */
public final class TestModel {
	public interface Person extends Vertex {
	}

	public interface Company extends Vertex {
	}

	public interface WorksAt extends Edge {
	}

	public static SchemaDefinition schema() {
		ClassDefinition person = new ClassDefinition(Person.class);
		person.addPropertyDefinition(property(new PropertyDefinition(), "name", String.class));
		person.addPropertyDefinition(property(new PropertyDefinition(), "age", int.class));
		// friends and friendOf share the relation name Person_Person; the inverse flag on friendOf
		// makes it the incoming side.
		person.addPropertyDefinition(relation(new RelationDefinition(), "friends", "Person_Person", List.class, "Person", false));
		person.addPropertyDefinition(relation(new RelationDefinition(), "friendOf", "Person_Person", Set.class, "Person", true));
		// jobs here and staff on Company are the two ends of the WorksAt connection; staff is the
		// inverse one.
		person.addPropertyDefinition(connection("jobs", "Company", false));
		ClassDefinition company = new ClassDefinition(Company.class);
		company.addPropertyDefinition(property(new PropertyDefinition(), "name", String.class));
		company.addPropertyDefinition(connection("staff", "Person", true));
		ClassDefinition worksAt = new EdgeClassDefinition(WorksAt.class);
		worksAt.addPropertyDefinition(property(new PropertyDefinition(), "since", int.class));

		SchemaDefinition schema = new SchemaDefinition();
		schema.setName("test");
		schema.addClassDefinition(person);
		schema.addClassDefinition(company);
		schema.addClassDefinition(worksAt);
		// Runs once all three classes are added; SchemaDefinitionTest relies on this call throwing
		// for bad references.
		schema.validateRelations();
		return schema;
	}

	/**
	 * Uses the name as both the stored name and the Java name; callers may override the Java name
	 * afterwards.
	 */
	static PropertyDefinition property(PropertyDefinition def, String name, Class<?> type) {
		def.setName(name);
		def.setJavaName(name);
		def.setType(type);
		return def;
	}

	/**
	 * Stores name as the relation name and javaName as the Java name. Every relation built here is
	 * bidirectional, and inverse marks the incoming side.
	 */
	static RelationDefinition relation(RelationDefinition def, String javaName, String name, Class<?> type, String to,
			boolean inverse) {
		property(def, name, type).setJavaName(javaName);
		def.setReferencedSchemaClassName(to);
		def.setInverse(inverse);
		def.setBidirectional(true);
		return def;
	}

	/**
	 * Every connection built here uses WorksAt as both its edge class and its relation name, with
	 * Set as its type.
	 */
	static ConnectionDefinition connection(String javaName, String to, boolean inverse) {
		ConnectionDefinition def = new ConnectionDefinition();
		def.setEdgeSchemaClassName("WorksAt");
		relation(def, javaName, "WorksAt", Set.class, to, inverse);
		return def;
	}
}
