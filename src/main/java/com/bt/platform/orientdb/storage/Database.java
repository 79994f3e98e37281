/*
 * Wraps an OrientDB document database so that loads skip the usual storage read path and are
 * served from the per-cluster record maps of this package's Storage, filling Document objects.
 * Creates and updates go through the storage's createRecord and updateRecord calls, wrapped by
 * record hooks, a cluster security check and a thread-local schema snapshot. Most other calls
 * delegate to the wrapped database. The begin overloads return this wrapper without opening a
 * transaction, and the constructor turns off the wrapped database's local cache and makes this
 * wrapper its owner.
 */
package com.bt.platform.orientdb.storage;

import com.bt.platform.orientdb.storage.collection.BigNavigableMap;
import com.bt.platform.orientdb.storage.record.Document;
import com.bt.platform.orientdb.storage.record.Record;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseDocumentInternal;
import com.orientechnologies.orient.core.db.ODatabaseListener;
import com.orientechnologies.orient.core.db.ODatabaseRecordWrapperAbstract;
import com.orientechnologies.orient.core.db.document.ODatabaseDocument;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.exception.ODatabaseException;
import com.orientechnologies.orient.core.exception.ORecordNotFoundException;
import com.orientechnologies.orient.core.hook.ORecordHook;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.iterator.ORecordIteratorCluster;
import com.orientechnologies.orient.core.metadata.OMetadataInternal;
import com.orientechnologies.orient.core.metadata.security.ORole;
import com.orientechnologies.orient.core.metadata.security.ORule;
import com.orientechnologies.orient.core.query.OQuery;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.version.ORecordVersion;

import java.util.Iterator;
import java.util.List;

/**
 * The DB type parameter only constrains the constructor argument, since the superclass is fixed to
 * ODatabaseDocumentInternal. Several methods cast getStorage() to Storage and the wrapped database
 * to DatabaseDocument, so both must really be those types or a ClassCastException follows.
 */
public final class Database<DB extends ODatabaseDocumentInternal> extends ODatabaseRecordWrapperAbstract<ODatabaseDocumentInternal> implements DatabaseDocument {


    public Database(final DB iDatabase) {
        super(iDatabase);
        // Turns off the wrapped database's local record cache and then registers this wrapper as
        // its owner, so the wrapped instance reports this object when asked for its owner.
        iDatabase.getLocalCache().setEnable(false);
        iDatabase.setDatabaseOwner(this);
    }


    /**
     * All three begin overloads return this wrapper without calling begin on the wrapped database,
     * so no transaction is opened and the TXTYPE or OTransaction argument goes unused.
     */
    public ODatabase<ORecord> begin() {
        return this;
    }

    public ODatabase<ORecord> begin(OTransaction.TXTYPE iType) {
        return this;
    }

    public ODatabase<ORecord> begin(OTransaction iTx) {
        return this;
    }

    public <REC extends ORecord> ORecordIteratorCluster<REC> browseCluster(String iClusterName, Class<REC> iRecordClass, long startClusterPosition,
                                                                           long endClusterPosition) {
        // Delegates to the five-argument browseCluster and always passes false for its last flag.
        return underlying.browseCluster(iClusterName, iRecordClass, startClusterPosition, endClusterPosition, false);
    }

    @Override
    public <RET extends List<?>> RET query(OQuery<?> iCommand, Object... iArgs) {
        return underlying.query(iCommand, iArgs);
    }

    public <DB extends ODatabaseDocument> DB checkSecurity(String iResource, int iOperation) {
        return underlying.checkSecurity(iResource, iOperation);
    }

    public <DB extends ODatabaseDocument> DB checkSecurity(String iResourceGeneric, int iOperation, Object iResourceSpecific) {
        return underlying.checkSecurity(iResourceGeneric, iOperation, iResourceSpecific);
    }

    public <DB extends ODatabaseDocument> DB checkSecurity(String iResourceGeneric, int iOperation, Object... iResourcesSpecific) {
        return underlying.checkSecurity(iResourceGeneric, iOperation, iResourcesSpecific);
    }

    @Override
    public Iterable<ODatabaseListener> getListeners() {
        return underlying.getListeners();
    }

    /**
     * Chains through the overloads below, adding a null fetch plan, then ignoreCache false, then
     * loadTombstone false and LOCKING_STRATEGY.NONE. The final implementation reads only the
     * record id, so none of these defaults changes the result.
     */
    public <RET extends ORecord> RET load(ORID recordId) {
        return load(recordId, null);
    }

    @Override
    public <RET extends ORecord> RET load(ORID iRecordId, String iFetchPlan) {
        return load(iRecordId, iFetchPlan, false);
    }

