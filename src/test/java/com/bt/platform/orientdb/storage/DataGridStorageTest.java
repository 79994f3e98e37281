/*
 * Drives the plocaldg storage engine through OrientDB's document API, against databases in one
 * temporary folder per class, each test using a database name of its own. Helpers build the URL
 * and create, open or fully reopen databases, save Person documents, and render Person records or
 * query results as sorted strings, so comparisons do not depend on record order. Work that needs a
 * second connection runs on its own thread through inOtherThread, because OrientDB binds the
 * current database to a thread. After each test every storage still open is force-closed, so no
 * storage or grid node carries over. The tests cover reopening, visibility across connections,
 * commit and rollback, a reader's snapshot, B-tree indexes and ranges, clusters, direct mode and a
 * missing ORIENTDB_HOME.
 */
package com.bt.platform.orientdb.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.config.OStorageClusterConfiguration;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;
import com.orientechnologies.orient.core.storage.OStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.ignite.Ignition;
import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of the plocaldg engine, through OrientDB's own API.
 */
public class DataGridStorageTest {

  /**
   * One folder serves the whole class; tests stay apart only because each uses a different
   * database name.
   */
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  @BeforeClass
  public static void register() {
    // ORIENTDB_HOME holds config/ (akka-application.conf, ignite.xml): the project root
    System.setProperty("ORIENTDB_HOME", new File("").getAbsolutePath());
    // Registers the engine once, before any test, so that plocaldg: URLs resolve to it.
    DataGridStorageEngine.register();
  }

  @After
  public void closeStorages() {
    // Force-closes each storage without deleting it, so a storage a test left open, with its grid
    // node, does not leak into the next test.
    for (OStorage storage : Orient.instance().getStorages()) {
      storage.close(true, false);
    }
  }

  static String url(String name) {
    return "plocaldg:" + dir.getRoot() + "/" + name;
  }

  static ODatabaseDocumentTx create(String name) {
    ODatabaseDocumentTx db = new ODatabaseDocumentTx(url(name));
    db.create();
    return db;
  }

  static ODatabaseDocumentTx open(String name) {
    ODatabaseDocumentTx db = new ODatabaseDocumentTx(url(name));
    db.open("admin", "admin");
    return db;
  }

  /** Closes the connection and the storage itself, so that the next open reads the files again. */
  static ODatabaseDocumentTx reopen(ODatabaseDocumentTx db, String name) {
    OStorage storage = db.getStorage();
    db.close();
    storage.close(true, false);
    assertTrue(Ignition.allGrids().isEmpty()); // its grid node is gone with it
    return open(name);
  }

  /**
   * Each call runs on a fresh single thread, so any database it opens is separate from the
   * caller's; get waits for the result and rethrows a job failure wrapped in an
   * ExecutionException.
   */
  static <T> T inOtherThread(Callable<T> job) throws Exception {
    ExecutorService other = Executors.newSingleThreadExecutor();
    try {
      return other.submit(job).get();
    } finally {
      other.shutdown();
    }
  }

  /**
   * Saves into whatever database is current on the calling thread and returns the saved document,
   * which now carries its identity.
   */
  static ODocument person(String name, int age) {
    ODocument doc = new ODocument("Person");
    doc.field("name", name);
    doc.field("age", age);
    return doc.save();
  }

  /**
   * Reads through a second connection on another thread, so the result shows only what has reached
   * the storage, never the caller's pending transaction.
   */
  static List<String> people(String name) throws Exception {
    return inOtherThread(() -> {
      ODatabaseDocumentTx db = open(name);
      try {
        return people(db);
      } finally {
        db.close();
      }
    });
  }

  static List<String> people(ODatabaseDocumentTx db) {
    List<String> result = new ArrayList<>();
    for (ODocument doc : db.browseClass("Person")) {
      result.add(doc.field("name") + ":" + doc.field("age"));
    }
    Collections.sort(result);
    return result;
  }

  /**
   * Link values are shown as their RID, so entries read from an index can be compared with
   * ORID.toString().
   */
  static List<String> query(ODatabaseDocumentTx db, String sql, String field) {
    List<String> result = new ArrayList<>();
    for (ODocument doc : db.query(new OSQLSynchQuery<ODocument>(sql)).toArray(new ODocument[0])) {
      Object value = doc.field(field);
      result.add(String.valueOf(value instanceof OIdentifiable ? ((OIdentifiable) value).getIdentity() : value));
    }
    Collections.sort(result);
    return result;
  }

