/*
 * Adapts an OrientDB transaction to a store whose work is spread over Ignite cluster nodes. It
 * keeps one TransactionId per node and, as an Ignite compute task, turns each recorded node into a
 * commit or rollback message and then checks the replies. commit and rollback move status through
 * COMMITTING or ROLLBACKING, hand the transaction to the storage, and end in COMPLETED or
 * ROLLED_BACK; map reads that status to choose the message type, and reduce writes the final
 * status. Record saves, loads and deletes go straight to the database or storage, and index
 * changes are applied to the index at once. A nested transaction suspends its parent when it is
 * created and begins the parent again on the database once it ends.
 */
package com.bt.platform.orientdb.storage.client;

import com.bt.platform.orientdb.storage.Storage;
import com.bt.platform.orientdb.storage.message.CommitMessage;
import com.bt.platform.orientdb.storage.message.Message;
import com.bt.platform.orientdb.storage.message.RollbackMessage;
import com.bt.platform.orientdb.storage.message.TxMessage;
import com.bt.platform.orientdb.storage.tx.TransactionId;
import com.orientechnologies.common.exception.OException;
import com.orientechnologies.common.util.OCommonConst;
import com.orientechnologies.orient.core.Orient;
import com.orientechnologies.orient.core.db.ODatabase;
import com.orientechnologies.orient.core.db.ODatabaseRecordThreadLocal;
import com.orientechnologies.orient.core.db.document.ODatabaseDocument;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.db.record.ORecordElement;
import com.orientechnologies.orient.core.db.record.ORecordOperation;
import com.orientechnologies.orient.core.exception.ODatabaseException;
import com.orientechnologies.orient.core.exception.ORecordNotFoundException;
import com.orientechnologies.orient.core.id.ORID;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.index.OIndex;
import com.orientechnologies.orient.core.metadata.OMetadataInternal;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.security.ORole;
import com.orientechnologies.orient.core.metadata.security.ORule;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.record.impl.ODocumentInternal;
import com.orientechnologies.orient.core.serialization.serializer.record.OSerializationSetThreadLocal;
import com.orientechnologies.orient.core.storage.OPhysicalPosition;
import com.orientechnologies.orient.core.storage.ORecordCallback;
import com.orientechnologies.orient.core.storage.OStorage;
import com.orientechnologies.orient.core.storage.OStorageOperationResult;
import com.orientechnologies.orient.core.storage.OStorageProxy;
import com.orientechnologies.orient.core.storage.impl.local.paginated.ORecordSerializationContext;
import com.orientechnologies.orient.core.tx.OTransaction;
import com.orientechnologies.orient.core.tx.OTransactionIndexChanges;
import com.orientechnologies.orient.core.version.ORecordVersion;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.IgniteException;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.compute.ComputeJob;
import org.apache.ignite.compute.ComputeJobResult;
import org.apache.ignite.compute.ComputeJobResultPolicy;
import org.apache.ignite.compute.ComputeTask;

public final class ClientTransaction implements OTransaction, ComputeTask<Object,Object>{

	/**
	 * The connection whose storage, local cache, metadata and security checks every operation here
	 * uses.
	 */
	private ODatabaseDocumentTx db;
	/**
	 * Only stored and reported by toString; nothing else in this class reads it.
	 */
	private boolean autoCommit;
	/**
	 * Starts as INVALID, so isActive is false and commit or rollback do nothing until begin is
	 * called.
	 */
	protected TXSTATUS status = TXSTATUS.INVALID;
	/**
	 * Fixed at construction: true when the connection's storage is an OStorageProxy. It selects
	 * the save path and lets commit and rollback skip the storage call when no node has joined.
	 */
	private boolean isRemote;
	private boolean isSuspended;
	/**
	 * One TransactionId per cluster node that took part in this transaction. A second put for the
	 * same node replaces the first, so map sends at most one message per node.
	 */
	private Map<ClusterNode,TransactionId> storageTxs = new HashMap<>();
	private ClientTransaction parentTx;
	
