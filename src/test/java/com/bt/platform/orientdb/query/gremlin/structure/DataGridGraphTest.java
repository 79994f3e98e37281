/*
 * Gremlin scripts run through OrientDB's command API on a DataGrid database, and the results are
 * compared with the data built once in load(). load() registers the DataGrid storage engine,
 * creates a plocaldg database and writes the test schema jar into the storage root. It then starts
 * the Gremlin executors, creates the schema and saves the people in one transaction. run() turns
 * alternating name and value arguments into script bindings and executes a GremlinCommand. A few
 * tests use the DataGridGraph directly, without a script. close() shuts the executors down before
 * closing the database and then its storage.
 */
package com.bt.platform.orientdb.query.gremlin.structure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.Element;
import com.bt.platform.domain.model.graph.Vertex;
import com.bt.platform.domain.model.graph.metadata.ClassDefinition;
import com.bt.platform.orientdb.query.gremlin.GremlinCommand;
import com.bt.platform.orientdb.query.gremlin.GremlinExecutorFactory;
import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.DataGridStorageEngine;
import com.orientechnologies.orient.core.command.OCommandManager;
import com.orientechnologies.orient.core.command.OCommandRequestText;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.storage.OStorage;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.process.computer.ComputerResult;
import org.apache.tinkerpop.gremlin.process.computer.ranking.pagerank.PageRankVertexProgram;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Gremlin jobs through OrientDB's command API on a DataGrid database holding the test schema:
 * Ann is friends with Bob and Cid, Cid with Bob (relation label friends); all three work at Acme.
 */
public class DataGridGraphTest {
	/**
	 * A class rule, so the database in this folder lives across all tests.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static ODatabaseDocumentTx db;
	/**
	 * Ann's record identity, bound as rid in the scripts.
	 */
	private static Object ann;

	@BeforeClass
	public static void load() throws Exception {
		// ORIENTDB_HOME holds config/ (akka-application.conf, ignite.xml): the project root
		System.setProperty("ORIENTDB_HOME", new File("").getAbsolutePath());
		// Registered before the plocaldg database on the next line is created with that storage.
		DataGridStorageEngine.register();
		db = new ODatabaseDocumentTx("plocaldg:" + tmp.getRoot() + "/graph").create();
		// The schema jar goes into the storage's own store root.
		TestSchema.jar(new File(((DataGridStorage) db.getStorage().getUnderlying()).getStoreRootPath()));
		GremlinExecutorFactory.getInstance().init();
		GremlinExecutorFactory.getInstance().init(); // as the server main and its plugin both do

		Graph graph = SchemaManager.getInstance().getGraph(db.getName());
		// The schema is created in the database before any element is made from it.
		graph.getSchema().create();
		Element acme = graph.getSchema().createElement("Company", "name", "Acme");
		Map<String, AbstractVertex> people = new HashMap<>();
		for (String name : new String[] { "Ann", "Bob", "Cid" }) {
			// Each person gets an own WorksAt edge to the same acme, giving three WorksAt edges
			// and four vertices with acme.
			people.put(name, graph.getSchema().createElement("Person", name));
			((Vertex) people.get(name)).addRelation((Edge) graph.getSchema().createElement("WorksAt", "since", 2020), acme);
		}
		// The relation is given by its field name out_friends; scripts see it under the label
		// friends.
		people.get("Ann").addRelation("out_friends", people.get("Bob"));
		people.get("Ann").addRelation("out_friends", people.get("Cid"));
		people.get("Cid").addRelation("out_friends", people.get("Bob"));
		// Acme is not in the map, yet the count of four vertices shows that it is stored along
		// with the people.
		db.begin();
		people.values().forEach(graph::save);
		db.commit();
		ann = ((OIdentifiable) people.get("Ann")).getIdentity();
	}

	@AfterClass
	public static void close() {
		// The executors are shut down first; the storage is fetched before db.close() and closed
		// afterwards.
		GremlinExecutorFactory.getInstance().shutdown();
		OStorage storage = db.getStorage();
		db.close();
		storage.close(true, false);
	}

