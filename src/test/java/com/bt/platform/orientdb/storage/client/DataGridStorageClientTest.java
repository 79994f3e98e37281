/*
 * Runs a server OrientDB database on the plocaldg engine and a client database on dg-client in the
 * same JVM. It checks that documents, SQL, Gremlin, transactions, indexes, clusters and metadata
 * behave through the client as they do on the server. Class setup builds a temporary ORIENTDB_HOME
 * with the config files and a free port, and registers both storage engines. It then creates the
 * server database with its Doc and Item classes, starts the Gremlin executor and opens the shared
 * client, which uploads a test schema and creates a Person. OrientDB keeps the current database
 * per thread, so tests and helpers switch it explicitly before each use of a connection.
 */
package com.bt.platform.orientdb.storage.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bt.platform.orientdb.query.gremlin.GremlinCommand;
import com.bt.platform.orientdb.query.gremlin.GremlinExecutorFactory;
import com.bt.platform.orientdb.query.gremlin.structure.TestSchema;
import com.bt.platform.orientdb.storage.DataGridStorageEngine;
import com.bt.platform.orientdb.storage.DatabaseDocumentTx;
import com.bt.platform.orientdb.storage.Storage;
import com.bt.platform.orientdb.storage.message.GetMetadataMessage;
import com.bt.platform.orientdb.storage.message.GetMetadataMessage.MetadataResponse;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.orientechnologies.orient.core.tx.OTransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.ignite.Ignition;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client jobs against a server node in this JVM: the server database "griddb" and the client
 * "dg-client:gridclient" on a ring of their own (test resource config/ignite/ignite_gridclient.xml).
 * One JVM holds one Ignite node and one OrientDB storage per name, so the client's name is not the server's.
 */
