/*
 * Exercises snapshot transactions on one cluster of a data-grid OrientDB storage that all tests
 * share, opened once in openStorage. Each test brackets its work with begin and then commit or
 * rollback, which also complete the transaction with the manager and clear the thread's current
 * transaction. Inside a transaction, reads go through the cluster and its transaction map, which
 * show committed records merged with the uncommitted creates, updates and deletes. The tests check
 * lookups, iteration order, counts and link-value summaries, and that rollback leaves committed
 * data unchanged. The last test drives a log partition through an overridden publish.
 */
package com.bt.platform.orientdb.storage.tx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.DataGridStorageEngine;
import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.record.KeyValueClusterStore;
import com.bt.platform.orientdb.storage.record.Record;
import com.bt.platform.orientdb.storage.tx.log.ChangeTxLogMessage;
import com.bt.platform.orientdb.storage.tx.log.Log;
import com.bt.platform.orientdb.storage.tx.log.LogPartition;
import com.bt.platform.orientdb.storage.tx.log.TxLogMessage;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.version.ORecordVersion;
import com.orientechnologies.orient.core.version.OVersionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of snapshot transactions on a cluster store: changes kept in change maps, merged at commit.
 */
public class StorageTransactionTest {

    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();

    /**
     * Both fields are static because the class rule and the BeforeClass method open one storage
     * for all tests. Each test therefore works only with the positions it creates itself.
     */
    private static DataGridStorage storage;
    private static KeyValueClusterStore cluster;

    @BeforeClass
    public static void openStorage() {
        System.setProperty("ORIENTDB_HOME", new File("").getAbsolutePath());
        // The engine is registered before the database is created so that the plocaldg: URL in the
        // next line has an engine to resolve to.
        DataGridStorageEngine.register();
        ODatabaseDocumentTx db = new ODatabaseDocumentTx("plocaldg:" + dir.getRoot() + "/rules");
        db.create();
        int clusterId = db.addCluster("rules");
        storage = (DataGridStorage) db.getStorage();
        db.close();
        // The database handle is closed, but the storage it opened stays in use until
        // closeStorage. The cluster is looked up on that storage by the id that addCluster
        // returned.
        cluster = storage.getClusterById(clusterId);
    }

    @AfterClass
    public static void closeStorage() {
        storage.close(true, false);
    }

    private static StorageTransaction begin() {
        StorageTransaction tx = storage.getTM().begin(true, null);
        // The transaction is also set as the thread's current one, and the cluster calls in these
        // tests take no transaction argument.
        StorageTransaction.setCurrent(tx);
        return tx;
    }

    private static void commit(StorageTransaction tx) {
        // The version is updated only when commit succeeds. Complete and clear run in finally, so
        // a failing commit still releases the transaction and the thread.
        try {
            tx.commit();
            storage.getTM().updateVersion(tx);
        } finally {
            storage.getTM().complete(tx);
            StorageTransaction.clear();
        }
    }

    private static void rollback(StorageTransaction tx) {
        tx.rollback();
        storage.getTM().complete(tx);
        StorageTransaction.clear();
    }

    private static long create(String content) throws Exception {
        // Creates the record with a fresh version and record type 'd' and returns its new position
        // in the cluster.
        return cluster.createRecord(content.getBytes(), OVersionFactory.instance().createVersion(), (byte) 'd').clusterPosition;
    }

    // as the storage does, with the version after the stored one
    private static void update(long position, int version, String content) throws Exception {
        ORecordVersion recordVersion = OVersionFactory.instance().createVersion();
        recordVersion.setCounter(version);
        cluster.updateRecord(position, content.getBytes(), recordVersion, (byte) 'd');
    }

    private static String read(long position) {
        ORawBuffer buffer = cluster.readRecord(position);
        // A null buffer means no record is visible at the position, as after a delete in the
        // current transaction, and it maps to null.
        return buffer != null ? new String(buffer.buffer) : null;
    }

    private static String readCommitted(long position) {
        // Reads in a separate short transaction, so the result shows only what has been committed.
        StorageTransaction tx = begin();
        try {
            return read(position);
        } finally {
            commit(tx);
        }
    }

    @Test
    public void putAfterDeleteInOneTransaction() throws Exception {
        StorageTransaction tx = begin();
        long position = create("first");
        commit(tx);

        tx = begin();
        cluster.deleteRecord(position);
        assertNull(read(position));
        // Version 1 is the one after the create's fresh version. The update is accepted for the
        // position even though the record was deleted earlier in the same transaction.
        update(position, 1, "second");
        assertEquals("second", read(position));
        commit(tx);
        assertEquals("second", readCommitted(position));
    }

    @Test
    public void descendingIterationOverMergedChanges() throws Exception {
        StorageTransaction tx = begin();
        long[] p = {create("a"), create("b"), create("c"), create("d")};
        commit(tx);

        tx = begin();
        cluster.deleteRecord(p[3]);
        update(p[1], 1, "B");
        long added = create("e");
        List<String> descending = new ArrayList<>();
        // The transaction map merges stored and pending records. Walking down from the top to a
        // inclusive, it yields the new e first, skips the deleted d and shows b's pending content.
        for (Map.Entry<Long, Record> entry : cluster.getTxMap().tailMap(p[0], true).descendingMap().entrySet()) {
            descending.add(entry.getKey() + "=" + new String(entry.getValue().buffer));
        }
        assertEquals(List.of(added + "=e", p[2] + "=c", p[1] + "=B", p[0] + "=a"), descending);
        rollback(tx);
    }