	/**
	 * Arguments alternate name and value: run(script, "who", "Ann") binds who to "Ann". An odd
	 * count fails at params[i + 1].
	 */
	private static Object run(String script, Object... params) {
		Map<Object, Object> args = new HashMap<>();
		for (int i = 0; i < params.length; i += 2) {
			args.put(params[i], params[i + 1]);
		}
		return db.command(new GremlinCommand(script)).execute(args);
	}

	@Test
	public void friendsOfAnn() {
		// Ann's friends come in the order their relations were added: Bob, then Cid.
		assertEquals(Arrays.asList("Bob", "Cid"), run("g.V().hasLabel('Person').has('name','Ann').out('friends').values('name')"));
		// the tinkerpop.datagridgraph plugin imports the schema classes
		assertEquals(Arrays.asList("Ann (18)"), run("g.V().has('name','Ann').map{ ((Person) it.get()).describe() }"));
	}

	@Test
	public void parameters() {
		// Who stays free in the script and is bound on each run.
		String script = "g.V().hasLabel('Person').has('name', who).out('friends').values('name')";
		assertEquals(Arrays.asList("Bob", "Cid"), run(script, "who", "Ann"));
		assertEquals(Arrays.asList("Bob"), run(script, "who", "Cid"));
	}

	@Test
	public void edgesAndCount() {
		List<?> worksAt = (List<?>) run("g.E().hasLabel('WorksAt')");
		// One WorksAt edge per person, each returned as an AbstractEdge.
		assertEquals(3, worksAt.size());
		assertTrue(worksAt.stream().allMatch(e -> e instanceof AbstractEdge && ((AbstractEdge) e).label().equals("WorksAt")));
		assertEquals(Arrays.asList("Acme"), run("g.V(rid).outE('WorksAt').inV().values('name')", "rid", ann));
		// Three people and Acme; the count comes back as a Long in a list.
		assertEquals(Arrays.asList(4L), run("g.V().count()"));
		// An edge element itself is accepted as an id by g.E.
		assertEquals(Arrays.asList("WorksAt"), run("g.E(g.E().next()).label()"));
	}

	@Test
	public void requestByLanguageName() {
		// Both language names must give a request that runs the same script.
		for (String language : new String[] { "gremlin", "gremlin3" }) {
			OCommandRequestText request = (OCommandRequestText) OCommandManager.instance().getRequester(language);
			request.setText("g.V(rid).out('friends').values('name')");
			assertEquals(Arrays.asList("Bob", "Cid"), db.command(request).execute(Collections.singletonMap("rid", ann)));
		}
	}

	@Test
	public void pageRank() {
		// The computation runs over the whole graph; Acme, the target of an edge from each person,
		// must outrank every other vertex.
		ComputerResult result = (ComputerResult) run("graph.compute().program(PageRankVertexProgram.build().create(graph)).submit().get()");
		Map<String, Double> ranks = new HashMap<>();
		result.graph().vertices().forEachRemaining(v -> ranks.put(v.value("name"), v.value(PageRankVertexProgram.PAGE_RANK)));
		assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob", "Cid", "Acme")), ranks.keySet());
		assertTrue(ranks.entrySet().stream().allMatch(e -> e.getKey().equals("Acme") || e.getValue() < ranks.get("Acme")));
	}

	@Test
	public void syntaxErrorFailsWithTheExecutorsMessage() {
		try {
			// The parenthesis after g.V is never closed, so compilation fails at the dot in column
			// 5.
			run("g.V(.count()");
			fail();
		} catch (RuntimeException e) {
			Throwable root = e;
			// The executor's message sits at the bottom of the chain of wrapped causes.
			while (root.getCause() != null) {
				root = root.getCause();
			}
			assertTrue(root.getMessage(), root.getMessage().contains("unexpected token: . @ line 1, column 5."));
		}
	}

	@Test
	public void strategyFoldsHasStepsIntoTheStartStep() {
		// After the strategies, both has steps before out are gone and the start step carries the
		// name condition.
		assertEquals("[GraphStartStep(vertex,[name.eq(Ann)]), VertexStep(OUT,[friends],vertex)]",
				run("t = g.V().has('name','Ann').hasLabel('Person').out('friends'); t.asAdmin().applyStrategies(); t.toString()"));
		// Compared as sets, since the order across the two classes is not fixed.
		assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob", "Cid", "Acme")), new HashSet<>((Collection<?>) run("g.V().hasLabel('Person','Company').values('name')")));
	}

