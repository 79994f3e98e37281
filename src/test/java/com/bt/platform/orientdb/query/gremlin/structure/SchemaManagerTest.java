package com.bt.platform.orientdb.query.gremlin.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.Vertex;
import com.bt.platform.domain.model.graph.annotation.SchemaClass;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.domain.model.graph.metadata.RelationDefinition;
import com.bt.platform.domain.model.graph.metadata.SchemaDefinition;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OProperty;
import com.orientechnologies.orient.core.metadata.schema.OType;

import io.github.lukehutch.fastclasspathscanner.FastClasspathScanner;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.configuration.BaseConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the test schema with SchemaManager (javassist generates the element classes) and gives a
 * database its classes with GraphSchema.create().
 */
public class SchemaManagerTest {
	private static int count;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final String name = "schema" + (++count);
	private URLClassLoader loader;
	private SchemaDefinition schemaDef;
	private ODatabaseDocumentTx db;
	private Graph graph;

	@Before
	public void load() throws Exception {
		File jar = TestSchema.jar(tmp.getRoot());
		List<String> classes = new FastClasspathScanner().overrideClasspath(jar.getPath()).scan()
				.getNamesOfClassesWithAnnotation(SchemaClass.class);
		loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		schemaDef = SchemaManager.getInstance().createSchema(name, classes, loader);
		db = new ODatabaseDocumentTx("memory:" + name).create();
		BaseConfiguration conf = new BaseConfiguration();
		conf.setProperty("schemaName", name);
		graph = DataGridGraph.open(conf);
		SchemaManager.getInstance().addGraph(name, graph);
		graph.getSchema().create();
	}

	@After
	public void close() throws Exception {
		db.drop();
		loader.close();
	}

	@Test
	public void schemaGivesDefinitionsAndDatabaseClasses() {
		ClassDefinition person = schemaDef.getClassDefinitionBySchemaClassName("Person");
		ClassDefinition company = schemaDef.getClassDefinitionBySchemaClassName("Company");
		// relation names default to <This>_<to> (<to>_<This> when inverse), fields out_/in_ the name
		RelationDefinition friends = person.getRelationDefinition("out_Person_Person");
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
		assertEquals("V", oPerson.getSuperClass().getName());
		assertEquals("E", db.getMetadata().getSchema().getClass("WorksAt").getSuperClass().getName());
		assertTrue(oPerson.getProperty("name").isMandatory());
		OProperty friendsProp = oPerson.getProperty("out_Person_Person");
		assertEquals(OType.LINKLIST, friendsProp.getType());
		assertEquals("Person", friendsProp.getLinkedClass().getName());
		assertEquals("WorksAt", oPerson.getProperty("out_WorksAt").getLinkedClass().getName());
		List<String> indexes = new ArrayList<>();
		for (OIndex<?> index : oPerson.getIndexes()) {
			indexes.add(index.getName() + index.getDefinition().getFields() + index.getType());
		}
		indexes.sort(null);
		assertEquals(Arrays.asList("Person.age.0[age, name]NOTUNIQUE", "Person.byAge[age]NOTUNIQUE", "Person.name[name]UNIQUE"), indexes);
	}

	@Test
	public void generatedClassesStoreAndReadElements() throws Exception {
		Class<?> personClass = loader.loadClass("testschema.Person");
		Method describe = personClass.getMethod("describe");
		Element alice = graph.getSchema().createElement(personClass.asSubclass(Element.class), "alice");
		Element bob = graph.getSchema().createElement(personClass.asSubclass(Element.class), "bob");
		Element acme = graph.getSchema().createElement("Company", "name", "acme");
		Element job = graph.getSchema().createElement("WorksAt", "since", 2020);
		personClass.getMethod("setAge", int.class).invoke(bob, 35);
		((Collection<Element>) personClass.getMethod("getFriends").invoke(alice)).add(bob);
		((Vertex) alice).addRelation((Edge) job, acme);
		graph.save(alice);
		ORID aliceId = ((OIdentifiable) alice).getIdentity();
		db.getLocalCache().clear();

		Element read = graph.getElement(aliceId, true);
		assertEquals("testschema.__PersonImpl", read.getClass().getName());
		// factory named by @SchemaClassFactory, default value, method of the @SchemaClassStub
		assertEquals("alice (18)", describe.invoke(read));
		List<Object> friendsRead = new ArrayList<>();
		for (Element friend : ((AbstractVertex) read).getRelations("friends")) {
			friendsRead.add(describe.invoke(friend));
			assertEquals("alice (18)", describe.invoke(((AbstractVertex) friend).getRelations("friendOf").uniqueElement()));
		}
		assertEquals(Arrays.asList("bob (35)"), friendsRead);
		AbstractEdge jobRead = (AbstractEdge) ((AbstractVertex) read).traverse("jobs").uniqueElement();
		assertEquals(2020, jobRead.<Integer> getProperty("since").intValue());
		assertEquals("acme", ((AbstractElement) jobRead.getVertex(RelationDefinition.Direction.IN)).getProperty("name"));
	}

	@Test
	public void classBreakingTheRulesIsRefused() {
		try {
			SchemaManager.getInstance().createSchema(name + "x", Arrays.asList("testschema.Person$Stub"), loader);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid schema class:testschema.Person$Stub", e.getCause().getMessage());
		}
	}
}
