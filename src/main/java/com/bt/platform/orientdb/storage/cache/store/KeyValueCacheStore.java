/*
 * Implements Ignite's CacheStore for the record cache, keyed by Key with Record values, as the
 * layer between the cache and a KeyValueStore keyed by Long. An instance is built with the
 * no-argument constructor and then wired by init, which must run before any callback relies on the
 * storage, cluster id or key-value store. Because the class is Serializable and only clusterId is
 * not transient, only clusterId is kept when the store is serialized. The other two fields come
 * back null and need init again.
 */
package com.bt.platform.orientdb.storage.cache.store;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.Key;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.record.Record;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import javax.cache.Cache;
import javax.cache.integration.CacheLoaderException;
import javax.cache.integration.CacheWriterException;

import org.apache.ignite.cache.store.CacheStore;
import org.apache.ignite.lang.IgniteBiInClosure;

/**
 * Cache store for cluster records, backed by a key-value store.
 */
public final class KeyValueCacheStore implements CacheStore<Key, Record>, Serializable {
    
	/**
	 * Transient, so it is left out of serialization and stays null on a deserialized copy until
	 * init sets it.
	 */
	private transient KeyValueStore<Long, Record> kvStore;
	private String clusterId;
	private transient DataGridStorage storage;
	
	/**
	 * Leaves every field null until init supplies them.
	 */
	public KeyValueCacheStore(){
		
	}
	
	/**
	 * Set the storage
	 * @param storage
	 * @param clusterId
	 * @param kvStore 
	 */
	public void init(DataGridStorage storage, String clusterId, KeyValueStore<Long, Record> kvStore){
		this.storage = storage;
		this.clusterId = clusterId;
		this.kvStore = kvStore;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override public Record load(Key key) throws CacheLoaderException {
		return null;
	}
    
    /**
     * {@inheritDoc}
     */
    @Override public Map<Key, Record> loadAll(Iterable<? extends Key> keys) throws CacheLoaderException {
    	return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override public void delete(Object key) throws CacheWriterException {
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override public void deleteAll(Collection<?> keys) throws CacheWriterException {
        
    }

    /**
     * {@inheritDoc}
     */
    @Override public void write(Cache.Entry<? extends Key, ? extends Record> entry) throws CacheWriterException {
        
    }
    
    /**
     * {@inheritDoc}
     */
    @Override public void writeAll(Collection<Cache.Entry<? extends Key, ? extends Record>> entries) throws CacheWriterException {
        
    }

    /** 
     * {@inheritDoc}
     */
    @Override public void loadCache(IgniteBiInClosure<Key, Record> clo,
        Object... args) throws CacheLoaderException {
        
    }

    /**
     * {@inheritDoc} 
     */
    @Override public void sessionEnd(boolean commit) throws CacheWriterException {
        
    }
}
