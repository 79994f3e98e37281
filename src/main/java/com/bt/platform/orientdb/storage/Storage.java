/*
 * Extends OrientDB's storage contract with direct access to per-cluster record maps, link maps per
 * link name and rid, bulk reads, index creation, truncation of several clusters and schema upload.
 */
package com.bt.platform.orientdb.storage;

import com.bt.platform.orientdb.storage.collection.AbstractNavigableMap;
import com.bt.platform.orientdb.storage.collection.BigNavigableMap;
import com.bt.platform.orientdb.storage.record.Record;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.ORawBuffer;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;

import java.util.List;

public interface Storage extends OStorage {
    OStorageOperationResult<ORawBuffer[]> readBulk(List<ORID> rids);

    /**
     * Database's load methods cast their storage to this type and read this map, keyed by the
     * cluster position of a rid within the given cluster id.
     */
    BigNavigableMap<Long, Record> getRecords(int clusterId);

    AbstractNavigableMap getLinks(String linkName, ORID orid);


    void createIndex(String className, String indexName, String indexType, ODocument metadata, String indexEngine, String[] fieldNames);

    OStorageOperationResult<Boolean> truncateCluster(int[] clusterIds);

    void uploadSchema(String schemaPath);
}