public class DataGridStorageClientTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	/**
	 * The server handle is closed right after the classes are made; only its URL and storage are
	 * used afterwards.
	 */
	private static ODatabaseDocumentTx server;
	/**
	 * The shared client session that most tests work through.
	 */
	private static DatabaseDocumentTx db;

	@BeforeClass
	public static void start() throws Exception {
		File config = home.newFolder("config");
		// The path is relative, so the test has to run with the project root as its working
		// directory.
		Files.copy(Paths.get("config/akka-application.conf"), config.toPath().resolve("akka-application.conf"));
		Files.copy(DataGridStorageClientTest.class.getResourceAsStream("/config/ignite/ignite_gridclient.xml"), config.toPath().resolve("ignite.xml"));
		System.setProperty("ORIENTDB_HOME", home.getRoot().getPath());
		// Port 0 lets the OS pick a free loopback port. The socket is closed again at the end of
		// the try, so the node can bind that port through dg.test.port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("dg.test.port", String.valueOf(free.getLocalPort()));
		}
		// Both engines are registered before any plocaldg: or dg-client: URL is opened.
		DataGridStorageEngine.register();
		DataGridStorageClientEngine.register();
		server = new ODatabaseDocumentTx("plocaldg:" + home.getRoot() + "/databases/griddb").create();
		server.getMetadata().getSchema().createClass("Doc");
		// Item.price is declared as INTEGER for the index that indexCreatedFromTheClient builds.
		server.getMetadata().getSchema().createClass("Item").createProperty("price", OType.INTEGER);
		server.close();
		// The executor is started before the first GremlinCommand, which the schema setup below
		// runs.
		GremlinExecutorFactory.getInstance().init();
		db = client();
		// job 6: the client uploads the graph schema; then it makes its classes and a person through Gremlin
		((Storage) db.getStorage()).uploadSchema(TestSchema.jar(home.newFolder()).getPath());
		// The Person named Max made here is what the Gremlin queries in the tests later find. The
		// trailing null makes null the script's result.
		db.command(new GremlinCommand("graph.getSchema().create(); graph.save(graph.getSchema().createElement('Person', 'Max')); null")).execute();
	}

	@AfterClass
	public static void stop() {
		db.close();
		// Closing the client session leaves its storage open, so the storage is force-closed
		// separately.
		db.getStorage().close(true, false);
		GremlinExecutorFactory.getInstance().shutdown();
		server.getStorage().close(true, false);
	}

	static DatabaseDocumentTx client() {
		// Each call opens a new admin session on the same gridclient ring, independent of db.
		DatabaseDocumentTx client = new DatabaseDocumentTx("dg-client:gridclient");
		client.open("admin", "admin");
		return client;
	}

	/** Runs on an embedded connection of the server database, then makes the client current again. */
	static <T> T onServer(Function<ODatabaseDocumentTx, T> job) {
		// The embedded connection is built from the URL on each call because the server handle
		// itself was closed in setup. Opening it makes it current in the thread, which is why
		// finally switches back to db.
		ODatabaseDocumentTx conn = new ODatabaseDocumentTx(server.getURL()).open("admin", "admin");
		try {
			return job.apply(conn);
		} finally {
			conn.close();
			db.setCurrentDatabaseInThreadLocal();
		}
	}

	static ODocument doc(String name, int age) {
		// save goes to whichever database is current in the thread, so callers select it first.
		return new ODocument("Doc").field("name", name).field("age", age).save();
	}

	static List<String> names(DatabaseDocumentTx conn, String where) {
		conn.setCurrentDatabaseInThreadLocal();
		// Clearing the local cache makes the query see what storage holds rather than documents
		// cached in this session. Ordering by name keeps the list comparisons stable.
		conn.getLocalCache().clear();
		List<ODocument> found = conn.query(new OSQLSynchQuery<ODocument>("select from Doc where " + where + " order by name"));
		return found.stream().map(d -> d.<String>field("name")).collect(Collectors.toList());
	}

	@Test
	public void crud() {
		db.setCurrentDatabaseInThreadLocal();
		ODocument ann = doc("Ann", 30), bob = doc("Bob", 40);
		ORID rid = ann.getIdentity();
		// With the local cache cleared, load has to fetch the record through the client storage
		// instead of returning the instance just saved.
		db.getLocalCache().clear();
		ODocument read = db.load(rid);
		assertEquals("Ann", read.field("name"));
		List<String> bulk = new ArrayList<>();
		// The expected list is in the order the ids are passed in: Ann, then Bob.
		db.bulkLoad(Arrays.<OIdentifiable>asList(rid, bob.getIdentity()).iterator()).forEachRemaining(d -> bulk.add(((ODocument) d).field("name")));
		assertEquals(Arrays.asList("Ann", "Bob"), bulk);
		read.field("age", 31).save();
		db.getLocalCache().clear();
		assertEquals(31, (int) db.<ODocument>load(rid).field("age"));
		db.delete(rid);
		db.getLocalCache().clear();
		assertNull(db.load(rid));
		assertEquals(Arrays.asList("Bob"), names(db, "name in ['Ann','Bob']"));
	}

	@Test
	public void sqlAndGremlinAsOnTheServer() {
		db.setCurrentDatabaseInThreadLocal();
		doc("Cid", 25);
		doc("Dan", 35);
		String sql = "select name, age from Doc where age > 30 order by name";
		String gremlin = "g.V().hasLabel('Person').values('name')";
		List<ODocument> onServer = onServer(conn -> conn.query(new OSQLSynchQuery<ODocument>(sql)));
		List<ODocument> onClient = db.query(new OSQLSynchQuery<ODocument>(sql));
		// The documents are compared as maps, so the client's and the server's document instances
		// need not be the same objects.
		assertEquals(onServer.stream().map(ODocument::toMap).collect(Collectors.toList()), onClient.stream().map(ODocument::toMap).collect(Collectors.toList()));
		Object gServer = onServer(conn -> conn.command(new GremlinCommand(gremlin)).execute());
		assertEquals(gServer, db.command(new GremlinCommand(gremlin)).execute());
	}

	@Test
	public void transactionCommitsAsOne() {
		// The second session is opened first, so it can show what is visible to another client
		// while db's transaction is still open.
		DatabaseDocumentTx other = client();
		db.setCurrentDatabaseInThreadLocal();
		ODocument eve = doc("Eve", 20);
		db.begin();
		doc("Fay", 21);
		eve.field("age", 22).save();
		// The other session sees only committed state. Eve still has age 20, so she matches age <
		// 22, while Fay (21) has not been committed and is missing.
		assertEquals(Arrays.asList("Eve"), names(other, "name in ['Eve','Fay'] and age < 22")); // not yet
		// names made the other session current, so db is selected again before the commit.
		db.setCurrentDatabaseInThreadLocal();
		db.commit();
		// After the commit, age > 20 matches both Eve at 22 and Fay at 21. Eve's update and Fay's
		// insert therefore landed together.
		assertEquals(Arrays.asList("Eve", "Fay"), names(other, "name in ['Eve','Fay'] and age > 20"));
		other.close();
	}

	@Test
	public void rollbackLeavesNothing() {
		db.setCurrentDatabaseInThreadLocal();
		ODocument gus = doc("Gus", 50);
		db.begin();
		doc("Hal", 51);
		gus.field("age", 52).save();
		db.rollback();
		// Only Gus at 50 is left: Hal was never stored, and the change to age 52 was undone.
		assertEquals(Arrays.asList("Gus"), names(db, "name in ['Gus','Hal'] and age = 50"));
	}

	@Test
	public void conflictingUpdatesOfTwoClients() {
		db.setCurrentDatabaseInThreadLocal();
		ORID rid = doc("Ivy", 60).getIdentity();
		DatabaseDocumentTx other = client();
		db.setCurrentDatabaseInThreadLocal();
		db.begin();
		db.<ODocument>load(rid).field("age", 61).save();
		other.setCurrentDatabaseInThreadLocal();
		other.begin();
		other.<ODocument>load(rid).field("age", 62).save();
		db.setCurrentDatabaseInThreadLocal();
		// Both transactions changed Ivy. db commits first and wins, so the commit of other must
		// fail.
		db.commit();
		other.setCurrentDatabaseInThreadLocal();
		try {
			other.commit();
			fail();
		} catch (RuntimeException e) {
			Throwable root = e;
			// The failure can arrive wrapped, so the loop walks to the deepest cause before
			// checking its message.
			while (root.getCause() != null) {
				root = root.getCause();
			}
			assertTrue(root.getMessage(), root.getMessage().startsWith("Concurrent modification"));
		}
		other.close();
		// The record keeps db's value of 61, not 73 from the failed session.
		assertEquals(Arrays.asList("Ivy"), names(db, "name = 'Ivy' and age = 61"));
	}

	@Test
	public void failedCommitOfANestedTransactionResumesItsParent() {
		db.setCurrentDatabaseInThreadLocal();
		ORID rid = doc("Jan", 70).getIdentity();
		DatabaseDocumentTx other = client();
		db.setCurrentDatabaseInThreadLocal();
		db.begin();
		// The outer transaction is kept so it can be compared after the nested one fails.
		OTransaction parent = db.getTransaction();
		doc("Kim", 71);
		db.begin(); // suspends the parent
		db.<ODocument>load(rid).field("age", 72).save();
		other.setCurrentDatabaseInThreadLocal();
		other.begin();
		other.<ODocument>load(rid).field("age", 73).save();
		// The other session commits age 73 on Jan, so the nested transaction's change of Jan to 72
		// now conflicts.
		other.commit();
		other.close();
		db.setCurrentDatabaseInThreadLocal();
		try {
			db.commit();
			fail();
		} catch (RuntimeException e) {
			// the concurrent change wins; the nested transaction is rolled back
		}
		// After the failed nested commit, the suspended parent is current again and still active.
		assertSame(parent, db.getTransaction());
		assertTrue(parent.isActive());
		db.commit();
		// Jan keeps the other session's 73, and Kim (71) is stored by the parent commit, so both
		// match age in [71, 73].
		assertEquals(Arrays.asList("Jan", "Kim"), names(db, "name in ['Jan','Kim'] and age in [71, 73]"));
	}

	@Test
	public void metadataKeepsTheSchemaNameOverTheWire() throws Exception {
		GetMetadataMessage message = new GetMetadataMessage();
		// The message is processed with the server's Ignite node, which is named after the griddb
		// database.
		message.setIgnite(Ignition.ignite("griddb"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			// The response goes through Java serialization and back, so the schema name must
			// survive as a serialized field.
			out.writeObject(message.process().getResult());
		}
		MetadataResponse read = (MetadataResponse) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("griddb", read.getSchemaName());
	}

	@Test
	public void indexCreatedFromTheClient() {
		db.setCurrentDatabaseInThreadLocal();
		ORID a = new ODocument("Item").field("price", 7).save().getIdentity();
		new ODocument("Item").field("price", 8).save();
		((Storage) db.getStorage()).createIndex("Item", "Item.price", "NOTUNIQUE", null, "BTREE", new String[] { "price" });
		ORID b = new ODocument("Item").field("price", 7).save().getIdentity();
		List<ODocument> found = db.query(new OSQLSynchQuery<ODocument>("select from index:Item.price where key = 7"));
		// Index entries carry the record id in their rid field. They are compared as a set because
		// the two matches for key 7 come in no fixed order.
		assertEquals(new HashSet<>(Arrays.asList(a, b)), found.stream().map(d -> d.field("rid", ORID.class)).collect(Collectors.toSet()));
	}

	@Test
	public void clusterOperations() {
		db.setCurrentDatabaseInThreadLocal();
		int id = db.addCluster("extra");
		long first = new ODocument().field("n", 1).save("extra").getIdentity().getClusterPosition();
		long last = new ODocument().field("n", 2).save("extra").getIdentity().getClusterPosition();
		assertEquals(2, db.countClusterElements(id));
		// The data range is the first and last cluster positions, here those of the two saved
		// records.
		assertArrayEquals(new long[] { first, last }, db.getStorage().getClusterDataRange(id));
		((Storage) db.getStorage()).truncateCluster(new int[] { id });
		assertEquals(0, db.countClusterElements(id));
		// extra2 is added after extra, so dropping extra leaves a cluster after the one dropped.
		int next = db.addCluster("extra2");
		assertTrue(db.dropCluster(id, false));
		db.getStorage().reload(); // the clusters after a dropped one are still there
		// Once the dropped cluster is gone, its name maps to -1 and extra2 keeps its id.
		assertEquals(-1, db.getClusterIdByName("extra"));
		assertEquals(next, db.getClusterIdByName("extra2"));
	}

	@Test
	public void uploadedSchemaAnswersGremlin() {
		db.setCurrentDatabaseInThreadLocal();
		// scripts see the uploaded classes by name
		assertEquals(Arrays.asList("Max (18)"), db.command(new GremlinCommand("g.V().hasLabel('Person').map{ ((Person) it.get()).describe() }")).execute());
	}
}
