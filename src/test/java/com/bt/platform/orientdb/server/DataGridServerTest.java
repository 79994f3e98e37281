/*
 * Starts the DataGrid server once for the whole class through its own main method, in a temporary
 * ORIENTDB_HOME that holds a copy of the project's config directory and the compiled test schema
 * jar under the demo database's store. Tests reach it with OrientDB's remote client over the
 * binary listener as admin, through the shared static url, which startServer rewrites after every
 * start because the port is read from the running listener. One test runs SQL, plain saves, and a
 * committed and a rolled-back transaction, then restarts the server and checks the rows again; the
 * other builds the schema with Gremlin and queries it. After the class, the server is shut down
 * and the set of non-daemon threads must return to what it was before the start.
 */
package com.bt.platform.orientdb.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bt.platform.orientdb.query.gremlin.structure.TestSchema;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.orientechnologies.orient.graph.gremlin.OCommandGremlin;
import com.orientechnologies.orient.server.OServer;
import com.orientechnologies.orient.server.OServerMain;
import com.orientechnologies.orient.server.network.protocol.binary.ONetworkProtocolBinary;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DataGrid server started as its main does, with the shipped configuration, reached through OrientDB's
 * remote client on loopback: SQL and transactions on its database, then Gremlin over the test schema.
 */
