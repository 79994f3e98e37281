/*
 * Iterates over every record of a set of clusters, returning each one as a Document built from the
 * current StorageTransaction's storage. The clusters are either given directly or taken from a
 * class's readable clusters, optionally including subclasses, and sorted in ascending order. One
 * ClusterEntryIterator per cluster is created up front and consumed in order, with hasNext
 * skipping exhausted clusters. next does not advance between clusters itself, so callers must call
 * hasNext before each next.
 */
package com.bt.platform.orientdb.storage.record;

import com.bt.platform.orientdb.storage.collection.BigNavigableMap;
import com.bt.platform.orientdb.storage.tx.StorageTransaction;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.metadata.OMetadataInternal;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OClassImpl;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.util.iterator.EmptyIterator;

public final class DocumentIterator implements Iterator<OIdentifiable> {
    private Iterator<ClusterEntryIterator> clusterEntryIter;
    private Iterator<OIdentifiable> currIter = EmptyIterator.instance();

    public DocumentIterator(int... clusterId) { init(clusterId); }

    /**
     * Defaults to polymorphic, so records of subclasses are included.
     */
    public DocumentIterator(String className) { this(className, true); }

    public DocumentIterator(String className, boolean isPolymorphic) { init(getClusterIds(className, isPolymorphic)); }

    /**
     * Each cluster's record map is fetched here at construction, so a StorageTransaction must
     * already be current.
     */
    private void init(int... clusterIds) {
        if (clusterIds == null || clusterIds.length == 0)
            throw new IllegalArgumentException("No clusterIds specified");

        List<ClusterEntryIterator> list = new ArrayList<>(clusterIds.length);
        for (int i = 0; i < clusterIds.length; i++)
            list.add(new ClusterEntryIterator(clusterIds[i]));
        clusterEntryIter = list.iterator();

        // The list is never empty at this point, so the first cluster always becomes current.
        if (clusterEntryIter.hasNext())
            currIter = clusterEntryIter.next();
    }

    private int[] getClusterIds(String className, boolean isPolymorphic) {
        ODatabaseDocumentInternal db = StorageTransaction.current().getDatabase();
        OClass targetClass = ((OMetadataInternal)db.getMetadata()).getImmutableSchemaSnapshot().getClass(className);
        if (targetClass == null)
            throw new IllegalArgumentException("Class '" + className + "' was not found in database schema");
        // For example, ids {12, 9} become {9, 12} after filtering, so clusters are visited in id
        // order.
        int[] clusterIds = isPolymorphic ? targetClass.getPolymorphicClusterIds() : targetClass.getClusterIds();
        clusterIds = OClassImpl.readableClusters(db, clusterIds);
        Arrays.sort(clusterIds);
        return clusterIds;
    }

    public boolean hasNext() { 
        // Skips empty clusters; with clusters 3 and 5 where 3 has no records, the first call moves
        // straight to 5.
        while (!currIter.hasNext())
        {
            if (!clusterEntryIter.hasNext())
                return false;
            currIter = clusterEntryIter.next();
        }
        return true;
    }

    public OIdentifiable next() { return currIter.next(); }

    private static final class ClusterEntryIterator implements Iterator<OIdentifiable> {

        private int clusterId;
        private BigNavigableMap<Long, Record> records;
        /**
         * Key of the last returned record; null means iteration has not started.
         */
        private Long last;
        /**
         * Copy of the next pending entry; null means the next lookup has not been done yet.
         */
        private Map.Entry<Long, Record> entry;

        public ClusterEntryIterator(int clusterId) {
            this.clusterId = clusterId;
            records = StorageTransaction.current().getStorage().getRecords(clusterId);
        }

        // from the last position, not an iterator: record reads in between move the store's shared cursor
        public boolean hasNext() {
            if (entry == null) {
                Map.Entry<Long, Record> e = last == null ? records.firstEntry() : records.higherEntry(last);
                // Copies the key and value so the pending entry is held independently of the map's
                // returned entry object.
                entry = e != null ? new AbstractMap.SimpleEntry<>(e.getKey(), e.getValue()) : null;
            }
            return entry != null;
        }

        public OIdentifiable next() { 
            if (!hasNext())
                throw new NoSuchElementException();
            Document doc = new Document();
            // Recorded before populating, so the next lookup uses higherEntry from this key.
            last = entry.getKey();
            // mergeChanges false leaves the document clean, since it only mirrors stored data.
            doc.populate(clusterId, entry.getKey(), entry.getValue(), false);
            // Clearing entry makes the next hasNext perform a fresh lookup.
            entry = null;
            return doc;
        }
    }
}
