/*
 * Tracks the transaction log's current offset and hands out numbered log partitions from a pool,
 * while subclasses decide how messages are actually published. open must run before sync: it opens
 * an integer-to-long store in the storage's transaction environment and loads the saved offset
 * from key 0. setOffset moves the offset only in memory, and sync persists it. Callers borrow
 * partitions with acquirePartition and give them back with releasePartition, and the pool's reset
 * hook clears each partition.
 */
package com.bt.platform.orientdb.storage.tx.log;

import com.bt.platform.orientdb.storage.DataGridStorage;
import com.bt.platform.orientdb.storage.kvstore.KeyComparator;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStore;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreConfig;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreEnv;
import com.bt.platform.orientdb.storage.kvstore.KeyValueStoreMap;
import com.bt.platform.orientdb.storage.kvstore.Serializer;
import com.bt.platform.utils.logger.Logger;
import com.bt.platform.utils.pool.ObjectPool;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Log {
    private static Logger logger = Logger.getLogger(Log.class);
    static final String COMMIT_TOPIC = "orientdb_dg_commit";
    static final String CHANGE_TOPIC = "orientdb_dg_change";
    static final int MAX_CHANGE_BATCH_SIZE = 100;

    private DataGridStorage storage;

    private LogPartitionPool pool;
    private long currOffset;
    private KeyValueStoreEnv txStoreEnv;
    private KeyValueStoreMap<Integer,Long> txVersionStoreMap;

    public Log(DataGridStorage storage) {
        this.storage = storage;
        this.pool = new LogPartitionPool(MAX_CHANGE_BATCH_SIZE);
        this.txStoreEnv = storage.getTxKeyValueStoreEnv();
    }

    public void open(){
        //init offset store
        KeyValueStoreConfig config = txStoreEnv.createStoreConfig();
        // Keys are unique, so each sync's put at key 0 replaces the saved offset instead of adding
        // a second entry.
        config.setAllowDuplicates(false);
        config.setKeyType(Integer.class);
        config.setValueType(Long.class);
        config.setKeyComparator(KeyComparator.INT_CMP);
        config.setKeySerializer(Serializer.INT_SERIALIZER);
        config.setValueType(Long.class);
        config.setValSerializer(Serializer.LONG_SERIALIZER);
        KeyValueStore txVersionStore = txStoreEnv.openStore(config);
        txVersionStoreMap = new KeyValueStoreMap<Integer,Long>(txVersionStore);
        Long val = txVersionStoreMap.get(0);
        // A store that has never been synced has no entry at key 0, so the offset starts at 0.
        currOffset = val==null?0:val;

        if(logger.isInfoEnabled()){
            logger.info("Log Version offset:"+currOffset);
        }
    }

    public LogPartition acquirePartition() {
        return pool.acquire();
    }

    public void releasePartition(LogPartition partition) {
        pool.release(partition);
    }

    public void recover() {

    }

    public void sync(){
        // Writes the in-memory offset under key 0, commits the environment's transaction and then
        // forces a sync, so a later open reads this value back.
        txVersionStoreMap.put(0,currOffset);
        txStoreEnv.getTx().commit();
        txStoreEnv.sync(true);
    }

    void setOffset(long offset) {
        currOffset = offset;
    }

    /**
     * Shorthand that always targets partition 0.
     */
    public long publishMessage(TxLogMessage message,String topic) {
        return publishMessage(message,topic,0);
    }

    public abstract long publishMessage(TxLogMessage message, String topic, int partition);

    final class LogPartitionPool extends ObjectPool<LogPartition> {
        private AtomicInteger count = new AtomicInteger();

        public LogPartitionPool(int poolSize) {
            super(poolSize, true,false);
            createPool();
        }

        @Override
        protected LogPartition newObject() {
            // getAndIncrement hands each newly created partition the next number from 0, so the
            // first three become 0, 1 and 2, even when they are created concurrently.
            int partition = count.getAndIncrement();
            return new LogPartition(partition, Log.this);
        }

        @Override
        protected void init(LogPartition partition) {
        }

        @Override
        protected void reset(LogPartition partition) {
            partition.clear();
        }
    }
}