  @Test
  public void createCloseAndOpenAgain() {
    ODatabaseDocumentTx db = create("created");
    db.getMetadata().getSchema().createClass("Person");
    // The class and its cluster must survive a full close of the storage followed by a fresh read
    // of the files.
    db = reopen(db, "created");
    assertNotNull(db.getMetadata().getSchema().getClass("Person"));
    assertTrue(db.getClusterNames().contains("person"));
    db.close();
  }

  @Test
  public void saveReadUpdateDeleteSeenByOtherConnections() throws Exception {
    ODatabaseDocumentTx db = create("crud");
    db.getMetadata().getSchema().createClass("Person");
    ORID ann = person("ann", 25).getIdentity();
    ORID bob = person("bob", 35).getIdentity();
    ORID cid = person("cid", 45).getIdentity();
    assertEquals("bob", ((ODocument) db.load(bob)).field("name"));
    db.close();
    assertEquals(List.of("ann:25", "bob:35", "cid:45"), people("crud"));

    db = open("crud");
    db.begin();
    ODocument doc = db.load(bob);
    doc.field("age", 36);
    doc.save();
    db.delete(cid);
    // Inside the open transaction, another connection still sees bob at 35 and cid present; only
    // after the commit does it see the change.
    assertEquals(List.of("ann:25", "bob:35", "cid:45"), people("crud"));
    db.commit();
    assertEquals(List.of("ann:25", "bob:36"), people("crud"));

    // After the reopen the same state must come back from the files, and a record untouched by the
    // transaction still loads by its RID.
    db = reopen(db, "crud");
    assertEquals(List.of("ann:25", "bob:36"), people(db));
    assertEquals("ann", ((ODocument) db.load(ann)).field("name"));
    db.close();
  }

  @Test
  public void sqlQueriesAndCommands() {
    ODatabaseDocumentTx db = create("sql");
    db.getMetadata().getSchema().createClass("Person");
    person("ann", 25);
    person("bob", 35);
    person("cid", 45);
    person("dan", 55);
    assertEquals(List.of("bob", "cid", "dan"), query(db, "select from Person where age > 30", "name"));
    assertEquals(List.of("4"), query(db, "select count(*) from Person", "count"));
    assertEquals(1, ((Number) db.command(new OCommandSQL("update Person set age = 26 where name = 'ann'")).execute()).intValue());
    assertEquals(1, ((Number) db.command(new OCommandSQL("delete from Person where name = 'dan'")).execute()).intValue());
    assertEquals(List.of("ann:26", "bob:35", "cid:45"), people(db));
    db.close();
  }

  @Test
  public void rolledBackTransactionLeavesNoTrace() throws Exception {
    ODatabaseDocumentTx db = create("tx");
    db.getMetadata().getSchema().createClass("Person");
    ORID ann = person("ann", 25).getIdentity();
    db.close();

    db = open("tx");
    db.begin();
    person("fay", 41);
    db.commit();
    // A committed transaction is visible to a separate connection straight away.
    assertEquals(List.of("ann:25", "fay:41"), people("tx"));

    db.begin();
    person("eve", 40); // nothing of this transaction reaches the storage before its rollback
    db.rollback();
    // This rollback covers both a new record and an update to an existing one: gus must not exist
    // and ann must stay at 25.
    db.begin();
    person("gus", 42);
    ODocument doc = db.load(ann);
    doc.field("age", 99);
    doc.save();
    db.rollback();
    // Checked both in the rolling-back connection itself and through a fresh connection.
    assertEquals(List.of("ann:25", "fay:41"), people(db));
    assertEquals(List.of("ann:25", "fay:41"), people("tx"));
    db.close();
  }

  @Test
  public void readerSeesTheDatabaseAsItWasWhenItBegan() throws Exception {
    ODatabaseDocumentTx db = create("snapshot");
    db.getMetadata().getSchema().createClass("Person");
    ORID ann = person("ann", 25).getIdentity();
    db.close();

    ExecutorService reader = Executors.newSingleThreadExecutor();
    try {
      // The reader connection is opened on the reader thread and only ever used there, because the
      // connection is bound to that thread.
      ODatabaseDocumentTx readerDb = reader.submit(() -> open("snapshot")).get();
      Callable<List<String>> read = () -> {
        // Clearing the local cache forces each read to reach the storage, so the view checked is
        // the storage's snapshot and not cached records.
        readerDb.getLocalCache().clear();
        return people(readerDb);
      };
      assertEquals(List.of("ann:25"), reader.submit(read).get());

      db = open("snapshot");
      db.begin();
      person("bob", 35);
      ODocument doc = db.load(ann);
      doc.field("age", 26);
      doc.save();
      db.commit();

      // The writer has committed, yet the reader still sees only ann at 25: its view stays as it
      // was when it began.
      assertEquals(List.of("ann:25"), reader.submit(read).get());
      reader.submit(() -> readerDb.close()).get();
      // Once the reader is closed, a fresh connection sees the committed state.
      assertEquals(List.of("ann:26", "bob:35"), people("snapshot"));
      db.close();
    } finally {
      reader.shutdown();
    }
  }

