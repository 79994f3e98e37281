package com.bt.platform.orientdb.storage.index;

import com.orientechnologies.orient.core.db.record.OIdentifiable;
import com.orientechnologies.orient.core.index.OIndexEngine;
import com.orientechnologies.orient.core.index.OIndexMultiValues;
import com.orientechnologies.orient.core.index.OIndexNotUnique;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Collection;
import java.util.Set;

/**
 * Not unique index over a BTree index engine, which keeps the values of a key itself:
 * a value is put or removed one at a time.
 */
public final class NonUniqueIndex extends OIndexNotUnique {

	public NonUniqueIndex(String typeId, String algorithm, OIndexEngine<Set<OIdentifiable>> indexEngine,
			String valueContainerAlgorithm, ODocument metadata) {
		super(typeId, algorithm, indexEngine, valueContainerAlgorithm, metadata);
	}

	@Override
	public OIndexMultiValues put(Object key, final OIdentifiable iSingleValue) {
		checkForRebuild();

		key = getCollatingValue(key);
		checkForKeyType(key);

		// the same record is already indexed under this key (OrientDB indexes a record saved in a cycle twice)
		final Set<OIdentifiable> values = indexEngine.get(key);
		if (values != null && values.contains(iSingleValue.getIdentity()))
			return this;
		((OIndexEngine) indexEngine).put(key, iSingleValue.getIdentity());
		return this;
	}

	@Override
	public boolean remove(Object key, final OIdentifiable value) {
		checkForRebuild();

		key = getCollatingValue(key);
		final Set<OIdentifiable> values = indexEngine.get(key);
		return values != null && values.remove(value.getIdentity());
	}

	@Override
	public boolean remove(Object key) {
		checkForRebuild();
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