public class DataGridServerTest {
    /**
     * A class rule, so the folder and the demo database on disk live across both tests and across
     * the restart inside the first test.
     */
    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();
    /**
     * Non-daemon threads alive before the server started; stop compares against them to find
     * threads the server left running.
     */
    private static Set<Thread> threadsBefore;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        File config = home.newFolder("config");
        // The relative path is resolved from the working directory, so the project's own
        // configuration is copied and the server reads that copy under the temporary home.
        for (File file : new File("config").listFiles()) {
            Files.copy(file.toPath(), new File(config, file.getName()).toPath());
        }
        // Both properties are set before startServer, so the server resolves its home and its
        // configuration file inside the temporary folder.
        System.setProperty("ORIENTDB_HOME", home.getRoot().getPath());
        System.setProperty("orientdb.config.file", config + "/orientdb-server-config.xml");
        // the test schema, as <database>/store/schema/schema.jar
        TestSchema.jar(new File(home.getRoot(), "databases/demo/store"));
        // Taken before startServer, so threads started by the server are not counted as part of
        // the baseline.
        threadsBefore = nonDaemonThreads();
        url = startServer();
    }

    @AfterClass
    public static void stop() throws Exception {
        try {
            OServerMain.server().shutdown();
            // the server ends cleanly: no thread of its own keeps the JVM alive
            Set<Thread> left = nonDaemonThreads();
            // Polls up to 100 times at 100 ms, about 10 seconds in all, until every remaining
            // non-daemon thread was already there before the start; this gives threads that end
            // asynchronously time to finish.
            for (int i = 0; i < 100 && !threadsBefore.containsAll(left); i++) {
                Thread.sleep(100);
                left = nonDaemonThreads();
            }
            // Only the threads the server started and left running remain, and the assertion
            // prints them if there are any.
            left.removeAll(threadsBefore);
            assertEquals(Collections.emptySet(), left);
        } finally {
            // Points ORIENTDB_HOME back at the project root and starts the Orient engine again, so
            // later test classes in the same JVM do not inherit this class's server settings.
            System.clearProperty("orientdb.config.file");
            System.setProperty("ORIENTDB_HOME", new File("").getAbsolutePath());
            Orient.instance().startup();
        }
    }

    private static String startServer() {
        DataGridServer.main(new String[0]);
        OServer server = OServerMain.server();
        // Uses the port the binary listener is actually bound to instead of assuming one, giving
        // for example remote:localhost:2424/demo.
        return "remote:localhost:" + server.getListenerByProtocol(ONetworkProtocolBinary.class).getInboundAddr().getPort() + "/demo";
    }

    private static Set<Thread> nonDaemonThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !t.isDaemon()).collect(Collectors.toSet());
    }

    private static ODatabaseDocumentTx open() {
        ODatabaseDocumentTx db = new ODatabaseDocumentTx(url);
        db.open("admin", "admin");
        return db;
    }

    private static List<String> query(ODatabaseDocumentTx db, String sql) {
        List<String> result = new ArrayList<>();
        // Rows become sorted "name:age" strings, so the assertions do not depend on the order the
        // server returns records in.
        for (ODocument doc : db.query(new OSQLSynchQuery<ODocument>(sql)).toArray(new ODocument[0])) {
            result.add(doc.field("name") + ":" + doc.field("age"));
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void sqlAndTransactionsPersistAfterARestart() {
        ODatabaseDocumentTx db = open();
        db.command(new OCommandSQL("create class Account")).execute();
        // Reloads the client's copy of the schema, so that Account, created by SQL on the server,
        // is known before documents of that class are saved.
        db.getMetadata().getSchema().reload();
        db.command(new OCommandSQL("insert into Account set name = 'ann', age = 25")).execute();
        db.command(new OCommandSQL("insert into Account set name = 'bob', age = 35")).execute();
        // Saved through the document API rather than SQL, this record still has to show up in the
        // same class and query.
        new ODocument("Account").field("name", "cid").field("age", 45).save();
        assertEquals(List.of("bob:35", "cid:45"), query(db, "select from Account where age > 30"));
        // The update and delete commands return the number of records they changed: exactly one
        // each here.
        assertEquals(1, ((Number) db.command(new OCommandSQL("update Account set age = 26 where name = 'ann'")).execute()).intValue());
        assertEquals(1, ((Number) db.command(new OCommandSQL("delete from Account where name = 'cid'")).execute()).intValue());
        // Inserting dan and changing bob commit together; the later transaction adding eve is
        // rolled back, so eve must never appear.
        db.begin();
        new ODocument("Account").field("name", "dan").field("age", 55).save();
        db.command(new OCommandSQL("update Account set age = 36 where name = 'bob'")).execute();
        db.commit();
        db.begin();
        new ODocument("Account").field("name", "eve").field("age", 65).save();
        db.rollback();
        assertEquals(List.of("ann:26", "bob:36", "dan:55"), query(db, "select from Account"));
        db.close();

        // A full stop and start on the same home, so the rows checked afterwards must be read back
        // from disk.
        OServerMain.server().shutdown();
        url = startServer();
        db = open();
        assertEquals(List.of("ann:26", "bob:36", "dan:55"), query(db, "select from Account"));
        assertEquals(List.of("bob:36", "dan:55"), query(db, "select from Account where age >= 36"));
        db.close();
    }

    @Test
    public void gremlinOverTheSchemaInTheDatabase() {
        ODatabaseDocumentTx db = open();
        // The script's value is its last expression, so "created" shows that the schema call
        // returned without error; the reload then lets the client see the classes it made, such as
        // Person.
        assertEquals("created", db.command(new OCommandGremlin("graph.getSchema().create(); 'created'")).execute());
        db.getMetadata().getSchema().reload();
        db.command(new OCommandSQL("insert into Person set name = 'Ann', age = 30")).execute();
        db.command(new OCommandSQL("insert into Person set name = 'Bob', age = 40")).execute();
        // Each value a Gremlin traversal yields comes back as a document holding it in the field
        // "value".
        List<ODocument> names = db.command(new OCommandGremlin("g.V().hasLabel('Person').values('name')")).execute();
        assertEquals(List.of("Ann", "Bob"), names.stream().map(d -> (String) d.field("value")).sorted().collect(Collectors.toList()));
        List<ODocument> bob = db.command(new OCommandGremlin("g.V().hasLabel('Person').has('age', 40)")).execute();
        // Only Bob has age 40, so the one vertex returned carries his name.
        assertEquals("Bob", bob.get(0).field("name"));
        db.close();
    }
}