  @Test
  public void uniqueAndNotUniqueBTreeIndexes() throws Exception {
    ODatabaseDocumentTx db = create("index");
    db.getMetadata().getSchema().createClass("Person");
    // Typed properties give the indexes string and integer keys.
    db.command(new OCommandSQL("create property Person.name string")).execute();
    db.command(new OCommandSQL("create property Person.age integer")).execute();
    db.command(new OCommandSQL("create index Person.name on Person (name) unique engine BTREE")).execute();
    db.command(new OCommandSQL("create index Person.age on Person (age) notunique engine BTREE")).execute();
    db.close();

    db = open("index");
    // bob and gus share age 36, so the notunique age index holds two RIDs under one key.
    ORID bob = person("bob", 36).getIdentity();
    ORID gus = person("gus", 36).getIdentity();
    person("hal", 50);
    db.close();

    db = open("index");
    try {
      // A second "bob" breaks the unique name index, and the error names that index.
      person("bob", 1);
      fail("duplicate key accepted");
    } catch (ORecordDuplicatedException e) {
      assertTrue(e.getMessage().contains("Person.name"));
    }
    // Two passes: first on indexes as built in this run, then after reopen has loaded them from
    // the files.
    for (int i = 0; i < 2; i++) {
      assertEquals(List.of(bob.toString()), query(db, "select from index:Person.name where key = 'bob'", "rid"));
      assertEquals(List.of(bob.toString(), gus.toString()), query(db, "select from index:Person.age where key = 36", "rid"));
      assertEquals(List.of("bob", "gus"), query(db, "select from Person where age = 36", "name"));
      db = reopen(db, "index");
    }
    db.close();
    inOtherThread(() -> { // a snapshot transaction, whose age index has changes before gus moves off key 36
      ODatabaseDocumentTx other = open("index");
      person("ida", 20);
      other.command(new OCommandSQL("update Person set age = 37 where name = 'gus'")).execute();
      // Within that connection the update has moved gus off key 36, leaving bob there alone, with
      // gus under 37.
      assertEquals(List.of(bob.toString()), query(other, "select from index:Person.age where key = 36", "rid"));
      assertEquals(List.of(gus.toString()), query(other, "select from index:Person.age where key = 37", "rid"));
      other.close();
      return null;
    });
  }

  @Test
  public void indexRangesInASnapshotTransaction() throws Exception {
    ODatabaseDocumentTx db = create("ranges");
    db.getMetadata().getSchema().createClass("Person");
    db.command(new OCommandSQL("create property Person.name string")).execute();
    db.command(new OCommandSQL("create property Person.age integer")).execute();
    db.command(new OCommandSQL("create index Person.name on Person (name) unique engine BTREE")).execute();
    db.command(new OCommandSQL("create index Person.age on Person (age) notunique engine BTREE")).execute();
    person("bob", 36);
    person("gus", 36);
    person("al", 20);
    db.close();
    for (int i = 0; i < 2; i++) { // in a snapshot transaction that changes the indexes, then after its commit
      // The first pass changes the data, and the second, in a new connection, sees those changes
      // committed, so both passes expect the same answers.
      boolean change = i == 0;
      inOtherThread(() -> {
        ODatabaseDocumentTx other = open("ranges");
        if (change) {
          person("ann", 40);
          person("cid", 33);
          person("dan", 10);
          other.command(new OCommandSQL("update Person set age = 41 where name = 'ann'")).execute();
          other.command(new OCommandSQL("update Person set age = 37 where name = 'gus'")).execute();
          other.command(new OCommandSQL("delete from Person where name = 'al'")).execute();
        }
        String from = "select rid.name as name from index:Person."; // the index itself: no cluster scan to fall back on
        // After the changes the ages are al deleted, dan 10, cid 33, bob 36, gus 37, ann 41; so
        // key > 30 gives ann, bob, cid, gus, and key < 37 gives bob, cid, dan.
        assertEquals(List.of("ann", "bob", "cid", "gus"), query(other, from + "age where key > 30", "name"));
        assertEquals(List.of("bob", "cid", "dan"), query(other, from + "age where key < 37 order by key desc", "name"));
        // Between 34 and 40 keeps bob at 36 and gus at 37, and ann's move to 41 leaves her only
        // under key 41.
        assertEquals(List.of("bob", "gus"), query(other, from + "age where key between 34 and 40", "name"));
        assertEquals(List.of("bob"), query(other, from + "age where key = 36", "name"));
        assertEquals(List.of("ann"), query(other, from + "age where key = 41", "name"));
        // "ann" sorts before "b", so the name range from "b" to "h" holds bob, cid, dan and gus.
        assertEquals(List.of("bob", "cid", "dan", "gus"), query(other, from + "name where key between 'b' and 'h'", "name"));
        other.close();
        return null;
      });
    }
  }

