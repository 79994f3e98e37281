/*
 * A unique index that maps each collated key to one record identity, with a metadata flag
 * "mergeKeys" that lets a second record take over a key that is already held instead of being
 * rejected. Both checkEntry and put first collate the key and then look up the identity already
 * stored under it. put saves a record that is not yet persistent before it stores its identity.
 * Every lock hook is overridden with an empty body, so calls to them take no lock.
 */
package com.bt.platform.orientdb.storage.index;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OIndexEngine;
import com.orientechnologies.orient.core.index.OIndexException;
import com.orientechnologies.orient.core.index.OIndexOneValue;
import com.orientechnologies.orient.core.index.OIndexUnique;
import com.orientechnologies.orient.core.record.ORecord;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.storage.ORecordDuplicatedException;

import java.util.Collection;

public final class UniqueIndex extends OIndexUnique {   

    public UniqueIndex(String typeId, String algorithm, OIndexEngine<OIdentifiable> indexEngine,
            String valueContainerAlgorithm, ODocument metadata) {
    	super(typeId, algorithm, indexEngine, valueContainerAlgorithm, metadata);
    }
    
    /**
     * Returns null when the key is free or held by the same record. With mergeKeys set it returns
     * the document already indexed, and otherwise it throws.
     */
    public ODocument checkEntry(OIdentifiable iRecord, Object iKey) {
        checkForRebuild();

        iKey = getCollatingValue(iKey);
        final OIdentifiable indexedRID = get(iKey);

        // Identities are compared, not objects, so another in-memory copy of the same record
        // passes.
        if (indexedRID == null || indexedRID.getIdentity().equals(iRecord.getIdentity()))
            // OK
            return null;

        // A missing metadata document and an absent field are both treated as false.
        final Boolean mergeSameKey = metadata != null ? (Boolean) metadata.field("mergeKeys") : Boolean.FALSE;
        if (mergeSameKey != null && mergeSameKey)
            return (ODocument) indexedRID.getRecord();
        else
            throw new OIndexException(
                    "Cannot index record : " + iRecord + " found duplicated key '" + iKey + "' in index " + getName()
                            + " previously assigned to the record " + indexedRID);
    }
	
	@Override
	public OIndexOneValue put(Object key, final OIdentifiable iSingleValue) {
		checkForRebuild();
        
        key = getCollatingValue(key);
        checkForKeyType(key);
        
        final OIdentifiable value = indexEngine.get(key);
        if (value != null) {
            // THE SAME RECORD IS ALREADY INDEXED UNDER THIS KEY
            if (value.equals(iSingleValue))
                return this;
             
            Boolean mergeSameKey = metadata != null ? (Boolean) metadata.field("mergeKeys") : Boolean.FALSE;
                       
            // With mergeKeys true the old entry is overwritten: if key 'a' holds #10:1, put('a',
            // #10:2) leaves 'a' mapped to #10:2.
            if (mergeSameKey == null || !mergeSameKey) {
                throw new ORecordDuplicatedException(String.format(
                        "Cannot index record %s: found duplicated key '%s' in index '%s' previously assigned to the record %s",
                        iSingleValue.getIdentity(), key, getName(), value.getIdentity()),  value.getIdentity());
            }
        }
        
        // Saving first gives the record a persistent identity, so a temporary one is never stored.
        if (!iSingleValue.getIdentity().isPersistent()) {
            final ORecord record = iSingleValue.getRecord();
            record.save();
        }
        
        indexEngine.put(key, iSingleValue.getIdentity());
        return this;
	}
	
	@Override
	public boolean remove(Object key) {
		checkForRebuild();
        // The key is collated the same way as in put, so the same raw key finds its entry.
        key = getCollatingValue(key);
        return indexEngine.remove(key);
	}

	@Override
	protected void releaseSharedLock() {
	}

	@Override
	protected void acquireSharedLock() {
	}

	@Override
	protected void releaseExclusiveLock() {
	}

	@Override
	protected void acquireExclusiveLock() {
	}

	@Override
    public void acquireModificationLock() {
	}

	@Override
	public void releaseModificationLock() {
	}

	@Override
	public void lockKeysForUpdate(Object... keys) {
	}

	@Override
	public void lockKeysForUpdate(Collection<Object> keys) {
	}

	@Override
	public void releaseKeysForUpdate(Object... keys) {
	}

	@Override
	public void releaseKeysForUpdate(Collection<Object> keys) {
	}
}