    @Test
    public void rollbackAfterPrepareLeavesStoresUnchanged() throws Exception {
        StorageTransaction tx = begin();
        long kept = create("kept");
        commit(tx);

        tx = begin();
        long added = create("added");
        update(kept, 1, "changed");
        // Rolling back after prepare must undo what prepare set up: the created record stays
        // absent and kept keeps its committed content.
        tx.prepare();
        rollback(tx);
        assertNull(readCommitted(added));
        assertEquals("kept", readCommitted(kept));

        // the store writers are free again
        tx = begin();
        // The same update with version 1 succeeding shows that the earlier update never reached
        // the store, and that nothing left over from prepare blocks this commit.
        update(kept, 1, "changed");
        commit(tx);
        assertEquals("changed", readCommitted(kept));
    }

    @Test
    public void countFollowsRemovesAndPutsInOneTransaction() throws Exception {
        StorageTransaction tx = begin();
        long[] p = {create("a"), create("b"), create("c")};
        commit(tx);

        tx = begin();
        long count = cluster.count();
        cluster.deleteRecord(p[1]);
        // The second delete of the same position leaves the count one lower, not two.
        cluster.deleteRecord(p[1]);
        assertEquals(count - 1, cluster.count());
        update(p[1], 1, "B");
        assertEquals(count, cluster.count());
        // putIfAbsent on a position that already has a record returns that record and leaves it in
        // place, so both reads see a and the count does not change.
        Record kept = cluster.getTxMap().putIfAbsent(p[0], new Record("x".getBytes()));
        assertEquals("a", read(p[0]));
        assertEquals("a", new String(kept.buffer));
        assertEquals(count, cluster.count());
        rollback(tx);
    }

    @Test
    public void keyPutAndRemovedInTheTransactionIsNotSeen() throws Exception {
        StorageTransaction tx = begin();
        long[] p = {create("a"), create("b")};
        commit(tx);

        tx = begin();
        // A position 1000 past the last one has no record. Creating and removing it in the same
        // transaction must leave no trace in lastKey, in higherPositions or in iteration in either
        // direction.
        long missing = p[1] + 1000;
        update(missing, 1, "x");
        cluster.deleteRecord(missing);
        assertEquals(Long.valueOf(p[1]), cluster.getTxMap().lastKey());
        assertEquals(0, cluster.higherPositions(new OPhysicalPosition(p[1])).length);
        assertEquals(List.of(p[0], p[1]), new ArrayList<>(cluster.getTxMap().tailMap(p[0], true).keySet()));
        assertEquals(List.of(p[1], p[0]), new ArrayList<>(cluster.getTxMap().tailMap(p[0], true).descendingMap().keySet()));
        rollback(tx);
    }

    @Test
    public void valuesOfAKeyKeepTheirSummaryInTheTransaction() throws Exception {
        StorageTransaction tx = begin();
        AbstractNavigableMap<Long, ORID> links = cluster.getTxLinkMap("summaries");
        links.getValues(1L).putIfAbsent(new ORecordId(9, 1), null);
        links.getValues(1L).putIfAbsent(new ORecordId(9, 2), null);
        commit(tx);

        tx = begin();
        links = cluster.getTxLinkMap("summaries");
        // Removing key 1 drops all its values, so in the same transaction its value map reads
        // empty while key 2 shows the one value added.
        links.remove(1L);
        links.getValues(2L).putIfAbsent(new ORecordId(9, 3), null);
        assertTrue(links.getValues(1L).isEmpty());
        assertEquals(1, links.getValues(2L).size());
        commit(tx);
        tx = begin();
        // After the commit, a fresh transaction still sees no values under key 1.
        assertTrue(cluster.getTxLinkMap("summaries").getValues(1L).isEmpty());
        commit(tx);
    }

    @Test
    public void logPartitionIsReusedWithoutTheChangesOfARolledBackTransaction() {
        List<String> published = new ArrayList<>();
        // The override records each publish's topic instead of sending the message, and returns
        // the running count as its result.
        Log log = new Log(storage) {
            @Override
            public long publishMessage(TxLogMessage message, String topic, int partition) {
                published.add(topic);
                return published.size();
            }
        };
        LogPartition partition = log.acquirePartition();
        partition.publish(new ChangeTxLogMessage(null, ChangeTxLogMessage.Operation.UPDATE, 1L, null));
        // The rolled-back partition goes back to the pool, and the loop then acquires until that
        // same partition is handed out again.
        partition.rollback();
        log.releasePartition(partition);
        LogPartition next = log.acquirePartition();
        while (next != partition) // the pool hands out each of its partitions in turn
            next = log.acquirePartition();
        // Clearing the list before prepare leaves only what prepare itself publishes. A single
        // commit-topic message shows that the rolled-back change message was not kept for the
        // reused partition.
        published.clear();
        next.prepare();
        assertEquals(List.of("orientdb_dg_commit"), published);
    }
}