	@Test
	public void verticesByIdAndByClass() {
		assertEquals(Arrays.asList("Ann"), run("g.V(rid).values('name')", "rid", ann));
		// The identity also works when written as a string in the script.
		assertEquals(Arrays.asList("Ann"), run("g.V('" + ann + "').values('name')"));
		// A class name given as an id selects every vertex of that class.
		assertEquals(Arrays.asList("Acme"), run("g.V('Company').values('name')"));
	}

	@Test
	public void edgeDirection() {
		assertEquals(Arrays.asList("Bob", "Cid"), run("g.V(rid).out('friends').values('name')", "rid", ann));
		// Ann and Cid both count Bob among their friends.
		assertEquals(new HashSet<>(Arrays.asList("Ann", "Cid")), new HashSet<>((Collection<?>) run("g.V().has('name','Bob').in('friends').values('name')")));
		// Cid is friends with Bob and is Ann's friend, so both directions give these two.
		assertEquals(new HashSet<>(Arrays.asList("Ann", "Bob")), new HashSet<>((Collection<?>) run("g.V().has('name','Cid').both('friends').values('name')")));
		// the edges themselves: Ann is the out vertex of her friendships, Bob the in vertex of his
		assertEquals(Arrays.asList("Ann", "Ann"), run("g.V(rid).outE('friends').outV().values('name')", "rid", ann));
		assertEquals(Arrays.asList("Bob", "Bob"), run("g.V().has('name','Bob').inE('friends').inV().values('name')"));
	}

	@Test
	public void labelConditionsAfterIdsAndOtherPredicates() {
		// A label condition after an id can still reject the vertex.
		assertEquals(Collections.emptyList(), run("g.V(rid).hasLabel('Company').values('name')", "rid", ann));
		assertEquals(Arrays.asList("Ann"), run("g.V(rid).hasLabel('Person').values('name')", "rid", ann));
		assertEquals(Arrays.asList("Acme"), run("g.V().has(label, neq('Person')).values('name')"));
		// No vertex has a label other than these two.
		assertEquals(Arrays.asList(0L), run("g.V().has(label, without('Person','Company')).count()"));
	}

	@Test
	public void iteratorsGiveTheirElementsByNextAlone() {
		DataGridGraph graph = (DataGridGraph) SchemaManager.getInstance().getGraph(db.getName());
		Iterator<org.apache.tinkerpop.gremlin.structure.Vertex> vertices = graph.vertices(ann);
		org.apache.tinkerpop.gremlin.structure.Vertex vertex = vertices.next();
		assertEquals("Ann", vertex.value("name"));
		try {
			// One id gives one vertex; a second next must throw instead of returning null.
			vertices.next();
			fail();
		} catch (NoSuchElementException e) {
		}
		assertEquals("WorksAt", graph.edges().next().label());
		// Bob was Ann's first friend added.
		assertEquals("Bob", vertex.vertices(Direction.OUT, "friends").next().value("name"));
		assertEquals("WorksAt", vertex.edges(Direction.OUT, "WorksAt").next().label());
		assertEquals("Bob", ((AbstractElement) ((AbstractVertex) vertex).getRelations("friends").iterator().next()).getProperty("name"));
		// a query's result can be iterated more than once
		Iterable<?> people = graph.query(new OCommandSQL("select from Person where name = 'Ann'"), null);
		for (int i = 0; i < 2; i++) {
			assertEquals("Ann", ((AbstractElement) people.iterator().next()).getProperty("name"));
		}
	}

	@Test(expected = RuntimeException.class)
	public void elementThatCannotBeMadeFails() {
		// The cast relies on the schema implementation that createInstance belongs to.
		GraphSchemaImpl schema = (GraphSchemaImpl) SchemaManager.getInstance().getGraph(db.getName()).getSchema();
		// a class definition without generated class
		schema.createInstance(new ClassDefinition(Vertex.class), ((OIdentifiable) ann).getRecord());
	}
}