  @Test
  public void blankKeyOfAStringIndexIsContained() {
    ODatabaseDocumentTx db = create("blank");
    db.getMetadata().getSchema().createClass("Person");
    db.command(new OCommandSQL("create property Person.name string")).execute();
    db.command(new OCommandSQL("create index Person.name on Person (name) unique engine BTREE")).execute();
    // An empty string is stored as a real key of the unique index and must be found by contains.
    person("", 30);
    OIndex<?> index = db.getMetadata().getIndexManager().getIndex("Person.name").getInternal();
    assertTrue(index.contains(""));
    assertFalse(index.contains("ann"));
    db.close();
  }

  @Test
  public void addCountTruncateAndDropCluster() {
    ODatabaseDocumentTx db = create("clusters");
    // The id returned by addCluster is the one used for the count checks below.
    int id = db.addCluster("extra");
    for (int i = 0; i < 3; i++) {
      new ODocument().field("n", i).save("extra");
    }
    assertEquals(3, db.countClusterElements(id));
    // Truncating empties the cluster but keeps it; only dropCluster removes its name.
    db.command(new OCommandSQL("truncate cluster extra")).execute();
    assertEquals(0, db.countClusterElements(id));
    assertTrue(db.dropCluster("extra", false));
    assertFalse(db.getClusterNames().contains("extra"));
    db.close();
  }

  @Test
  public void opensWithAnOfflineCluster() {
    ODatabaseDocumentTx db = create("offline");
    int id = db.addCluster("extra");
    // The status is written to the storage configuration, so the reopen starts with an offline
    // cluster, and the database must still open, keep that cluster's id and accept a new class.
    db.getStorage().getConfiguration().setClusterStatus(id, OStorageClusterConfiguration.STATUS.OFFLINE);
    db.getStorage().getConfiguration().update();
    db = reopen(db, "offline");
    assertEquals(id, db.getClusterIdByName("extra"));
    db.getMetadata().getSchema().createClass("Person");
    assertEquals("ann", person("ann", 25).field("name"));
    db.close();
  }

  @Test
  public void directModeWorksWithoutGridNode() {
    // With directMode set the engine runs without a grid node; the finally clears it so later
    // tests get their grid node again.
    System.setProperty("directMode", "true");
    try {
      ODatabaseDocumentTx db = create("direct");
      db.getMetadata().getSchema().createClass("Person");
      ORID ann = person("ann", 25).getIdentity();
      db = reopen(db, "direct");
      assertEquals("ann", ((ODocument) db.load(ann)).field("name"));
      // Even with the database open there is no grid node.
      assertTrue(Ignition.allGrids().isEmpty());
      db.close();
    } finally {
      System.clearProperty("directMode");
    }
  }

  @Test
  public void refusesToOpenWithoutOrientdbHome() {
    // Runs only when the environment has no ORIENTDB_HOME, so clearing the system property leaves
    // none defined.
    Assume.assumeTrue(System.getenv("ORIENTDB_HOME") == null);
    // clearProperty returns the previous value, which the finally puts back for the other tests.
    String home = System.clearProperty("ORIENTDB_HOME");
    try {
      create("nohome");
      fail("created without ORIENTDB_HOME");
    } catch (RuntimeException e) {
      // Walks to the innermost cause, so the message check does not depend on how many layers wrap
      // it.
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }
      assertEquals("ORIENTDB_HOME env not defined", cause.getMessage());
    } finally {
      System.setProperty("ORIENTDB_HOME", home);
    }
  }
}
