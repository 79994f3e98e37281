/*
 * Each test builds a fresh DataGrid database with the test schema and checks what SchemaManager
 * and the generated element classes give. It covers the definitions, the database's classes,
 * properties and indexes, and elements stored, reopened and read back. It also covers a reloaded
 * schema, a refused class, the inverse side of list relations, enum properties and a schema made
 * again in the same class loader. The static counter gives each test its own database name, so
 * state SchemaManager keeps per name never mixes between tests. close() closes the database and
 * every open storage and clears directMode.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.Vertex;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.bt.platform.orientdb.storage.Storage;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OProperty;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.storage.OStorage;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Uploads the test schema into a DataGrid database: SchemaManager builds the definitions, javassist
 * generates the element classes and the database gets the classes, properties and indexes.
 */
public class SchemaManagerTest {
	/**
	 * Static, so it keeps counting across the new instance JUnit makes for each test.
	 */
	private static int count;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Gives schema1, schema2 and so on, one per test instance.
	 */
	private final String name = "schema" + (++count);
	private ODatabaseDocumentTx db;
	private Graph graph;
	private SchemaDefinition schemaDef;

	@Before
	public void load() throws Exception {
		// The definitions and graph are looked up by the same name the database was created under.
		db = TestSchema.database(tmp.getRoot(), name);
		graph = SchemaManager.getInstance().getGraph(name);
		schemaDef = SchemaManager.getInstance().getSchemaDefinition(name);
	}

	@After
	public void close() {
		db.close();
		// Every open storage is closed, not only this database's, so none stays open into the next
		// test.
		for (OStorage storage : Orient.instance().getStorages()) {
			storage.close(true, false);
		}
		System.clearProperty("directMode");
	}

	@Test
	public void schemaGivesDefinitionsAndDatabaseClasses() {
		ClassDefinition person = schemaDef.getClassDefinitionBySchemaClassName("Person");
		ClassDefinition company = schemaDef.getClassDefinitionBySchemaClassName("Company");
		// a relation is stored in the fields out_/in_ its name; the inverse is the same name in the other direction
		RelationDefinition friends = person.getRelationDefinition("out_friends");
		assertEquals("friends", friends.getJavaName());
		assertEquals("friendOf", friends.getInverseRelation().getJavaName());
		assertEquals("jobs", person.getRelationDefinition("out_WorksAt").getJavaName());
		assertEquals("staff", company.getRelationDefinition("in_WorksAt").getJavaName());
		assertSame(company.getRelationDefinition("in_WorksAt"), person.getRelationDefinition("out_WorksAt").getInverseRelation());
		// one index per @CompositeIndex entry, and one for the unique property
		assertEquals(Arrays.asList("age", "name"), Arrays.asList(person.getIndexDefinition("Person.age.0").getPropertyNames()));
		assertEquals(Arrays.asList("age"), Arrays.asList(person.getIndexDefinition("Person.byAge").getPropertyNames()));
		assertTrue(person.getIndexDefinition("Person.name").isUnique());

		OClass oPerson = db.getMetadata().getSchema().getClass("Person");
		// Vertex classes extend V and edge classes extend E in the database schema.
		assertEquals("V", oPerson.getSuperClass().getName());
		assertEquals("E", db.getMetadata().getSchema().getClass("WorksAt").getSuperClass().getName());
		assertTrue(oPerson.getProperty("name").isMandatory());
		OProperty friendsProp = oPerson.getProperty("out_friends");
		// Out_friends is a LINKLIST linked to Person; out_WorksAt links to the edge class, not to
		// Company.
		assertEquals(OType.LINKLIST, friendsProp.getType());
		assertEquals("Person", friendsProp.getLinkedClass().getName());
		assertEquals("WorksAt", oPerson.getProperty("out_WorksAt").getLinkedClass().getName());
		List<String> indexes = new ArrayList<>();
		for (OIndex<?> index : oPerson.getIndexes()) {
			// Name, fields and internal index class joined in one string, so one comparison checks
			// all three.
			indexes.add(index.getName() + index.getDefinition().getFields() + index.getInternal().getClass().getSimpleName());
		}
		// Sorted because getIndexes gives no fixed order.
		indexes.sort(null);
		assertEquals(Arrays.asList("Person.age.0[age, name]NonUniqueIndex", "Person.byAge[age]NonUniqueIndex",
				"Person.name[name]UniqueIndex"), indexes);
	}

	@Test
	public void generatedClassesStoreAndReadElements() throws Exception {
		Class<?> personClass = schemaDef.getClassDefinitionBySchemaClassName("Person").getSchemaClass();
		Method describe = personClass.getMethod("describe");
		Element alice = graph.getSchema().createElement(personClass.asSubclass(Element.class), "alice");
		Element bob = graph.getSchema().createElement(personClass.asSubclass(Element.class), "bob");
		Element acme = graph.getSchema().createElement("Company", "name", "acme");
		Element job = graph.getSchema().createElement("WorksAt", "since", 2020);
		// Bob's age is set through the generated setter, so it replaces the default 18 that alice
		// keeps.
		personClass.getMethod("setAge", int.class).invoke(bob, 35);
		((Collection<Element>) personClass.getMethod("getFriends").invoke(alice)).add(bob);
		((Vertex) alice).addRelation((Edge) job, acme);
		// Only alice is saved; reading bob and acme back below shows they are stored through her
		// relations.
		graph.save(alice);
		ORID aliceId = ((OIdentifiable) alice).getIdentity();
		OStorage storage = db.getStorage();
		// The database and storage are closed and reopened, so the reads below come from the
		// stored records.
		db.close();
		storage.close(true, false);
		db = new ODatabaseDocumentTx("plocaldg:" + tmp.getRoot() + "/" + name).open("admin", "admin");

		Element read = graph.getElement(aliceId, true);
		// The element read back is an instance of the generated implementation class.
		assertEquals("testschema.__PersonImpl", read.getClass().getName());
		// factory named by @SchemaClassFactory, default value, method of the @SchemaClassStub
		assertEquals("alice (18)", describe.invoke(read));
		List<Object> friendsRead = new ArrayList<>();
		for (Element friend : ((AbstractVertex) read).getRelations("friends")) {
			friendsRead.add(describe.invoke(friend));
			// Bob's friendOf relation leads back to alice.
			assertEquals("alice (18)", describe.invoke(((AbstractVertex) friend).getRelations("friendOf").uniqueElement()));
		}
		assertEquals(Arrays.asList("bob (35)"), friendsRead);
		// Traversing jobs gives the edge, not the company; the company is the edge's IN vertex.
		AbstractEdge jobRead = (AbstractEdge) ((AbstractVertex) read).traverse("jobs").uniqueElement();
		assertEquals(2020, jobRead.<Integer> getProperty("since").intValue());
		assertEquals("acme", ((AbstractElement) jobRead.getVertex(RelationDefinition.Direction.IN)).getProperty("name"));
	}