    @Override
    public <RET extends ORecord> RET load(ORID iRecordId, String iFetchPlan, boolean iIgnoreCache) {
        return load(iRecordId, iFetchPlan, iIgnoreCache, false, OStorage.LOCKING_STRATEGY.NONE);
    }

    /**
     * Follows the same defaulting chain as the ORID overloads and ends in the five-argument
     * load(ORecord, ...), which fills the given object itself.
     */
    @Override
    public <RET extends ORecord> RET load(ORecord iRecord) {
       return load(iRecord,null);
    }

    @Override
    public <RET extends ORecord> RET load(ORecord iRecord, String iFetchPlan) {
        return load(iRecord, iFetchPlan, false);
    }

    @Override
    public <RET extends ORecord> RET load(ORecord iRecord, String iFetchPlan, boolean iIgnoreCache) {
        return load(iRecord, iFetchPlan, iIgnoreCache, false, OStorage.LOCKING_STRATEGY.NONE);
    }

    /**
     * The reload overloads add a null fetch plan, ignoreCache false and force true. The last one
     * ignores force and calls the same load(ORecord, ...) as a plain load, so a reload is a fresh
     * read from the cluster map.
     */
    public <RET extends ORecord> RET reload(ORecord iRecord) {
        return reload(iRecord, null, false);
    }

    public <RET extends ORecord> RET reload(ORecord iRecord, String iFetchPlan) {
        return reload(iRecord, iFetchPlan, false);
    }

    public <RET extends ORecord> RET reload(ORecord iRecord, String iFetchPlan, boolean iIgnoreCache) {
        return reload(iRecord, iFetchPlan, iIgnoreCache, true);
    }

    public <RET extends ORecord> RET reload(ORecord iObject, String iFetchPlan, boolean iIgnoreCache, boolean force) {
        return load(iObject, iFetchPlan, iIgnoreCache, false, OStorage.LOCKING_STRATEGY.NONE);
    }

    @Override
    public <RET extends ORecord> RET load(ORecord iObject, String iFetchPlan, boolean iIgnoreCache, boolean loadTombstone,
                                          OStorage.LOCKING_STRATEGY iLockingStrategy) {
        // The cluster id selects the map from Storage.getRecords and the cluster position is the
        // key; for example, rid #12:7 reads key 7L of cluster 12's map.
        ORID iRecordId = iObject.getIdentity();
        BigNavigableMap<Long, Record> records = ((Storage)getStorage()).getRecords(iRecordId.getClusterId());
        Record recBinary = records.get(iRecordId.getClusterPosition());
        if (recBinary != null) {
            ((Document)iObject).populate(iRecordId.getClusterId(), iRecordId.getClusterPosition(), recBinary, false);
            return (RET) iObject;
        }
        // A missing position is reported by throwing, never by returning null.
        throw new ORecordNotFoundException("Record with rid " + iRecordId + " was not found in database");
    }

    @Override
    public <RET extends ORecord> RET load(ORID iRecordId, String iFetchPlan, boolean iIgnoreCache, boolean loadTombstone,
                                          OStorage.LOCKING_STRATEGY iLockingStrategy) {
        BigNavigableMap<Long, Record> records = ((Storage)getStorage()).getRecords(iRecordId.getClusterId());
        // Unlike the overload above, this one builds a new Document on every call, so two loads of
        // the same rid return distinct objects.
        Document doc = new Document();
        Record recBinary = records.get(iRecordId.getClusterPosition());
        if (recBinary == null)
            throw new ORecordNotFoundException("Record with rid " + iRecordId + " was not found in database");
        doc.populate(iRecordId.getClusterId(), iRecordId.getClusterPosition(), recBinary, false);
        return (RET) doc;
    }

