package com.bt.platform.orientdb.storage.cache;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.cache.store.KeyValueCacheStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.record.Record;
import com.bt.platform.orientdb.storage.record.RecordKey;
import com.bt.platform.utils.logger.Logger;
import com.orientechnologies.orient.core.metadata.schema.OClass;

import javax.cache.configuration.FactoryBuilder;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheRebalanceMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.eviction.lru.LruEvictionPolicy;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Used to manage cluster record data cache, 
 * which mainly manage the cluster rid content.
 */
public final class RecordCache {
	
	// Logger for this class.
	private static Logger logger = Logger.getLogger(RecordCache.class);
	
	private String name;
	private OClass classSchema;
	private DataGridStorage storage;
	private CacheConfiguration cacheConfig;
	private Ignite ignite;
	private IgniteCache<RecordKey, Record> cache;
	private KeyValueCacheStore store;
	private KeyValueStore kvStore;
	
	/**
	 * @param name
	 * @param classSchema
	 * @param storage
	 */
	public RecordCache(String name, OClass classSchema, DataGridStorage storage) {
		this.name = name;
		this.classSchema = classSchema;
		this.storage = storage;
		// Only the Ignite instance is taken here. The cache itself exists only after configure(),
		// so get, put, remove and size throw a NullPointerException before that.
		this.ignite = storage.getCacheFactory();
	}
	
	/**
	 * Configure cache for the cluster.
	 */
	public void configure(){
		try {
			CacheConfiguration cfg   = new CacheConfiguration();
			cfg.setName(name);
			cfg.setAtomicityMode(CacheAtomicityMode.ATOMIC);
			cfg.setCacheMode(CacheMode.REPLICATED);
			cfg.setOnheapCacheEnabled(true);//entries live off-heap; Ignite 2 takes an eviction policy only for an on-heap cache over them
			cfg.setRebalanceMode(CacheRebalanceMode.ASYNC);
			// With FULL_ASYNC a put returns without waiting for the other nodes to apply it, so
			// another node may briefly read the old value.
			cfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.FULL_ASYNC);
			// Without copy on read, get may return the on-heap instance itself, so changing a
			// returned Record changes the cached entry.
			cfg.setCopyOnRead(false);
			
			LruEvictionPolicy policy = new LruEvictionPolicy();
			policy.setMaxSize(100);//evict after crossing 100 entries
			cfg.setEvictionPolicy(policy);
			
			//adding a store to manage reload and persistence
			store = new KeyValueCacheStore();
			// The factory hands out this one instance on every create call. With read and write
			// through, cache misses and puts reach it.
			FactoryBuilder.SingletonFactory<KeyValueCacheStore> factory = new FactoryBuilder.SingletonFactory<>(store);
			cfg.setCacheStoreFactory(factory);
			cfg.setReadThrough(true);
			cfg.setWriteThrough(true);
			
			cfg.setBackups(0);
			cache = ignite.createCache(cfg);
			
			if(logger.isInfoEnabled()){
				logger.info("Created cache:"+cfg);
			}
			
		} catch (Exception e) {
			logger.error("Failed to configure cache for:"+name,e);
			throw new RuntimeException("Failed to configure cache for:"+name,e);
		}
	}
	
	/**
	 * Get the cache record by id. 
	 * @param recordKey
	 * @return
	 */
	public Record get(RecordKey recordKey){
		// On a miss the read-through store is asked. Null means neither the cache nor the store
		// holds the key.
		return cache.get(recordKey);
	}
	
	/**
	 * put new record in the cache. 
	 * @param recordKey
	 * @param cacheVal
	 */
	public void put(RecordKey recordKey, Record cacheVal){
		cache.put(recordKey, cacheVal);
	}
	
	/**
	 * Remove existing record from the cache.
	 * @param recordKey
	 */
	public void remove(RecordKey recordKey){
		cache.remove(recordKey);
	}
	
	/**
	 * Get size of the cache 
	 * @return
	 */
	public long size(){
		return cache.size();
	}
	
	/**
	 * Call this method to close the cache instance. 
	 */
	public void close(){
		// A cache that was never configured is still null, so closing it does nothing.
		if(cache != null){
			cache.close();
		}
	}
}