	@Test
	public void reloadGivesTheNewDefinitionsAndGraph() throws Exception {
		// A new Company interface that declares a city property.
		String company = "package testschema;\n@com.bt.platform.domain.model.graph.annotation.SchemaClass\n"
				+ "public interface Company extends com.bt.platform.domain.model.graph.Vertex {\n"
				+ "@com.bt.platform.domain.model.graph.annotation.Property String getCity(); }";
		assertNull(schemaDef.getClassDefinitionBySchemaClassName("Company").getPropertyDefinition("city"));
		((Storage) db.getStorage()).uploadSchema(TestSchema.jar(tmp.newFolder(), company).getPath());

		SchemaDefinition reloaded = SchemaManager.getInstance().getSchemaDefinition(name);
		assertEquals(String.class, reloaded.getClassDefinitionBySchemaClassName("Company").getPropertyDefinition("city").getType());
		assertNotSame(graph, SchemaManager.getInstance().getGraph(name));
		// The new graph holds the reloaded definition itself.
		assertSame(reloaded, ((AbstractGraph) SchemaManager.getInstance().getGraph(name)).getSchemaDefinition());
		assertEquals(OType.STRING, db.getMetadata().getSchema().getClass("Company").getProperty("city").getType());
	}

	@Test
	public void classBreakingTheRulesIsRefused() {
		ClassLoader loader = schemaDef.getClassDefinitionBySchemaClassName("Person").getSchemaClass().getClassLoader();
		try {
			// A new name ending in x keeps the real schema untouched; the reason for the refusal
			// is in the cause's message.
			SchemaManager.getInstance().createSchema(name + "x", Arrays.asList("testschema.Person$Stub"), loader);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid schema class:testschema.Person$Stub", e.getCause().getMessage());
		}
	}

	@Test
	public void listRelationKeepsTheInverseSide() throws Exception {
		Class<?> personClass = schemaDef.getClassDefinitionBySchemaClassName("Person").getSchemaClass();
		AbstractVertex alice = graph.getSchema().createElement("Person", "alice");
		AbstractVertex bob = graph.getSchema().createElement("Person", "bob");
		AbstractVertex cid = graph.getSchema().createElement("Person", "cid");
		List<Element> friends = (List<Element>) personClass.getMethod("getFriends").invoke(alice);
		friends.add(bob);
		assertEquals(1, friends.size());
		assertEquals("bob", ((AbstractElement) friends.iterator().next()).getProperty("name"));
		// Set returns the old element and moves the inverse: bob loses friendOf, cid gains it, and
		// cid's own friends stay empty.
		assertEquals("bob", ((AbstractElement) friends.set(0, cid)).getProperty("name"));
		assertEquals(0, bob.getRelations("friendOf").size());
		assertEquals(1, cid.getRelations("friendOf").size());
		assertEquals(0, cid.getRelations("friends").size());
		// Removing cid from the list also clears his friendOf.
		friends.remove(0);
		assertEquals(0, cid.getRelations("friendOf").size());
		// clearing a single relation that is not set
		alice.clearRelations("mentor");
		assertNull(personClass.getMethod("getMentor").invoke(alice));
	}

	@Test
	public void unsetEnumPropertyReadsAsNull() throws Exception {
		Class<?> companyClass = schemaDef.getClassDefinitionBySchemaClassName("Company").getSchemaClass();
		Element acme = graph.getSchema().createElement("Company", "name", "acme");
		// An enum property that was never set reads as null.
		assertNull(companyClass.getMethod("getSize").invoke(acme));
		// The second constant of the getter's enum type; setSize takes that same type.
		Object large = companyClass.getMethod("getSize").getReturnType().getEnumConstants()[1];
		companyClass.getMethod("setSize", large.getClass()).invoke(acme, large);
		assertSame(large, companyClass.getMethod("getSize").invoke(acme));
	}

	@Test
	public void schemaMadeAgainInItsClassLoaderTakesTheGeneratedClasses() {
		ClassDefinition person = schemaDef.getClassDefinitionBySchemaClassName("Person");
		// Made again under the same name with the loader of the generated classes, the schema must
		// reuse the existing implementation class.
		SchemaDefinition again = SchemaManager.getInstance().createSchema(name, new ArrayList<>(schemaDef.getClassNames()),
				person.getSchemaClass().getClassLoader());
		assertSame(person.getSchemaImplClass(), again.getClassDefinitionBySchemaClassName("Person").getSchemaImplClass());
	}
}