    public ORecord create(ORecordId rid, byte[] content, byte recordType, ORecordVersion version) {
        // The global record factory manager picks the concrete class from recordType; when
        // RecordFactoryManager is installed, the document type yields a Document. The record is
        // filled with the caller's rid, version and raw bytes before any hook sees it.
        ORecord record = Orient.instance().getRecordFactoryManager().newInstance(recordType);
        ORecordInternal.fill(record, rid, version, content, true);

        ((OMetadataInternal) getMetadata()).makeThreadLocalSchemaSnapshot();

        // Checks create permission on the cluster name resolved from the rid's cluster id, after
        // the schema snapshot is taken and before any hook runs.
        final String clusterName = getClusterNameById(rid.clusterId);
        // CHECK ACCESS ON CLUSTER
        checkSecurity(ORule.ResourceGeneric.CLUSTER, ORole.PERMISSION_CREATE, clusterName);

        try {
            try {
                callbackHooks(ORecordHook.TYPE.BEFORE_CREATE, record);

                // The write is synchronous and stores the caller's raw content; the storage result
                // supplies the assigned cluster position and version.
                final OStorageOperationResult<OPhysicalPosition> ppos = getStorage().createRecord(rid, content, version, recordType,
                        ODatabase.OPERATION_MODE.SYNCHRONOUS.ordinal(), null);
                // Writes the assigned position back into the caller's rid and then copies it into
                // the record's identity, so both the argument and the returned record carry the
                // new position.
                rid.clusterPosition = ppos.getResult().clusterPosition;
                ((ORecordId) record.getIdentity()).copyFrom(rid);
                record.getRecordVersion().copyFrom(ppos.getResult().recordVersion);

                // On success the hook order is BEFORE_CREATE, AFTER_CREATE, FINALIZE_CREATION. On
                // failure it is BEFORE_CREATE, CREATE_FAILED, FINALIZE_CREATION. The schema
                // snapshot is cleared in both cases.
                callbackHooks(ORecordHook.TYPE.AFTER_CREATE, record);
            } catch (Throwable t) {
                callbackHooks(ORecordHook.TYPE.CREATE_FAILED, record);
                throw t;
            } finally {
                callbackHooks(ORecordHook.TYPE.FINALIZE_CREATION, record);
                ((OMetadataInternal) getMetadata()).clearThreadLocalSchemaSnapshot();
            }
            return record;
        } catch (Throwable t) {
            // Any failure inside, including one thrown by a hook, is rethrown wrapped in an
            // ODatabaseException that names the record identity.
            throw new ODatabaseException("Error on creating record:" + record.getIdentity(), t);
        }
    }

    public ORecord update(ORecordId rid, boolean updateContent, byte[] content, ORecordVersion version, byte recordType) {
        // Builds a record from the incoming bytes and marks it content-changed or not according to
        // updateContent.
        ORecord newRecord = Orient.instance().getRecordFactoryManager().newInstance(recordType);
        ORecordInternal.fill(newRecord, rid, version, content, true);
        ORecordInternal.setContentChanged(newRecord, updateContent);
        ORecord currentRecord;
        // For documents, the stored record is loaded and the incoming fields are merged into it,
        // so hooks see the whole merged document. Other record types are used exactly as built
        // from the content.
        if (newRecord instanceof ODocument) {
            currentRecord = load(rid);
            if (currentRecord == null)
                throw new ORecordNotFoundException(rid.toString());
            ((ODocument) currentRecord).merge((ODocument) newRecord, false, false);
        } else {
            currentRecord = newRecord;
        }

        // The caller's version is applied before the hooks run, then replaced by the version the
        // storage returns.
        currentRecord.getRecordVersion().copyFrom(version);

        ((OMetadataInternal) getMetadata()).makeThreadLocalSchemaSnapshot();

        final String clusterName = getClusterNameById(rid.clusterId);
        // CHECK ACCESS ON CLUSTER
        checkSecurity(ORule.ResourceGeneric.CLUSTER, ORole.PERMISSION_UPDATE, clusterName);
        try {
            try {
                callbackHooks(ORecordHook.TYPE.BEFORE_UPDATE, currentRecord);
                // The storage receives the caller's rid, bytes and updateContent flag rather than
                // the merged record, so what is persisted is the given content.
                final OStorageOperationResult<ORecordVersion> updateRes = getStorage().updateRecord(rid, updateContent, content, version, recordType,
                        ODatabase.OPERATION_MODE.SYNCHRONOUS.ordinal(), null);
                currentRecord.getRecordVersion().copyFrom(updateRes.getResult());
                // The hook order mirrors create: BEFORE_UPDATE, then AFTER_UPDATE or
                // UPDATE_FAILED, then FINALIZE_UPDATE.
                callbackHooks(ORecordHook.TYPE.AFTER_UPDATE, currentRecord);
            } catch (Throwable t) {
                callbackHooks(ORecordHook.TYPE.UPDATE_FAILED, currentRecord);
                throw t;
            } finally {
                callbackHooks(ORecordHook.TYPE.FINALIZE_UPDATE, currentRecord);
                ((OMetadataInternal) getMetadata()).clearThreadLocalSchemaSnapshot();
            }
            return currentRecord;
        } catch (Throwable t) {
            throw new ODatabaseException("Error on updating record:" + currentRecord.getIdentity(), t);

        }
    }

    @Override
    public Iterator<OIdentifiable> bulkLoad(Iterator<OIdentifiable> ridIterator) {
        // Works only if the wrapped database also implements DatabaseDocument; otherwise the cast
        // fails.
        return ((DatabaseDocument)underlying).bulkLoad(ridIterator);
    }

}