	public ClientTransaction(ODatabaseDocumentTx conn ) {
		this(conn,null);
	}
	
	/**
	 * Suspending the parent sets its status to INVALID, so only this transaction is active until
	 * commit or rollback resumes the parent.
	 */
	public ClientTransaction(ODatabaseDocumentTx conn, ClientTransaction parent) {
		db = conn;
		isRemote = conn.getStorage() instanceof OStorageProxy;
		if(parent != null) {
			// suspend active local transaction 
			parent.suspend();
			parentTx = parent;
		}
	}
	
	@Override
	public int getId() {
		// Always 0, whatever the instance.
		return 0;
	}
	public void begin() {
		// Moves the transaction into the state that isActive accepts. It is also the status a
		// failed commit falls back to.
		status = OTransaction.TXSTATUS.BEGUN;
	}
	@Override
	public TXSTATUS getStatus() {
		return status;
	}
	
	public boolean isAutoCommit() {
		return autoCommit;
	}
	public void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}
	@Override
	public void commit() {
		commit(false);
	}
	/**
	 * A call made while commit or rollback is already running returns at once, so a nested call
	 * cannot start a second storage commit. The force flag is not read.
	 */
	@Override
	public void commit(boolean force) {

		if (status == TXSTATUS.COMMITTING || status == TXSTATUS.ROLLBACKING)
			return;

		if (isActive()) {

			try {
				status = TXSTATUS.COMMITTING;
				// A remote connection with no node entries has nothing to end on the nodes, so the
				// storage commit is skipped and only the cache is cleared. Example: remote with
				// two node entries gives a storage commit; remote with none gives no storage call.
				// A local connection always calls the storage.
				if(!isRemote || storageTxs.size() > 0) {
					db.getStorage().commit(this, null);
				}	
				// Cached records are dropped after the commit, so later reads go back to the
				// storage.
				db.getLocalCache().clear();
				status = TXSTATUS.COMPLETED;
				// if we have nested active transaction ,resume it.
				if(parentTx != null) {
					parentTx.resume();
					// The parent is resumed first so that its status is BEGUN again before it
					// becomes the database's current transaction.
					db.begin(parentTx);
				} 
			} catch (RuntimeException e) {
				// still active, so that the rollback that follows a failed commit ends the node transactions
				status = TXSTATUS.BEGUN;
				throw e;
			}
				
		}
	}
	@Override
	public void rollback() {
		rollback(false,0);
	}
	
	/**
	 * Marks the transaction INVALID, which makes isActive false and makes commit and rollback
	 * ignore it until resume.
	 */
	public void suspend() {
		isSuspended = true;
		status = TXSTATUS.INVALID;
	}
	
	/**
	 * Restores BEGUN regardless of the status the transaction had before it was suspended.
	 */
	public void resume() {
		isSuspended = false;
		status = TXSTATUS.BEGUN;
	}
	
	public ClientTransaction getParent() {
		return parentTx;
	}
	
	public void setParent(ClientTransaction parentTx) {
		this.parentTx = parentTx;
	}
	
	@Override
	public ISOLATION_LEVEL getIsolationLevel() {
		// The level is fixed. The setter below ignores its argument and returns this transaction.
		return ISOLATION_LEVEL.READ_COMMITTED;
	}

	@Override
	public OTransaction setIsolationLevel(ISOLATION_LEVEL isolationLevel) {
		return this;
	}

	/**
	 * Mirrors commit: a call made during a commit or rollback returns, only an active transaction
	 * is rolled back, and the node call is skipped for a remote connection with no node entries.
	 * The force and commitLevelDiff arguments are not read.
	 */
	@Override
	public void rollback(boolean force, int commitLevelDiff) {

		if (status == OTransaction.TXSTATUS.COMMITTING || status == OTransaction.TXSTATUS.ROLLBACKING)
			return;

		if (isActive()) {

			try {
				status = OTransaction.TXSTATUS.ROLLBACKING;
				if(!isRemote || storageTxs.size() > 0) {
					db.getStorage().rollback(this);
				}	
				status = OTransaction.TXSTATUS.ROLLED_BACK;
				// if we have nested active transaction ,resume it.
				if(parentTx != null) {
					parentTx.resume();
					db.begin(parentTx);
				} 
			} catch (RuntimeException e) {
				// A failed rollback leaves the transaction INVALID, so it is no longer active and
				// a later commit or rollback does nothing.
				status = OTransaction.TXSTATUS.INVALID;
				throw e;
			}
		}
	}

	@Override
	public ODatabaseDocument getDatabase() {
		return this.db;
	}

	/**
	 * Casts to the project's Storage type, so a connection on any other storage fails here with
	 * ClassCastException.
	 */
	public Storage getStorage() {
		return (Storage)db.getStorage();
	}
	@Override
	public void clearRecordEntries() {

	}

	@Override
	public Iterable<? extends ORecordOperation> getCurrentRecordEntries() {
		return null;
	}

	@Override
	public Iterable<? extends ORecordOperation> getAllRecordEntries() {
		return null;
	}

	@Override
	public List<ORecordOperation> getNewRecordEntriesByClass(OClass iClass, boolean iPolymorphic) {
		return null;
	}

	@Override
	public List<ORecordOperation> getNewRecordEntriesByClusterIds(int[] iIds) {
		return null;
	}

	@Override
	public ORecord getRecord(ORID iRid) {
		return null;
	}

	@Override
	public ORecordOperation getRecordEntry(ORID rid) {
		return null;
	}

	@Override
	public List<String> getInvolvedIndexes() {
		return null;
	}

	@Override
	public ODocument getIndexChanges() {
		return null;
	}

	/**
	 * Applies the change to the index right away instead of recording it on the transaction.
	 * iIndexName is not used. Operation values other than CLEAR, PUT and REMOVE do nothing.
	 */
	@Override
	public void addIndexEntry(OIndex<?> delegate, String iIndexName, OTransactionIndexChanges.OPERATION status, Object key,
			OIdentifiable value) {
		switch (status) {
		case CLEAR:
			delegate.clear();
			break;
		case PUT:
			((OIndex) delegate).put(key, value);
			break;
		case REMOVE:
			// A null key is caught here only when assertions are enabled.
			assert key!=null;
			((OIndex) delegate).remove(key, value);
			break;
		}
	}

	@Override
	public void clearIndexEntries() {
		
	}

	@Override
	public OTransactionIndexChanges getIndexChanges(String iName) {
		return null;
	}

	@Override
	public boolean isActive() {
		// Example: BEGUN, COMMITTING and ROLLBACKING count as active; INVALID, which also covers a
		// suspended transaction, COMPLETED and ROLLED_BACK do not.
		return status != TXSTATUS.INVALID && status != TXSTATUS.COMPLETED && status != TXSTATUS.ROLLED_BACK;
	}

	@Override
	public boolean isUsingLog() {
		return false;
	}

	@Override
	public void setUsingLog(boolean useLog) {

	}


	@Override
	public void close() {

	}

	@Override
	public void updateIdentityAfterCommit(ORID oldRid, ORID newRid) {
		
	}

	@Override
	public int amountOfNestedTxs() {
		return 0;
	}

	@Override
	public boolean isLockedRecord(OIdentifiable iRecord) {
		return false;
	}

	@Override
	public OStorage.LOCKING_STRATEGY lockingStrategy(OIdentifiable iRecord) {
		return OStorage.LOCKING_STRATEGY.NONE;
	}

	@Override
	public OTransaction lockRecord(OIdentifiable iRecord, OStorage.LOCKING_STRATEGY iLockingStrategy) {
		return this;
	}

	@Override
	public OTransaction unlockRecord(OIdentifiable iRecord) {
		return this;
	}

	@Override
	public HashMap<ORID, OStorage.LOCKING_STRATEGY> getLockedRecords() {
		return null;
	}

	@Override
	public int getEntryCount() {
		return 0;
	}

	public boolean hasRecordCreation() {
		return false;
	}

	@Deprecated
	@Override
	public ORecord loadRecord(ORID iRid, ORecord iRecord, String iFetchPlan,boolean ignoreCache,boolean loadTombstone,OStorage.LOCKING_STRATEGY iLockingStrategy) {
		// An identity that has never been stored cannot be read, so null is returned without going
		// to the database.
		if (iRid.isNew())
			return null;

		return db.executeReadRecord((ORecordId) iRid, iRecord, null, iFetchPlan, ignoreCache, loadTombstone, iLockingStrategy,
						new ODatabaseDocumentTx.SimpleRecordReader());
	}

	@Override
	public ORecord loadRecord(ORID iRid, ORecord iRecord, String iFetchPlan, boolean ignoreCache) {
		if (iRid.isNew())
			return null;

		// Unlike the deprecated overload, this one never loads tombstones and takes no lock.
		return db.executeReadRecord((ORecordId) iRid, iRecord, null, iFetchPlan, ignoreCache, false, OStorage.LOCKING_STRATEGY.NONE,
						new ODatabaseDocumentTx.SimpleRecordReader());
	}
	
	@Override
	public ORecord reloadRecord(ORID rid, ORecord record, String fetchPlan, boolean ignoreCache) {
		// Forced reload: the result of the read is returned even when it is null.
		return reloadRecord(rid, record, fetchPlan, ignoreCache, true);
	}

	@Override
	public ORecord reloadRecord(ORID rid, ORecord record, String fetchPlan, boolean ignoreCache, boolean force) {
		if (rid.isNew())
			return null;

		try {
			final ODatabaseDocumentTx.RecordReader recordReader;

			// With force, SimpleRecordReader always reads. Without it, LatestVersionRecordReader
			// is used, and a null result below means the caller's record is returned unchanged.
			if (force) {
				recordReader = new ODatabaseDocumentTx.SimpleRecordReader();
			} else {
				recordReader = new ODatabaseDocumentTx.LatestVersionRecordReader();
			}
			final ORecord loadedRecord = db.executeReadRecord((ORecordId) rid, record, null, fetchPlan, ignoreCache, false, OStorage.LOCKING_STRATEGY.NONE,
							recordReader);
			if (force) {
				return loadedRecord;
			}
			if (loadedRecord != null) {
				return loadedRecord;
			}
			return record;

		} catch (ORecordNotFoundException ignore) {
			// A record that no longer exists is reported as null instead of as an exception.
			return null;
		}

	}

	@Override
	public ORecord loadRecordIfVersionIsNotLatest(ORID rid, ORecordVersion recordVersion, String fetchPlan, boolean ignoreCache) throws ORecordNotFoundException {
		if (rid.isNew())
			return null;
		// The given version is passed to the reader, so it can return null when the record is
		// already the latest. ORecordNotFoundException is not caught and reaches the caller.
		return db.executeReadRecord((ORecordId) rid, null, recordVersion, fetchPlan, ignoreCache, false, OStorage.LOCKING_STRATEGY.NONE,
						new ODatabaseDocumentTx.LatestVersionRecordReader());
	}

	@Override
	public ORecord saveRecord(ORecord iContent, String iClusterName, ODatabase.OPERATION_MODE iMode, boolean iForceCreate,
			ORecordCallback<? extends Number> iRecordCreatedCallback, ORecordCallback<ORecordVersion> iRecordUpdatedCallback) {

		try {
			// Remote connections run the save in this class; local ones hand the whole save to the
			// database.
			if (isRemote) {
				return executeRemoteSaveRecord(iContent, iClusterName, iMode, iForceCreate, iRecordCreatedCallback, iRecordUpdatedCallback);
			} else {
				return db.executeSaveRecord(iContent, iClusterName, iContent.getRecordVersion(), true, iMode, iForceCreate, iRecordCreatedCallback, iRecordUpdatedCallback);
			}
		} catch (Exception e) {
			// On any failure, a valid identity is removed from the local cache so that a
			// half-saved copy is not served later. Unchecked exceptions pass through unchanged;
			// checked ones are wrapped in OException.
			final ORecordId rid = (ORecordId) iContent.getIdentity();
			if (rid.isValid())
				db.getLocalCache().freeRecord(rid);

			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}

			throw new OException(e);

		}
	}

	private ORecord executeRemoteSaveRecord(ORecord iContent, String iClusterName, ODatabase.OPERATION_MODE iMode,
			boolean iForceCreate, ORecordCallback<? extends Number> iRecordCreatedCallback,
			ORecordCallback<ORecordVersion> iRecordUpdatedCallback) {
        // A record that is not dirty is returned as it is, without serialization or a storage
        // call.
        if (!iContent.isDirty())
            return iContent;

        final ORecordId rid = (ORecordId) iContent.getIdentity();

        if (rid == null)
            throw new ODatabaseException(
                    "Cannot create record because it has no identity. Probably is not a regular record or contains projections of fields rather than a full record");
        

        // Binds this connection to the current thread before the record is serialized.
        ODatabaseRecordThreadLocal.INSTANCE.set(db);
        OStorage storage = db.getStorage();

        // The record stays in MARSHALLING status until the outer finally resets it to LOADED,
        // whether the save succeeds or fails.
        iContent.setInternalStatus(ORecordElement.STATUS.MARSHALLING);
        try {
            // wasNew is taken before serialization. It later decides between the create and update
            // permission, and whether the record must be forced dirty.
            final boolean wasNew = iForceCreate || rid.isNew();
            // A cluster is chosen only for new records without one: the named cluster comes first,
            // then the cluster the document's schema class gives for a new instance.
            if (wasNew && rid.clusterId == -1) {
                // ASSIGN THE CLUSTER ID
                if (iClusterName != null || storage.isAssigningClusterIds()) {
                    if (iClusterName != null)
                        rid.clusterId = db.getClusterIdByName(iClusterName);
                    else if (iContent instanceof ODocument && ODocumentInternal.getImmutableSchemaClass((ODocument) iContent) != null) {
                        rid.clusterId = ODocumentInternal.getImmutableSchemaClass((ODocument) iContent).getClusterForNewInstance((ODocument) iContent);
                    } else
                        // the default cluster is assigned after serialization
                        db.getDefaultClusterId();
                }
            }

            byte[] stream = null;
            final OStorageOperationResult<ORecordVersion> operationResult;

            ((OMetadataInternal) db.getMetadata()).makeThreadLocalSchemaSnapshot();
            // The serialization context and the thread-local schema snapshot are each paired with
            // a release in the finally below, so neither outlives this save.
            ORecordSerializationContext.pushContext();
            try {
                // SAVE IT
                stream = iContent.toStream();
                // Newness is checked again after toStream. An existing record with an empty stream
                // has nothing to write and is returned without a storage call.
                boolean isNew = iForceCreate || rid.isNew();
                if (isNew) {
                    // NOTIFY IDENTITY HAS CHANGED
                    ORecordInternal.onBeforeIdentityChanged(iContent);
                } else if (stream == null || stream.length == 0) {
                    return iContent;

                }
                // Second chance to assign a cluster if the record is still without one: the named
                // cluster, otherwise the database default.
                if (isNew && rid.clusterId < 0 && storage.isAssigningClusterIds()) {
                    rid.clusterId = iClusterName != null ? db.getClusterIdByName(iClusterName) : db.getDefaultClusterId();
                }

                // The cluster name is filled in from the id so that the security check below
                // targets the actual cluster.
                if (rid.clusterId > -1 && iClusterName == null)
                    iClusterName = db.getClusterNameById(rid.clusterId);

                // Create permission for records that were new at entry, update permission
                // otherwise, on the record's cluster.
                db.checkSecurity(ORule.ResourceGeneric.CLUSTER, wasNew ? ORole.PERMISSION_CREATE : ORole.PERMISSION_UPDATE, iClusterName);


                final boolean partialMarshalling;
                if (iContent instanceof ODocument) {
                    partialMarshalling = OSerializationSetThreadLocal.checkIfPartial((ODocument) iContent);
                } else {
                    partialMarshalling = false;
                }
				// A document serialized from a partial field set is not saved and is returned as
				// it is.
				if (partialMarshalling) {
					// CAN'T SAVE PARTIAL RECORDS!
					return iContent;
				}
				// A record that was new at entry but is no longer new after serialization is
				// marked dirty, so the write below still happens. Any other record that is not
				// dirty is returned without a write.
				if (wasNew && !isNew) {
					iContent.setDirty();
				} else if (!iContent.isDirty()) {
					return iContent;
				}
                try {

                    final boolean updateContent = ORecordInternal.isContentChanged(iContent);
                    byte[] content = stream;
                    if (content == null) {
                        content = OCommonConst.EMPTY_BYTE_ARRAY;
                    }
                    final byte recordType = ORecordInternal.getRecordType(iContent);
                    // The operation mode is passed to the storage as its ordinal.
                    int mode = iMode.ordinal();
                    Orient.instance().getRecordFactoryManager().getRecordTypeClass(recordType);

                    // Forced creation or an unassigned cluster position creates the record;
                    // anything else updates it. The create result is reduced to its version and
                    // moved flag, so both branches give the same result shape.
                    if (iForceCreate || ORecordId.isNew(rid.clusterPosition)) {// CREATE RECORD
                        final OStorageOperationResult<OPhysicalPosition> ppos = storage.createRecord(rid, content, iContent.getRecordVersion(),
                                recordType, mode, (ORecordCallback<Long>) iRecordCreatedCallback);
                        operationResult = new OStorageOperationResult<>(ppos.getResult().recordVersion, ppos.isMoved());
                    } else {
                        // UPDATE RECORD
                        operationResult = storage
                                .updateRecord(rid, updateContent, content, iContent.getRecordVersion(), recordType, mode, iRecordUpdatedCallback);
                    }

                    final ORecordVersion version = operationResult.getResult();

                    // For a new record, the cluster and position chosen by the storage are copied
                    // into the record's own identity, and listeners are told that it changed.
                    if (isNew) {
                        // UPDATE INFORMATION: CLUSTER ID+POSITION
                        ((ORecordId) iContent.getIdentity()).copyFrom(rid);
                        ORecordInternal.onAfterIdentityChanged(iContent);
                    }

                    // If the storage returns modified content, that content replaces the local
                    // stream and is what gets filled into the record.
                    if (operationResult.getModifiedRecordContent() != null) {
                        stream = operationResult.getModifiedRecordContent();
                    }

                    ORecordInternal.fill(iContent, rid, version, stream, partialMarshalling);

                } catch (Throwable t) {
                    throw t;
                }
            } finally {
                ORecordSerializationContext.pullContext();
                ((OMetadataInternal) db.getMetadata()).clearThreadLocalSchemaSnapshot();
            }

            // Only a record with content that the storage did not report as moved goes into the
            // local cache.
            if (stream != null && stream.length > 0 && !operationResult.isMoved())
                // ADD/UPDATE IT IN CACHE
                db.getLocalCache().updateRecord(iContent);
        } catch (OException e) {
            // RE-THROW THE EXCEPTION
            throw e;

        } catch (Throwable t) {
            // The error message names only the cluster while the record has no valid position, and
            // names the full identity once it has one.
            if (!ORecordId.isValid(iContent.getIdentity().getClusterPosition()))
                throw new ODatabaseException("Error on saving record in cluster #" + iContent.getIdentity().getClusterId(), t);
            else
                throw new ODatabaseException("Error on saving record " + iContent.getIdentity(), t);

        } finally {
            iContent.setInternalStatus(ORecordElement.STATUS.LOADED);
        }

        return iContent;
	}

	@Override
	public void deleteRecord(ORecord iRecord, ODatabase.OPERATION_MODE iMode) {
		// A record never stored has nothing to delete, so the call returns without touching the
		// database.
		if(!iRecord.getIdentity().isPersistent()) {
            return;
		}

		try {

			db.executeDeleteRecord(iRecord, iRecord.getRecordVersion(), true, true, iMode, false);

			} catch (Exception e) {

				// As with saves, a valid identity is removed from the local cache on failure,
				// unchecked exceptions pass through and checked ones are wrapped in OException.
				final ORecordId rid = (ORecordId) iRecord.getIdentity();

				if (rid.isValid())
					db.getLocalCache().freeRecord(rid);

				if (e instanceof RuntimeException) {
					throw (RuntimeException) e;
				}

				throw new OException(e);
			}
	}

	/**
	 * Records the transaction a node opened; map later sends that node a commit or rollback for
	 * this id.
	 */
	void  setStorageTransaction(ClusterNode node, TransactionId txId ) {
		storageTxs.put(node,txId);
	}
	
	TransactionId getStorageTransaction(ClusterNode node) {
		return storageTxs.get(node);
	}

	@Override
	public ComputeJobResultPolicy result(ComputeJobResult result, List<ComputeJobResult> prevResults) throws IgniteException {
		return ComputeJobResultPolicy.REDUCE;
	}

	@Override
	public Map<? extends ComputeJob, ClusterNode> map(List<ClusterNode> nodes, Object arg) throws IgniteException {
		
		// The message type comes from the status commit or rollback set: ROLLBACKING gives
		// rollback messages, and any other status gives commit messages.
		boolean isRollback = status == OTransaction.TXSTATUS.ROLLBACKING;

		Map<TxMessage, ClusterNode> jobMap = new HashMap<>();

		// Jobs come only from the recorded node entries. The nodes list and the argument are not
		// read, so a node absent from storageTxs receives nothing.
		for (Map.Entry<ClusterNode, TransactionId> entry : storageTxs.entrySet()) {
			ClusterNode node = entry.getKey();
			TransactionId txId = entry.getValue();

			TxMessage message = isRollback ? new RollbackMessage("client")
					: new CommitMessage();

			message.setTxId(txId);
			jobMap.put(message, node);
		}
		return jobMap;
	}

	@Override
	public Object reduce(List<ComputeJobResult> results) throws IgniteException {
		
		// The final status is set before the results are checked, so during a rollback a failing
		// node does not stop the loop. Example: a rollback with one node exception and one failed
		// response ends ROLLED_BACK without throwing; a commit with either one throws.
		status = (status == TXSTATUS.ROLLBACKING ? TXSTATUS.ROLLED_BACK : TXSTATUS.COMPLETED);

		for (int i = 0; i < results.size(); i++) {
			ComputeJobResult jobRes = results.get(i);
			if (jobRes.getException() != null) {
				if (status == TXSTATUS.ROLLED_BACK) {
					continue; // the node has ended its transaction already, as a failed commit does
				}
				throw jobRes.getException();
			}
			Message.ResponseMessage response = (Message.ResponseMessage) jobRes.getData();
			if (response.isFailed() && status != TXSTATUS.ROLLED_BACK) {
				// A failed commit reply becomes a RuntimeException carrying the reply status as
				// its message and the reply result as its cause.
				throw new RuntimeException(response.getStatus().toString(), (Throwable) response.getResult());
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Example output with one node: Tx[autoCommit:false][Node:<node id>->TxId:<txId>], with
		// one bracketed pair added per entry in storageTxs.
		StringBuilder sb = new StringBuilder("Tx[autoCommit:");
		sb.append(autoCommit);
		sb.append("]");
		storageTxs.forEach((k, v) -> {
			sb.append("[Node:");
			sb.append(k.id());
			sb.append("->TxId:");
			sb.append(v);
			sb.append("]");
		});
		return sb.toString();
	}


}
