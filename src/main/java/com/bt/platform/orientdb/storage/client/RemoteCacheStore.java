/*
 * Serves as an Ignite CacheStore between the cache and its backing store for records keyed by
 * ORID. Every load returns null and every write, delete, loadCache and sessionEnd call returns
 * without doing anything. So the cache sees no stored value for any key, and its changes reach no
 * backing store. The class is Serializable, and its one field is transient.
 */
package com.bt.platform.orientdb.storage.client;

import com.bt.platform.orientdb.storage.record.Record;
import com.orientechnologies.orient.core.id.ORID;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.cache.Cache;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;

import org.apache.ignite.cache.store.CacheStore;
import org.apache.ignite.lang.IgniteBiInClosure;

/**
 * Cache persistence store for records.
 */
public final class RemoteCacheStore implements CacheStore<ORID, Record>, Serializable {
	
	/**
	 * Being transient, this is left out when the store is serialized and is null in a copy rebuilt
	 * on another node.
	 */
	private transient DataGridStorageClient storage;

	/**
	 * Instantiates a new remote cache store.
	 */
	public RemoteCacheStore() {

	}

	/* (non-Javadoc)
	 * @see javax.cache.integration.CacheLoader#load(java.lang.Object)
	 */
	@Override
	public Record load(ORID key) throws CacheLoaderException {
		// A CacheLoader that returns null tells the cache there is no stored value for the key, so
		// a read-through miss stays a miss.
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.cache.integration.CacheLoader#loadAll(java.lang.Iterable)
	 */
	@Override
	public Map<ORID, Record> loadAll(Iterable<? extends ORID> keys) throws CacheLoaderException {
		return null;
	}

	/* (non-Javadoc)
	 * @see javax.cache.integration.CacheWriter#delete(java.lang.Object)
	 */
	@Override
	public void delete(Object key) throws CacheWriterException {

	}

	/* (non-Javadoc)
	 * @see javax.cache.integration.CacheWriter#deleteAll(java.util.Collection)
	 */
	@Override
	public void deleteAll(Collection<?> keys) throws CacheWriterException {

	}

	/* (non-Javadoc)
	 * @see javax.cache.integration.CacheWriter#write(javax.cache.Cache.Entry)
	 */
	@Override
	public void write(Cache.Entry<? extends ORID, ? extends Record> entry) throws CacheWriterException {

	}

	/* (non-Javadoc)
	 * @see javax.cache.integration.CacheWriter#writeAll(java.util.Collection)
	 */
	@Override
	public void writeAll(Collection<Cache.Entry<? extends ORID, ? extends Record>> entries) throws CacheWriterException {

	}

	/* (non-Javadoc)
	 * @see org.apache.ignite.cache.store.CacheStore#loadCache(org.apache.ignite.lang.IgniteBiInClosure, java.lang.Object[])
	 */
	@Override
	public void loadCache(IgniteBiInClosure<ORID, Record> clo, Object... args)
			throws CacheLoaderException {

	}

	/* (non-Javadoc)
	 * @see org.apache.ignite.cache.store.CacheStore#sessionEnd(boolean)
	 */
	@Override
	public void sessionEnd(boolean commit) throws CacheWriterException {

	}
}
